/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/** The auth page, as a click listener sees it: continueExecution goes on with the paused login. */
public interface UiHandler {
    <T extends View> T findViewById(int id);

    void continueExecution();
}
