/*
 * Callback that reports a result code and a message when an asynchronous step ends.
 */
package com.mivaria.operate;

public interface CodeMessageCallback
{
    void onResult(long code, String msg);
}
