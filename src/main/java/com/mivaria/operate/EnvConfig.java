/*
 * Holds a debug switch and the target Env, defaulting to off and Env.TEST; setters return this so
 * calls can be chained.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.port.api.Env;

public class EnvConfig {
    public boolean debugMode = false;
    public Env env = Env.TEST;

    public boolean isDebugMode() {
        return debugMode;
    }

    public Env getEnv() {
        return env;
    }

    public EnvConfig setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public EnvConfig setEnv(Env env) {
        this.env = env;
        return this;
    }
}
