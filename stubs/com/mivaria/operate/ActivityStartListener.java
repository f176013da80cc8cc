/*
 * Stand-in for China Mobile's one-key sign-in SDK (outside code that no registry serves) under the
 * names the SDK code gives it, with only the members it calls. A sign-in service stand-in: see
 * ConfigProvider for what it answers.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public interface ActivityStartListener {
    void onResult(String code, JSONObject context);
}
