/*
 * Opens the new-style coupon popup and reports each grid position's exposure once per showing.
 * showCouponDialog clears the record of reported positions and then shows a CouponDetailDialog
 * built from the UI controller's coupon config. That dialog reuses CouponDialog's buttons and
 * tracking, adds a two-part gradient title and a height-capped grid, and reports exposure as the
 * adapter builds each item view. CouponDetailConfig adds the two title halves, read from a "title"
 * array, to the base config.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ItemAdapter;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.UiController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponUtils {

    // 已上报曝光的列表位置
    public static List<Integer> showenCouponId = new ArrayList<>();

    public static void showCouponDialog() {
        showenCouponId.clear();
        // Clearing before show means each new popup reports every position again, even if the same
        // coupons were shown before.
        new CouponDetailDialog(AppComponents.getInstance().getCurrentActivity(), UiController.getInstance().getConfig().detailConfig).show();
    }

    /**
     * 上报优惠券曝光，每个位置只上报一次
     */
    public static void trackExposure(int position, CouponParser.CouponConfig.CouponItem item) {
        // getView can run many times for the same position as the grid scrolls or redraws, and
        // this check keeps the event to one per position.
        if (!showenCouponId.contains(position)) {
            try {
                String couponTypeCollection = ResUtil.getStringById(ResUtil.getStringResId("event_id_coupon_pop_universal_coupon"));
                // The type label starts as the universal label; types 1 and 2 swap in their own
                // label strings, and any other type keeps the universal one.
                switch (item.type) {
                    case 1:
                        couponTypeCollection = ResUtil.getStringById(ResUtil.getStringResId("event_id_coupon_pop_game_coupon"));
                        break;
                    case 2:
                        couponTypeCollection = ResUtil.getStringById(ResUtil.getStringResId("event_id_coupon_pop_648_coupon"));
                        break;
                    default:
                        break;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("coupon_id", item.id);
                jsonObject.put("coupon_name", item.name);
                jsonObject.put("coupon_money", item.quota);
                jsonObject.put("coupon_type", couponTypeCollection);
                // The coupon way is whatever EventTracker holds at exposure time, as last set, for
                // example, by the "jump-to-post-coupon" action.
                jsonObject.put("coupon_way", EventTracker.Params.couponWay);
                jsonObject.put("coupon_page", ResUtil.getStringById(ResUtil.getStringResId("event_id_coupon_pop_coupon_dialog")));
                EventReporter.reportEventWithParams("exposure_coupon", jsonObject.toString());
                // Recorded only after the report succeeds, so a JSON failure lets the same
                // position try again on its next bind.
                showenCouponId.add(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 优惠券（新样式）
     */
    public static class CouponDetailDialog extends CouponDialog {

        public final CouponDetailConfig config;

        /**
         * The parent constructor records the counts and ids for tracking and registers the dialog
         * for login changes before this subclass keeps its own typed config.
         */
        public CouponDetailDialog(Activity window, CouponDetailConfig config) {
            super(window, new DialogBuilder().setWidthRes(ResUtil.getDimenResId("thee_operate_vip_new_dialog_width")).setLayout(ResUtil.getLayoutResId("thee_ope_coupon_new_dialog_auto")),
                    config);
            this.config = config;
        }

        @Override
        public void bindContent() {
            // The base buttons and close icon are bound first; the title, height cap and grid
            // follow.
            super.bindContent();
            setText(ResUtil.getIdResId("thee_ope_id_tv_coupon_dialog_title_left"), config.titleLeft);//设置标题左标
            setText(ResUtil.getIdResId("thee_ope_id_tv_coupon_dialog_title_right"), config.titleRight);//设置标题右标
            applyTextGradient(ResUtil.getIdResId("thee_ope_id_tv_coupon_dialog_title_right"),
                    ResUtil.getColorResId("thee_ope_coupon_title_new_auto_start"),
                    ResUtil.getColorResId("thee_ope_coupon_title_new_auto_end")); // 更换字体渐变颜色
            // 最大高度调整
            ((CouponExpandedLayout) findViewById(ResUtil.getIdResId("thee_ope_coupon_new_fl"))).setMaxHeight(ResUtil.getDimenResId("thee_ope_coupon_new_auto_max_height"));

            GridView girdView = (GridView) findViewById(ResUtil.getIdResId("thee_ope_coupon_new_gv_list"));
            // More than two coupons switches to the compact item layout and a three-column grid;
            // with two or fewer the grid keeps the column count from its layout.
            boolean columns = config.items.size() > 2;
            ItemAdapter <CouponParser.CouponConfig.CouponItem> mAdapter = new ItemAdapter
                    <CouponParser.CouponConfig.CouponItem>(girdView, config.items, CouponItemViewHolder.class, columns ? ResUtil.getLayoutResId("thee_ope_coupon_new_item_more") : ResUtil
                            .getLayoutResId("thee_ope_coupon_new_item")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Exposure is reported before the view is built, once for each call;
                    // trackExposure drops repeat positions.
                    trackExposure(position, getItem(position));
                    return super.getView(position, convertView, parent);
                }
            };

            if (columns) {
                girdView.setNumColumns(3);
            }
            girdView.setAdapter(mAdapter);
        }
    }


    /**
     * 注意继承
     */
    public static class CouponDetailConfig extends CouponParser.CouponConfig {

        public String titleLeft;
        public String titleRight;

        @Override
        public void parseConfig(JSONObject json) {
            // The base fields are parsed first; the title halves are set only when "config" exists
            // and its "title" is an array.
            super.parseConfig(json);
            // parse title text format
            if (rawConfig == null) {
                return;
            }
            JSONArray titles = rawConfig.optJSONArray("title");
            if (titles == null) {
                return;
            }
            // optString returns an empty string for a missing index, so a one-entry array leaves
            // titleRight empty.
            this.titleLeft = titles.optString(0);
            this.titleRight = titles.optString(1);
        }
    }

}
