/*
 * Contract for filling a ConfigData instance, given an Android Context.
 */
package com.mivaria.operate;

import android.content.Context;

public interface ConfigLoader {
    /**
     * 加载配置
     */
    void load(Context context, ConfigData config);
}
