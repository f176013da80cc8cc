/*
 * Declares an event that provides a PBThee.Event, a long id and a clear method.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

public interface ImEvent {

    PBThee.Event getEvent();

    long getId();

    void clear();
}
