/*
 * Binds one coupon's views in the coupon grid: the face value, the minimum-recharge line as HTML,
 * the expiry text and an optional badge. The item count is read once, when the holder is created,
 * from the UI controller's coupon config, and it decides how far a long face value is shrunk.
 */
package com.mivaria.operate.coupon;

import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.UiController;
import com.mivaria.operate.ViewHolder;

public class CouponItemViewHolder extends ViewHolder {

    public TextView quotaView;     // 面值
    public TextView yuanView;
    public TextView nameView;
    public TextView descView;      // 过期时间
    public TextView iconView;
    public RelativeLayout iconBackground;
    public final int itemCount;

    public CouponItemViewHolder() {
        // Taken from the global config rather than from the adapter's data, so it matches the grid
        // only while both come from the same config.
        this.itemCount = UiController.getInstance().getConfig().detailConfig.items.size();
    }

    @Override
    public void bindView(View convertView) {
        iconBackground = (RelativeLayout) convertView.findViewById(ResUtil.getIdResId("thee_ope_new_coupon_icon_bg"));
        iconView = (TextView) convertView.findViewById(ResUtil.getIdResId("thee_ope_new_coupon_icon"));
        yuanView = (TextView) convertView.findViewById(ResUtil.getIdResId("thee_ope_id_tv_coupon_yuan"));
        quotaView = (TextView) convertView.findViewById(ResUtil.getIdResId("thee_ope_id_tv_coupon_quota"));
        nameView = (TextView) convertView.findViewById(ResUtil.getIdResId("thee_ope_id_tv_coupon_name"));
        descView = (TextView) convertView.findViewById(ResUtil.getIdResId("thee_ope_id_tv_coupon_desc"));
    }

    @Override
    public void bindData(int position, Object data) {
        bindItem(position, (CouponParser.CouponConfig.CouponItem) data);
    }


    /**
     * Views found in bindView are used directly; only the expiry view is optional and may be
     * missing from the layout.
     */
    public void bindItem(int position, CouponParser.CouponConfig.CouponItem item) {
        nameView.setText(Html.fromHtml(item.minRechargeText));
        if (descView != null) {
            descView.setText(item.expireTimeText); // 过期时间
        }
        String quotaText = String.valueOf(item.quota); // 面额
        quotaView.setText(quotaText);
        // Values of four or more digits are shrunk: for example, a quota of 1000 gives "1000",
        // which is set to 22 when there are more than two coupons or 18 otherwise, with the unit
        // label at 12.
        if (quotaText.length() > 3) {
            quotaView.setTextSize(itemCount > 2 ? 22 : 18);
            yuanView.setTextSize(12);
        }
        // Only type 3 shows the badge with the universal text; this code never hides it for other
        // types.
        if (item.type == 3) {
            iconBackground.setVisibility(View.VISIBLE);
            iconView.setText(ResUtil.getStringResId("thee_ope_coupon_new_icon_universal_text"));
        }
    }
}
