/*
 * Holds the login configuration carried in a server response. isSuccess checks the response body,
 * and parse decrypts its "config" string and passes the resulting JSON to parseConfig. parseConfig
 * fills the credential fields, builds a list of allowed provider tags for each major tag, and
 * builds a set of service types flagged for newer checks. getServiceType turns a carrier key into
 * a service type name using the provider at the current index, and hasNextP3rd, nextP3rd and
 * recycle move that index so the next provider can be tried. getServiceType sets major, and
 * hasNextP3rd reads it, so getServiceType has to run before hasNextP3rd can find a list.
 */
package com.mivaria.operate.account.onekey.main;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import com.mivaria.operate.ApiUrls;
import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.Logger;
import com.mivaria.operate.ResponseParser;
import com.mivaria.operate.support.ChainedMap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置信息
 */
@SuppressWarnings("all")
public class ClientConfig implements ResponseParser, Serializable {
    private static final long serialVersionUID = 5248967882356067238L;

    private static final byte[] IV;

    static {
        IV = new byte[]{};
    }

    /**
     * 解密参数
     */
    private static final String ALGORITHM_DES;
    private static final String SECRET_CONFIG_DECRYPT;
    private static final String CHARSETS;
    private static final int BASE64_MODE;


    static {
        ALGORITHM_DES = "DES/CBC/PKCS5Padding";
        SECRET_CONFIG_DECRYPT = "";
        CHARSETS = "utf-8";
        BASE64_MODE = Base64.NO_WRAP;
    }

