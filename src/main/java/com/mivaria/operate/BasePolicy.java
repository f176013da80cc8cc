package com.mivaria.operate;

/**
 * Base of {@link DefaultPolicy}; the tree reads none of its members.
 */
public class BasePolicy {
}
