/*
 * Picks the drawable for a view whose id is ct_account_login_loading, using a src attribute's
 * resource id and otherwise a named fallback drawable.
 */
package com.mivaria.operate;

public class LoadingStyle extends AttributeParser {
	public int iconResId;

	@Override
	public boolean accepts(int id) {
		return ResUtil.getIdResId("ct_account_login_loading") == id;
	}

	@Override
	public void applyAttribute(String type, String value, int k) {
		if ("src".equals(type)) {
			iconResId = k;
		}
		if (iconResId == 0) {
			iconResId = ResUtil.getDrawableResId("ct_account_login_loading_icon");
		}
	}
}
