/*
 * Parses an upgrade-check reply into fields inherited from AuthResult, which toString labels by
 * their upgrade meaning, and decides whether the upgrade goes through the app market. prepareFiles
 * then picks the download route in a save directory. It reuses a full APK whose version and MD5
 * match; otherwise it downloads a patch when a patch URL is set, and the full APK when none is. A
 * .meta file holds the MD5 of the last target, and files left over from a different target are
 * deleted. prepareFiles sets the directory that getMetaFilePath and useFullApkDownload build their
 * paths from, so it must run first.
 */
package com.mivaria.operate;

import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.support.AlResult;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends AuthResult implements ResponseParser {
    public boolean vendingUpgrade;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // The checker is given code equal to 0 and a non-empty result; statusCode is not passed to
        // it.
        return new JsonChecker().addEquals(0, "code")
                .addNotEmpty("result")
                .validate(json);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("version");
        count = json.optInt("versioncode");
        vip = json.optBoolean("is_force");
        avatarUrl = json.optString("app_log");
        region = json.optString("package");
        // 完整包md5
        sessionId = json.optString("md5");
        // Bytes go to createdAt and megabytes to secret: 5242880 bytes divided by 1048576 gives
        // the string "5.0".
        long size = json.optLong("size");
        createdAt = size;
        // 完整包大小(MB)
        secret = String.valueOf(size / 1.048576E06F);
        // 完整包下载地址
        phone = json.optString("url");
        // upgrade_type为2时为市场升级
        int upgradeType = json.optInt("upgrade_type", 0);
        // A missing upgrade_type reads as 0, so the upgrade is not a market one.
        vendingUpgrade = upgradeType == 2;
        // 非市场升级时显示市场升级按钮
        verified = !vendingUpgrade;
    }

    public UpgradeModel setCode(int code) {
        this.status = code;
        return this;
    }

    public UpgradeModel setMessage(String message) {
        this.nickname = message;
        return this;
    }

    public UpgradeModel setResult(AlResult<?> result) {
        this.status = result.code();
        this.nickname = result.message();
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.deviceId = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sessionTag = sourceMd5;
        return this;
    }

    // 校验下载操作
    public void prepareFiles(String saveDir) {
        this.sessionExtra = saveDir;
        // With saveDir "/d" and package "com.x", the files are "/d/com.x.apk" and
        // "/d/com.x.apk.patch".
        String completeApkPath = saveDir + File.separator + region + ".apk";
        String patchPath = saveDir + File.separator + region + ".apk.patch";

        // 优先判断完整包
        // 判断完整包是否匹配，匹配则不需要下载。
        this.hasEmail = isLocalApkValid(completeApkPath);
        // A matching full APK wins: the route is 0, the path is that APK, and the meta file is
        // neither read nor written.
        if (this.hasEmail) {
            // 设置临时的更新地址
            this.loginType = 0;
            this.channel = completeApkPath;
            return;
        }

        // 判断是否有补丁更新。
        // 下载补丁,没有补丁则下载完整包
        // meta文件记录上次下载所对应的md5，用于判断已下载的文件是否为最新
        String lastUpgradeSign = FileUtils.readFile(getMetaFilePath());
        if (!TextUtils.isEmpty(address)) {
            this.loginType = 1;
            // blocked records whether a patch already on disk matches the patch MD5 held in email.
            // The full APK is deleted because the patch route replaces it.
            this.blocked = Md5Utils.verifyFileMd5(patchPath, email);
            FileUtils.deleteFile(completeApkPath);
            this.channel = patchPath;
            if (!email.equals(lastUpgradeSign)) {
                // 之前下载过其他md5的补丁包，清理这些补丁包文件
                FileUtils.deleteFile(patchPath);
                FileUtils.writeFile(getMetaFilePath(), email);
            }
        } else {
            this.loginType = 0;
            FileUtils.deleteFile(patchPath);
            this.channel = completeApkPath;
            if (!sessionId.equals(lastUpgradeSign)) {
                // 之前下载过其他md5的文件，清理这些文件
                // Clean up the files if they are not for the latest version.
                FileUtils.deleteFile(completeApkPath);
                FileUtils.writeFile(getMetaFilePath(), sessionId);
            }
        }
    }

    // 标记完整包和补丁包磁盘 已准备好，无需再去下载
    public void markLocalReady() {
        // Flags the file for the current route as present: the patch flag for route 1, and the
        // full-APK flag otherwise.
        if (loginType == 1) {
            blocked = true;
        } else {
            hasEmail = true;
        }
    }

    // 改变下载方式为下载完整包
    public void useFullApkDownload() {
        // Builds the path from sessionExtra, so it is meaningful only after prepareFiles has set
        // it.
        loginType = 0;
        hasEmail = true;
        channel = sessionExtra + File.separator + region + ".apk";
    }

    public String getMetaFilePath() {
        return sessionExtra + File.separator + region + ".meta";
    }

    public boolean isPatchUpgrade() {
        return loginType == 1;
    }

    // 本地完整包是否有效-代表有最新的文件可以执行安装
    public boolean isLocalApkValid(String filePath) {
        File completeApk = new File(filePath);
        if (completeApk.exists()) {
            // 校验版本号和文件摘要
            PackageInfo packageInfo = OperateSdk.getAppContext().getPackageManager().getPackageArchiveInfo(filePath, 0);
            // The archive's versionCode must equal the parsed versioncode and its MD5 must equal
            // the full-package MD5. getPackageArchiveInfo returns null for a file it cannot parse.
            return packageInfo != null && packageInfo.versionCode == count &&
                    Md5Utils.verifyFileMd5(completeApk.getAbsolutePath(), sessionId);
        }
        return false;
    }

    public String getSourceDir() {
        return deviceId;
    }

    public boolean hasLocalApk() {
        return hasEmail;
    }

    public boolean hasLocalPatch() {
        return blocked;
    }

    public boolean isHttpOk() {
        // status is set by setCode or setResult, not by parse.
        return status == 200;
    }

    public boolean isNotVendingUpgrade() {
        return !vendingUpgrade;
    }

    public boolean isVendingUpgrade() {
        // Market upgrades are split by AppChecks.isVendingInstalled(); both this method and
        // isDirectUpgrade return false when vendingUpgrade is false.
        return vendingUpgrade && AppChecks.isVendingInstalled();
    }

    public boolean isDirectUpgrade() {
        return vendingUpgrade && !AppChecks.isVendingInstalled();
    }

    @NonNull
    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + status +
                ", vendingAppUpgrade='" + vendingUpgrade + '\'' +
                ", vendingAppButtonVisibility=" + verified +
                ", url='" + regionCode + '\'' +
                ", message='" + nickname + '\'' +
                ", id='" + token + '\'' +
                ", dateline=" + expireTime +
                ", upgradeMsg='" + avatarUrl + '\'' +
                ", isCompel=" + vip +
                ", apkPackage='" + region + '\'' +
                ", versionName='" + title + '\'' +
                ", versionCode=" + count +
                ", apkMd5='" + sessionId + '\'' +
                ", apkSize=" + secret +
                ", apkSizeByte=" + createdAt +
                ", apkUrl='" + phone + '\'' +
                ", patchMd5='" + email + '\'' +
                ", patchUrl='" + address + '\'' +
                ", patchSize=" + city +
                ", sourceDir='" + deviceId + '\'' +
                ", sourceMd5='" + sessionTag + '\'' +
                ", downloadDir='" + sessionExtra + '\'' +
                ", haveLocalApk=" + hasEmail +
                ", haveLocalPatch=" + blocked +
                ", tempFilePath='" + channel + '\'' +
                ", upgradeType=" + loginType +
                '}';
    }

}
