/*
 * Prompt shown when login is tapped with the privacy box unticked. Confirming resumes the SDK's
 * pending login through the saved UiHandler and ticks the box. Link taps open the privacy page
 * through the owning ViewClickHandler's builder.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.UiHandler;

import com.mivaria.operate.account.onekey.main.PrivacyPromptDialog;

public class PrivacyConfirmDialog extends PrivacyPromptDialog {

  public final UiHandler handler;
  public final CheckBox box;
  // Owner object.
  public final ViewClickHandler owner;

  public PrivacyConfirmDialog(final ViewClickHandler owner,
                       final Activity activity, final OneKeyAuthPageConfig config,
                       final UiHandler handler, final CheckBox box) {
    super(activity, config);
    this.owner = owner;
    this.handler = handler;
    this.box = box;
  }

  @Override
  public void onConfirm() {
    handler.continueExecution();
    box.setChecked(true);
  }

  @Override
  public void onLinkClick(Activity activity, PrivacyText.PrivacyLink clickable) {
    owner.builder.openPrivacyPage(activity, clickable);
  }
}
