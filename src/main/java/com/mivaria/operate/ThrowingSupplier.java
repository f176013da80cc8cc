/*
 * Supplier whose call may throw any checked exception.
 */
package com.mivaria.operate;

public interface ThrowingSupplier<T> {
    T call() throws Exception;
}
