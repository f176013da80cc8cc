package com.mivaria.operate;

import android.support.annotation.NonNull;

/**
 * An event posted on EventBus: its tag, the tag's combined id and a state value.
 */
public class PostPayload {
    public final SegmentEventTag tag;
    public final int eventId;
    public int state;

    public PostPayload(SegmentEventTag tag) {
        this.tag = tag;
        this.eventId = tag.getCombinedId();
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @NonNull
    @Override
    public String toString() {
        return "XEvent{" + "eventId=" + eventId + ", state=" + state + ", tag=" + tag + '}';
    }
}
