/*
 * Collects device, app, account and channel details and writes them as one JSON object sent as the
 * "device" request parameter. The constructor captures fixed device values and creates the
 * helpers; initialize() must run before the game version fields and the vendor and channel IDs
 * hold real values. buildRequestJson leaves the JSON object open, and buildUidJson appends UID and
 * closes it. toParamMap then wraps the string under the key "device". Screen resolution is
 * computed once and kept, while the network type is reloaded at most once a minute through
 * NetworkNameCache.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 设备信息提供类
 *
 */
public class DeviceInfoProvider {
    public final VendingIdsManager extraParams;
    public final ChannelHelper channelProvider;

    /**
     * Empty or zero until initialize() fills them, so JSON built earlier carries these defaults.
     */
    public String gameVersion = "";
    public long gameVersionCode = 0;

    public final String deviceModel;
    public final String systemVersion;
    /**
     * Null until getScreenResolution computes it on first use.
     */
    public String screenResolutionCache;

    public final UdidProvider deviceIdProvider;
    public final NetworkNameCache networkNameCache;

    public DeviceInfoProvider() {
        deviceModel = Device.MODEL;
        systemVersion = Device.OS_VERSION;
        networkNameCache = new NetworkNameCache();
        channelProvider = new ChannelHelper();
        extraParams = new VendingIdsManager();
        deviceIdProvider = new UdidProvider();
    }

    public void initialize() {
        extraParams.refreshIds();//刷新厂商ID
        channelProvider.initChannel();//初始化渠道ID
        gameVersion = PackageUtils.getAppVersionName();//游戏版本
        gameVersionCode = PackageUtils.getAppVersionCode();//游戏版本代码
        // Logging the payload builds the full JSON, so this also reads the login, account and
        // verify state.
        Logger.logDebugFormat("DeviceProvider had init: %s",
                getUidPayload());
    }

    /**
     * 获取渠道ID
     */
    public String getChannelId() {
        return channelProvider.getChannel();
    }

    /**
     * 获取额外参数
     */
    public Map<String, String> getExtraParams() {
        return extraParams.getIdMap();
    }

    /**
     * 更新厂商ID
     */
    public void updateVendingId(String value) {
        extraParams.updateIds(value);
    }

    public String getUidPayload() {
        // With no cached login the JSON is still built, with UID set to an empty string.
        String uid = "";
        LoginEntity cachedLogin = AppComponents.getInstance()
                .getUserProvider().getLoginInfo();
        if (cachedLogin != null) {
            uid = cachedLogin.getUid();
        }
        return buildUidJson(uid);
    }

    public ChainedMap<String, String> getUserParams() {
        return toParamMap(getUidPayload());
    }

    public ChainedMap<String, String> getParamsForUid(String uid) {
        return toParamMap(buildUidJson(uid));
    }

    /**
     * 获取设备标识
     */
    public String getDeviceIdentifier() {
        return deviceIdProvider.getUdid();
    }

    /**
     * 获取设备型号
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Returns the stringer with its object still open, so the caller must add keys and call
     * endObject. Lightweight mode leaves out the device-detail keys.
     */
    public final JSONStringer buildRequestJson() throws JSONException {
        AppComponents components = AppComponents.getInstance();
        TheeOptions opt = TheeOperate.getOptions();

        JSONStringer stringer = new JSONStringer();

        VerifyInfo realNameInfo = components.getVerifyInfo();
        // JSONStringer methods return the same instance, so state and stringer are one object and
        // later keys on either go into this open object.
        JSONStringer state = stringer.object()
                .key("DEVICE_IDENTIFIER").value(getDeviceIdentifier())//手机唯一标识
                .key("PLATFORM_TYPE").value("Android")//操作系统
                .key("SDK_VERSION").value(AppComponents.getSdkVersion())//SDK版本
                .key("GAME_KEY").value(opt == null ? "" : opt.getGameId())//游戏ID
                .key("GAME_VERSION").value(gameVersion)//游戏版本
                .key("GAME_VERSION_CODE").value(gameVersionCode)//游戏版本代码
                .key("BID").value(OperateSdk.getAppContext().getPackageName())//包名
                .key("RUNTIME").value(PackageUtils.getAppChannel())
                .key("CANAL_IDENTIFIER").value(channelProvider.getChannel())//渠道ID
                .key("DEBUG").value(opt == null ? "" : String.valueOf(opt.isDebugEnabled()))//是否为调试模式
                .key("ACCOUNT").value(components.getUserProvider().getUserInfo().getAccount())//游戏内部账号
                .key("IS_REAL_NAME").value(null != realNameInfo && realNameInfo.getCountValue() == 1 && realNameInfo.getTotalValue() == 1) //是否实名
                .key("ID_CARD_STATUS").value(null != realNameInfo ? realNameInfo.getCountValue()
                        : -1L)//实名状态，-1未知
                .key("VERIFY_STATUS").value(null != realNameInfo ? realNameInfo.getTotalValue()
                        : -1L)//防沉迷状态，-1未知
                .key("LOGIN_TYPE").value(EncryptedPrefs.loadString(
                        "KEY_LOGIN_SOURCE", ""));//登录来源

        // Locale.ROOT keeps the upper-casing of custom keys the same whatever the device language
        // is.
        for (Map.Entry<String, String> entry : components.getCustomParams().entrySet()) {
            stringer.key(entry.getKey().toUpperCase(Locale.ROOT)).value(entry.getValue());
        }
        String serverSerial = "";
        //自己设置的服务器ID
        UserProvider userProvider = components.getUserProvider();
        if (userProvider != null) {
            serverSerial = userProvider.getServer();
        }
        // SERVER_SERIAL is written only when the user provider has a non-empty server value.
        if (!TextUtils.isEmpty(serverSerial)) {
            stringer.key("SERVER_SERIAL").value(serverSerial);
        }
        // Lightweight mode stops here, without resolution, model, version or network type.
        if (components.isLightweightMode()) {
            return stringer;
        }
        state.key("SCREEN_RESOLUTION").value(getScreenResolution())//分辨率
                .key("DEVICE_MODEL").value(deviceModel)//设备型号
                .key("DEVICE_MODEL_VERSION").value(systemVersion)//系统版本
                .key("SYSTEM_VERSION").value(Device.OS_VERSION)//系统版本
                .key("VENDING_VERSION").value(PackageUtils.getCachedVersionName())
                .key("NETWORK_TYPE").value(networkNameCache.getCached());//网络类型
        return stringer;
    }

    /**
     * On JSONException this returns "{}", so callers always get a JSON string, but with no fields
     * at all.
     */
    public final String buildUidJson(String uid) {
        try {
            return buildRequestJson().key("UID")//游戏内部UID
                    .value(uid).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    public final ChainedMap<String, String> toParamMap(String jsonPayload) {
        ChainedMap<String, String> params = new ChainedMap<String, String>();
        params.put("device", jsonPayload);
        return params;
    }

    public final String getScreenResolution() {
        //分辨率
        if (screenResolutionCache == null) {
            // Format is width*height, e.g. "1080*2340". Later calls reuse it even if the reported
            // screen size changes.
            screenResolutionCache = ResUtil.getScreenWidth() + "*"
                    + ResUtil.getScreenHeight();
        }
        return screenResolutionCache;
    }

    public static class NetworkNameCache extends ExpiringCache<String> {
        public NetworkNameCache() {
            // 60,000 ms, so the network type name can be up to a minute out of date.
            super(60 * 1000);//1分钟
        }

        @Override
        public String load() {
            return Device.currentNetworkType().name;
        }
    }
}
