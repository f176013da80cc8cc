/*
 * Abstracts a host view: posting and removing runnables, reporting width, height, offset, mode and
 * size, setting state, and attach, setSize, show and release calls.
 */
package com.mivaria.operate;

import android.content.Context;

public interface ViewHost {
    Context getContext();

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delay);

    boolean removeCallbacks(Runnable runnable);

    int getHostWidth();

    int getHostHeight();

    void setState(int state);

    int getOffset();

    int getMode();

    int getSize();

    void attach(Context context, boolean actionBar);

    void setSize(int width, int height);

    void show();

    void release();
}
