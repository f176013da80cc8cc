/*
 * Identifies an event by a class-derived id plus a code, with a sticky flag that can be set in a
 * chain.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

/**
 * 事件标签.
 */
public class SegmentEventTag {

    public final int segmentId;
    public final int offsetId;
    public boolean sticky = false;

    public SegmentEventTag(Class<?> key, int code) {
        this.segmentId = ClassIdRegistry.getClassId(key);
        this.offsetId = code;
    }

    /**
     * 设置是否是粘性事件
     */
    public SegmentEventTag setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    /**
     * The two ids are added, not concatenated: class id 1000 and code 5 give 1005.
     */
    public int getCombinedId() {
        return segmentId + offsetId;
    }

    @NonNull
    @Override
    public String toString() {
        return "XEventTag{" + "segmentId=" + segmentId + ", offsetId=" + offsetId + ", sticky=" + sticky + '}';
    }

}
