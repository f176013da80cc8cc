/*
 * Routes SDK clicks on the auth page. A login tap continues only with the privacy box ticked;
 * otherwise it opens a PrivacyConfirmDialog holding the UiHandler, so login can resume from there.
 * Taps on link positions go to that link's own listener.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

public class ViewClickHandler implements OnViewClickListener {

  public final OneKeyAuthPageConfig config;
  // Owner object.
  public final AuthConfigBuilder builder;
  public final OneKeyAuthPageConfig.PrivacyLink[] clickables;

  public ViewClickHandler(final AuthConfigBuilder builder, final OneKeyAuthPageConfig config, final OneKeyAuthPageConfig.PrivacyLink[] clickables) {
    super();
    this.builder = builder;
    this.config = config;
    this.clickables = clickables;
  }

  @Override
  public void onClick(final View view, final UiHandler handler) {
    final int viewId = view.getId();
    if (viewId == ResUtil.getIdResId("ct_account_login_btn")) {
      // Found through the SDK's UiHandler; the view with this id must be a CheckBox.
      final CheckBox checkBox = (CheckBox) handler.findViewById(ResUtil.getIdResId("ct_auth_privacy_checkbox"));
      if (checkBox.isChecked()) {
        handler.continueExecution();
        return;
      }
      final Activity activity = (Activity) view.getContext();
      // On a dead activity the tap is dropped, neither continuing nor prompting.
      if (AppChecks.isActivityAlive(activity)) {
        new PrivacyConfirmDialog(this, activity, config, handler, checkBox).show();
      }
    } else if (clickables != null) {
      for (final OneKeyAuthPageConfig.PrivacyLink clickable : clickables) {
        // The first matching position handles the click.
        if (viewId == clickable.position) {
          clickable.listener.onClick(view);
          return;
        }
      }
    }
  }
}
