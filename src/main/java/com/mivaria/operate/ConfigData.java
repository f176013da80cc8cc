package com.mivaria.operate;

/**
 * The config a {@link ConfigLoader} fills; the tree reads none of its members.
 */
public class ConfigData {
}
