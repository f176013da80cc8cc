package com.mivaria.operate;

/**
 * Creates objects by reflection; each method returns null on failure.
 */
public class ChannelInstantiator {

    /**
     * Null also when the class is not a type.
     */
    public static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(create(Class.forName(className)));
        } catch (Throwable e) {
            Logger.logErrorFormat("create %s failed: %s", className, e);
            return null;
        }
    }

    public static <T> T create(Class<T> clazz) {
        return ReflectUtils.newInstance(clazz);
    }
}
