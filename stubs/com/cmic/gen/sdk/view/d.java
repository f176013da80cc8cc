/*
 * Stand-in for China Mobile's one-key sign-in SDK (outside code that no registry serves) under the
 * names the SDK code gives it, with only the members it calls. A sign-in service stand-in: see
 * ConfigProvider for what it answers.
 */
package com.cmic.gen.sdk.view;

import android.app.Dialog;
import android.content.Context;

/** The SDK's clause dialog. */
public class d extends Dialog {
    public d(Context context) {
        super(context);
    }
}
