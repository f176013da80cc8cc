package com.mivaria.operate;

/**
 * The config a {@link ConfigLoader} fills; it has no members.
 */
public class ConfigData {
}
