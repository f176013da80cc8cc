/*
 * Single-method callback contract: implementers run their work when execute is called.
 */
package com.mivaria.operate;

public interface Action {

    void execute();
}
