package com.mivaria.operate;

/**
 * A producer that may be called again after a failure (see ConfigLoader2's attempt count).
 */
public abstract class RetryingSupplier<T> {
    public abstract T produce() throws Exception;
}
