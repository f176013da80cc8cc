package com.mivaria.operate;

import android.content.Context;
import android.text.TextUtils;

/**
 * Names the IM client's preference files: one set per account (app id, client id, uid, token,
 * hashed into the name) and one global set.
 */
public class PrefSelector {
    public final String prefix;

    public PrefSelector(String prefix) {
        this.prefix = prefix;
    }

    public static PrefSelector fromParts(String appId, String clientId, String uid, String token) {
        return new PrefSelector(Md5Util.md5(TextUtils.join("|", new String[]{appId, clientId, uid, token})));
    }

    public static PrefSelector setInstance(String name) {
        return new PrefSelector(name);
    }

    public Prefs getPref(String name) {
        return new Prefs(SdkEntry.getAppContext().getSharedPreferences("thee_im_" + prefix + "_" + name, Context.MODE_PRIVATE));
    }
}
