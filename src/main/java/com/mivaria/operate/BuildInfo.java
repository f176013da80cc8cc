/*
 * Holds the SDK's version strings, a version code of 100 and the build type as compile-time
 * constants.
 */
package com.mivaria.operate;

public final class BuildInfo {

    public static final String SDK_VERSION = "5.9.6";
    public static final String MODULE_VERSION = "4.5.9";
    public static final String CORE_VERSION = "6.1.1";
    public static final String PLUGIN_VERSION = "2.9.0";
    public static final int VERSION_CODE = 100;
    public static final String BUILD_TYPE = "release";
}
