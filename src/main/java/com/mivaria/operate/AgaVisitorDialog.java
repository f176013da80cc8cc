/*
 * Shows a dialog whose title, content and tips texts come from an ActionItem and that stays open
 * on outside touches. bindContent finds three AlignTextViews by resource name, styles each one,
 * and registers the dialog as their label-click callback. A tapped label's data then arrives in
 * onResult and is opened from the owner activity.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.anti.CloseDialog;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;

public class AgaVisitorDialog extends CloseDialog implements AlResultCallback<String> {
	/**
	 * Read only in bindContent, for the title, content and tips strings.
	 */
	public final ActionItem styleConfig;
	/**
	 * Touching outside does not close the dialog. The owner activity is what onResult opens links
	 * in.
	 */
	public AgaVisitorDialog(Activity activity, ActionItem styleConfig, AbsDialog.DialogBuilder builder) {
		super(activity, builder);
		this.styleConfig = styleConfig;
		setCanceledOnTouchOutside(false);
		setOwnerActivity(activity);
	}



	@Override
	public void bindContent() {
		AlignTextView atvTitle = (AlignTextView) findViewById(ResUtil.getIdResId("thee_ope_id_atv_title"));
		AlignTextView atvChildBirthday = (AlignTextView) findViewById(ResUtil.getIdResId("thee_ope_id_atv_destroy"));
		AlignTextView atvChildTip = (AlignTextView) findViewById(ResUtil.getIdResId("thee_ope_id_atv_tip"));
		atvTitle.applyText(styleConfig.title, ResUtil.getColorResId("thee_ope_color_333333"), 4.5f, 16);
		atvChildBirthday.applyText(styleConfig.content, ResUtil.getColorResId("thee_ope_color_ffa92d"), 4.0f, 14);
		atvChildTip.applyText(styleConfig.tips, ResUtil.getColorResId("thee_ope_color_bbbbbb"), 3.0f, 12);
		// All three labels report to this dialog, so a link in any of them ends up in onResult.
		atvTitle.setOnALabelClick(this);
		atvChildBirthday.setOnALabelClick(this);
		atvChildTip.setOnALabelClick(this);
	}

	@Override
	public void onResult(AlResult<String> result) {
		// The owner activity is the one the constructor set, and the label's data goes to
		// LinkOpener.open unchanged.
		LinkOpener.open(getOwnerActivity(), result.data());
	}
}
