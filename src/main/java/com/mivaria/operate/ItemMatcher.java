/*
 * Single-method predicate that decides whether an item of type T matches.
 */
package com.mivaria.operate;

public interface ItemMatcher<T> {
    boolean test(T obj);
}