    /**
     * 解密
     */
    private static String decrypt(String msg) {
        // Backslashes are stripped first, then the text is Base64-decoded without line wrapping
        // and DES/CBC-decrypted with the class constants. Any exception returns "{}", so parse
        // still reaches parseConfig, but with an empty object.
        try {
            msg = msg.replaceAll("\\\\", "");
            DESKeySpec dks = new DESKeySpec(SECRET_CONFIG_DECRYPT.getBytes(CHARSETS));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec iv = new IvParameterSpec(IV);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return new String(cipher.doFinal(Base64.decode(msg.getBytes(CHARSETS), BASE64_MODE)), CHARSETS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * 天翼认证
     */
    private String ctKey, ctSecret, ctApi;
    /**
     * 移动认证
     */
    private String  cmId, cmKey, cmApi;
    /**
     * Maps each major tag to an array of allowed provider tags. It stays null until parseConfig
     * runs, and valid() checks exactly that.
     */
    private JSONObject providers;

    /**
     * 子类型
     */
    private static final ChainedMap<String, MinorTypes> MinorTypes = new ChainedMap<String, MinorTypes>()
            .chain("mobile", new MinorTypes()
                    .chain("", "CmMobile")
                    .chain("tianyi", "CtMobile"))
            .chain("unicom", new MinorTypes()
                    .chain("", "CmUnicom")
                    .chain("tianyi", "CtUnicom"))
            .chain("telecom", new MinorTypes()
                    .chain("", "CmTelecom")
                    .chain("tianyi", "CtTelecom"));

    /**
     * The subclass exists only so that chain returns MinorTypes, which lets the nested table above
     * be built in one expression. For each carrier key, that table turns a provider tag into a
     * service type name: for example "telecom" with "tianyi" gives "CtTelecom". These names are
     * the cases that MNC.loginImpl switches on.
     */
    public static final class MinorTypes extends ChainedMap<String, String> {
        private MinorTypes() {
        }

        public MinorTypes chain(String key, String value) {
            super.chain(key, value);
            return this;
        }
    }

    public static String cuApi() {
        return ApiUrls.getUrl("passport-unicom.html");
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The HTTP code is not used; success depends only on the JSON body passing the checker
        // built here.
        return new JsonChecker()
                .addEquals(0, "code")
                .addNotEmpty("result")
                .validate(json);
    }

    public boolean valid() {
        return providers != null;
    }

    /**
     * 解码config中的json
     */
    @Override
    public void parse(JSONObject json) {
        try {
            String s = json.optString("config");
            s = decrypt(s);
            Logger.logDebugFormat("", s);
            // If the decrypted text is not valid JSON, the JSONException is caught here and
            // providers stays null, so valid() reports false.
            JSONObject jConfig = new JSONObject(s);
            parseConfig(jConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析config中的json
     */
    public void parseConfig(JSONObject jConfig) {
        // App credentials are read only when their objects are present. Both API URLs and a fresh
        // providers object are always set, so valid() becomes true even for an empty config.
        JSONObject jApp = jConfig.optJSONObject("app");
        if (jApp != null) {
            JSONObject jCtApp = jApp.optJSONObject("tianyi");
            if (jCtApp != null) {
                ctKey = jCtApp.optString("appId");
                ctSecret = jCtApp.optString("secret");
            }
            JSONObject jCmApp = jApp.optJSONObject("");
            if (jCmApp != null) {
                cmId = jCmApp.optString("appId");
                cmKey = jCmApp.optString("secret");
            }
        }
        ctApi = ApiUrls.getUrl("passport-tianyi");
        cmApi = ApiUrls.getUrl("passport-cmcc");
        providers = new JSONObject();
        // 三网提供商
        JSONObject jProvider = jConfig.optJSONObject("provider");
        if (jProvider != null) {
            // One exception ends the whole scan, and only the keys already stored are kept.
            try {
                Iterator<String> keys = jProvider.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray jArray = jProvider.optJSONArray(key);
                    if (jArray != null) {
                        JSONArray jSafe = new JSONArray();
                        for (int i = 0; i < jArray.length(); i++) {
                            String e = jArray.getString(i);
                            // 只保留已知的服务商标识
                            if (e.equals("")
                                    || e.equals("tianyi")
                                    || e.equals("unicom")) {
                                jSafe.put(e);
                            }
                        }
                        // A key whose entries were all filtered out still gets an empty array, and
                        // getServiceType treats an empty array as having no provider.
                        providers.put(key, jSafe);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray jNewerCheck = jConfig.optJSONArray("newerCheck");
        if (jNewerCheck != null) {
            // Each entry has the form provider-major. The major part is matched against the
            // MajorTypes values to find a carrier key, and the provider part then picks the
            // service type. For example, "tianyi-tianyi" finds "telecom" and adds "CtTelecom".
            // String.split drops trailing empty strings, so an entry whose major part is empty
            // splits into one piece and is skipped.
            outer:
            for (int i = 0; i < jNewerCheck.length(); i++) {
                String str = jNewerCheck.optString(i);
                String[] split = str.split("-");
                if (split.length == 2) {
                    String p3rd = split[0];
                    String major = split[1];
                    Set<Map.Entry<String, String>> entrySet = MNC.MajorTypes.entrySet();
                    for (Map.Entry<String, String> entry : entrySet) {
                        String majorName = entry.getValue();
                        if (majorName.equals(major)) {
                            ChainedMap<String, String> minorTypes = MinorTypes.get(entry.getKey());
                            if (minorTypes != null) {
                                String minorName = minorTypes.get(p3rd);
                                if (minorName != null) {
                                    newerCheckConfig.add(minorName);
                                }
                                // An entry is finished after the first matching carrier that has a
                                // subtype table, even when its provider tag is unknown. Mobile and
                                // unicom share the same major value, so only whichever of them
                                // comes first in the map's iteration order is used.
                                continue outer;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * yd/lt/tel切换
     */

    //当前提供者下标
    private int     index;
    /**
     * Set by getServiceType; hasNextP3rd looks up its provider list by this key.
     */
    @VisibleForTesting
    String major;

    // newer check
    final Set<String> newerCheckConfig = new HashSet<>();

    /**
     * Returns true while at least one tag remains after the current index. For an array of two
     * tags, index 0 gives true, and after one nextP3rd it gives false.
     */
    public boolean hasNextP3rd() {
        if (providers != null) {
            JSONArray array = providers.optJSONArray(major);
            return array != null && array.length() - 1 > index;
        }
        return false;
    }

    public void nextP3rd() {
        index++;
    }

    /**
     * Resets the index so the next getServiceType starts again from the first provider in the
     * list.
     */
    public void recycle() {
        index = 0;
    }

    //获取服务商
    public String getServiceType(final boolean newerCheck, final String mnc) {
        // Example: mnc "telecom" gives major "tianyi" and the table {"" -> CmTelecom, "tianyi" ->
        // CtTelecom}. If providers["tianyi"] is ["tianyi", ""] and index is 0, the minor tag is
        // "tianyi", which gives "CtTelecom".
        if (providers != null) {
            // 主
            String major = MNC.MajorTypes.get(mnc);
            if (major != null && providers != null) {
                this.major = major;
                //子服务提供商列表
                ChainedMap<String, String> minorTypes = MinorTypes.get(mnc);
                //获取s数组
                JSONArray array = providers.optJSONArray(major);
                //打印
                Logger.logDebugFormat("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s",
                        newerCheck, mnc, this.major, minorTypes, newerCheckConfig
                );
                if (minorTypes != null && array != null && array.length() > 0) {

                    String minor = array.optString(index, "");
                    Logger.logDebugFormat("=========== index:%s minor: %s, jArray: %s", index, minor, array);
                    String serviceType = minorTypes.opt(minor, "");
                    // If a newer check is requested and this type is flagged for it, the method
                    // falls through to "". It also returns "" when the key, the table or the array
                    // is missing.
                    if (!(newerCheck && newerCheckConfig.contains(serviceType))) {
                        return serviceType;
                    }
                }
            }
        }
        return "";
    }

    public boolean enableNewerCheck(String serviceType) {
        return newerCheckConfig.contains(serviceType);
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    @Override
    @NonNull
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='" + ctSecret + '\'' +
                ", ctApi='" + ctApi + '\'' +
                "" + cmId + '\'' +
                ", cmKey='" + cmKey + '\'' +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }
}
