/*
 * Final subclass of BasePolicy that adds no fields or methods of its own.
 */
package com.mivaria.operate;

public final class DefaultPolicy extends BasePolicy {

}
