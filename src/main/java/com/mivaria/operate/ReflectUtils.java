package com.mivaria.operate;

import java.lang.reflect.Constructor;

public class ReflectUtils {

    /**
     * Calls the no-argument constructor, also when it or the class is not public. Returns null on
     * any failure.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable e) {
            Logger.logErrorFormat("newInstance %s failed: %s", clazz, e);
            return null;
        }
    }
}
