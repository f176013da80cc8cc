package com.mivaria.operate;

import com.mivaria.operate.im.port.api.Env;

/**
 * URLs of the IM HTTP endpoints. They live under "im/" on the platform API base (ApiConfig), which
 * the game names in its manifest meta-data; the deliver side runs this in its own process, so
 * setEnv reads that meta-data again.
 */
public class EnvironmentSetter {
    public static Env env = Env.ONLINE;

    public static void setEnv(Env e) {
        env = e;
        ApiConfig.initDomain();
    }

    public static String getConfigUrl() {
        return ApiConfig.platformApiUrl + "im/config";
    }

    public static String getUrl() {
        return ApiConfig.platformApiUrl + "im/sync";
    }

    public static String getReportUrl() {
        return ApiConfig.platformApiUrl + "im/report";
    }
}
