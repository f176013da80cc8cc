/*
 * Mutable holder that pairs a numeric id with an event message and exposes them through ImEvent.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

public class EventRecord implements ImEvent {
    public long id;
    public PBThee.Event event;

    public EventRecord(){}
    public EventRecord(long id, PBThee.Event event) {
        this.id = id;
        this.event = event;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public PBThee.Event getEvent() {
        return event;
    }

    public void setEvent(PBThee.Event event) {
        this.event = event;
    }

    @Override
    public void clear() {
        this.event = null;
    }
}
