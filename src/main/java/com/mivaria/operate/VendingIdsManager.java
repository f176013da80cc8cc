/*
 * Keeps a JSON string of ids drawn from three sources: the encrypted preference store, a bound
 * service in the com.ssbq.vending package, and an entry inside the app's own APK file. refreshIds
 * keeps the stored copy unless it is empty, lacks update_at, or is older than the APK's
 * modification time. In those cases readIdsFromApk tries the service first and falls back to the
 * APK through a main-thread Handler message. Each accepted JSON gets an update_at stamp before it
 * is saved, and getIdMap hands out its entries without that stamp.
 */
package com.mivaria.operate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ssbq.vending.m.services.IIdsBinder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VendingIdsManager {

    public static final String IDS_KEY = "VendingIdsProvider.KEY_VENDING_IDS";
    public static final String SERVICE_ACTION = "com.ssbq.vending.ids.service";
    public static final String UPDATE_AT = "update_at";
    public static final String EMPTY = "";
    public static final int MSG_READ_APK = 1;
    /**
     * Passed both to the ApkSignatureCache constructor and as the id of the entry that is read.
     */
    public static final int APK_READ_KEY = 864550911;

    /**
     * Binding to the ids service; bindIdsService sets it, and it is cleared once the service is
     * unbound.
     */
    public IdsServiceConnection connection;
    public File apkFile;
    /**
     * Current ids JSON: EMPTY after a failed read, otherwise a value stamped with update_at.
     */
    public String ids;


    /**
     * Runs on the main looper. An APK value is accepted only if it is non-empty and ends in '}';
     * anything else sets ids to EMPTY. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_READ_APK) {
                Logger.logDebugFormat("[IDS] request read ids from apk: %s", apkFile);
                String persistIds = readIdsFromApkFile();
                if (!TextUtils.isEmpty(persistIds) && persistIds.endsWith("}")) {
                    ids = stampIds(persistIds);
                    EncryptedPrefs.saveString(IDS_KEY, ids);
                } else {
                    ids = EMPTY;
                }
            }
            return false;
        }

        public final String readIdsFromApkFile() {
            String value = null;
            if (apkFile != null) {
                Logger.logDebug("[IDS] start read ids from apk");
                long start = System.currentTimeMillis();
                Logger.logDebugFormat("[IDS] read ids from apk start:%s, %s, %s", apkFile.getAbsolutePath(), apkFile.lastModified(), apkFile.length());
                ApkSignatureCache apkSignatureCache = new ApkSignatureCache(apkFile, APK_READ_KEY);
                byte[] entry = apkSignatureCache.getEntry(Integer.valueOf(APK_READ_KEY));
                if (entry != null && entry.length > 0) {
                    // A missing or zero-length entry leaves value null, which the caller treats as
                    // no ids.
                    value = TokenCodec.decodeUrlSafe(new String(entry));
                }
                Logger.logDebugFormat("[IDS] read ids from apk finished: %s, %s", value == null ? EMPTY : value, System.currentTimeMillis() - start);
            }
            return value;
        }
    });

    public void refreshIds() {
        ApplicationInfo appInfo = PackageUtils.getApplicationInfo();
        apkFile = appInfo != null ? new File(appInfo.sourceDir) : null;
        String persistIds;
        // An empty or absent stored value means nothing has been saved yet, so the ids are read
        // fresh.
        if (TextUtils.isEmpty(persistIds = EncryptedPrefs.loadString(IDS_KEY, EMPTY))) {
            readIdsFromApk();
        } else {
            Logger.logDebugFormat("[IDS] read persisted ids: %s", persistIds);
            ids = persistIds;
            if (!persistIds.contains(UPDATE_AT)) {// 缺失update_at,就刷新
                Logger.logDebug("[IDS] ids should update, so read and cover it...");
                readIdsFromApk();
            } else {// 老apk刷新,就刷新
                try {
                    // update_at is written by stampIds as a quoted millisecond string, so it is
                    // read with optString and parsed. A value that does not parse lands in the
                    // catch, and the stored ids are kept.
                    String val = new JSONObject(persistIds).optString(UPDATE_AT);
                    long updateAt = Long.parseLong(val);
                    Logger.logDebugFormat("[IDS] mApkSource.lastModified() > updateAt?: %s, %s", apkFile.lastModified(), updateAt);
                    // An APK modified after the stamp triggers a new read. Until that read
                    // replaces it, ids keeps the stored value.
                    if (apkFile != null && apkFile.lastModified() > updateAt) {
                        Logger.logDebugFormat("[IDS] apk newer than persist id, so read and cover it: %s, %s", apkFile, updateAt);
                        readIdsFromApk();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a new map on each call. Empty or unparsable ids give an empty map, because the
     * JSONException is swallowed.
     */
    public Map<String, String> getIdMap() {
        Map<String, String> idMap = new HashMap<>();
        if (!TextUtils.isEmpty(ids)) {
            try {
                JSONObject idsJson = new JSONObject(ids);
                Iterator<String> keys = idsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!UPDATE_AT.equals(key)) idMap.put(key, idsJson.optString(key));
                }
            } catch (JSONException e) {
            }
        }
        return idMap;
    }

    /**
     * Only a non-empty string ending in '}' is taken; any other input leaves both ids and the
     * stored copy unchanged.
     */
    public void updateIds(String newIds) {
        if (!TextUtils.isEmpty(newIds) && newIds.endsWith("}")) {
            newIds = stampIds(newIds);
            Logger.logDebugFormat("[IDS] update ids from intent: %s", newIds);
            ids = newIds;
            EncryptedPrefs.saveString(IDS_KEY, ids);
        }
    }

    /**
     * Inserts the current time before the last '}'. For example, {"a":"1"} becomes {"a":"1",
     * "update_at":"<millis>"}, and {} becomes {"update_at":"<millis>"}, because an empty body gets
     * no separator.
     */
    private static String stampIds(String json) {
        String body = json.substring(0, json.lastIndexOf('}'));
        String sep = body.trim().endsWith("{") ? "" : ", ";
        return body + String.format("%s\"%s\":\"%s\"}", sep, UPDATE_AT, System.currentTimeMillis());
    }

    /**
     * ids is cleared and the APK read is queued only when binding fails. After a successful bind,
     * the result arrives later through IdsServiceConnection.
     */
    public final void readIdsFromApk() {
        if (!bindIdsService()) {
            ids = EMPTY;
            handler.obtainMessage(MSG_READ_APK).sendToTarget();
        }
    }

    public final boolean bindIdsService() {
        // Returning false here also covers bindService returning false or throwing, so each of
        // these cases falls back to the APK.
        if (!AppChecks.isVendingInstalled()) return false;
        connection = new IdsServiceConnection();
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage("com.ssbq.vending");
        try {
            boolean flag = OperateSdk.getAppContext().bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            Logger.logWtfFormat("[IDS] Bind vendingIds service ok: %s", flag);
            return flag;
        } catch (Exception e) {
            Logger.logWtfFormat("[IDS] Bind vendingIds service exception: %s", e.getMessage());
            return false;
        }
    }


    public class IdsServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                String remoteIds = IIdsBinder.Stub.asInterface(service).getIds();
                Logger.logDebugFormat("[IDS] Read ids from remote service success: %s", remoteIds);
                // After one read, success or failure, the finally block unbinds and nulls
                // connection, so the same binding is not unbound twice.
                applyIds(remoteIds);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWtfFormat("[IDS] Read ids from remote service failed: %s", e.getMessage());
                applyIds(EMPTY);
            } finally {
                try {
                    if (connection != null) {
                        OperateSdk.getAppContext().unbindService(connection);
                        connection = null;
                    }
                } catch (Exception e) {
                    Logger.logDebugFormat("[IDS] Unbind ids service failed: %s", e.getMessage());
                }
            }
        }

        /**
         * Applies the same rule as updateIds. A failed or malformed remote reply clears ids and
         * queues the APK read on the main thread.
         */
        public final void applyIds(String newIds) {
            if (!TextUtils.isEmpty(newIds) && newIds.endsWith("}")) {
                ids = stampIds(newIds);
                EncryptedPrefs.saveString(IDS_KEY, ids);
            } else {
                ids = EMPTY;
                handler.obtainMessage(MSG_READ_APK).sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // do nothing
        }
    }

}
