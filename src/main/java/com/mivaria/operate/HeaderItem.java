package com.mivaria.operate;

/**
 * A piece of the User-Agent: position 0 puts it before the system agent, any other value after.
 */
public class HeaderItem {

    public final int position;
    public final String value;

    /**
     * Appended after the system agent.
     */
    public HeaderItem(String value) {
        this(1, value);
    }

    public HeaderItem(int position, String value) {
        this.position = position;
        this.value = value;
    }
}
