/*
 * Compile-time constants for the package name, build mode, flavor number and version string.
 */
package com.mivaria.operate;

public class ImBuildInfo {
    public static final String PACKAGE_NAME = "com.mivaria.im";
    public static final String BUILD_MODE = "debug";
    public static final int BUILD_FLAVOR  = 2;
    public static final String VERSION_NAME = "1.0.0-SNAPSHOT";
}
