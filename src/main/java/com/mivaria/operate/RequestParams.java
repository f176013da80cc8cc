/*
 * Mutable name/value pair with chaining setters. value starts as an empty string, and name starts
 * as null.
 */
package com.mivaria.operate;

public final class RequestParams {
    public String name;
    public String value = "";

    public RequestParams setName(String name) {
        this.name = name;
        return this;
    }

    public RequestParams setValue(String value) {
        this.value = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
