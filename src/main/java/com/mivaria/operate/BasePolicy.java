package com.mivaria.operate;

/**
 * Base of {@link DefaultPolicy}; it has no members.
 */
public class BasePolicy {
}
