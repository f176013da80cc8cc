/*
 * Shows a notice dialog built from a JSON object through AgaModel, with close and verify buttons
 * that both just dismiss. Its title and content are AlignTextViews whose link clicks come back to
 * onResult, which opens them with LinkOpener. An optional detail row opens a route in a separate
 * app or a full-screen HTML page. When neither target is available, it shows a toast.
 */
package com.mivaria.operate.recharge.aga;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.AgaModel;
import com.mivaria.operate.AppChecks;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.LinkOpener;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.VendingAppRouter;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONObject;

public class PayAgaDialog extends ActionDialog implements AlResultCallback<String> {

    private final CharSequence titleSpanned;
    private final CharSequence contentSpanned;
    private final String content;
    private AgaModel agaInfo;
    private String title;
    private final View.OnClickListener detailClickListener;

    public PayAgaDialog(Activity activity, JSONObject jsonObject) {

        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResUtil.getLayoutResId("thee_ope_anti_aga_dialog"))
                .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_normal")));
        agaInfo = new AgaModel(jsonObject);
        // When a visibility flag is off, the button gets an empty label, but its click handler is
        // still set.
        params.setNegativeButton(agaInfo.isCloseVisible ? Html.fromHtml(agaInfo.closeText) : "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(agaInfo.isVerifyVisible ? Html.fromHtml(agaInfo.verifyText) : "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        // These hold the parsed button texts, not the title or content; bindContent only checks
        // whether both are empty.
        titleSpanned = Html.fromHtml(agaInfo.closeText);
        contentSpanned = Html.fromHtml(agaInfo.verifyText);
        title = agaInfo.message;
        content = agaInfo.tips;

        detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(activity, agaInfo.detailUrl, agaInfo.tid);
            }
        };
    }

    @Override
    public void bindContent() {
        // With no text on either button, the parent gets 20 dp of bottom padding; setPadding also
        // sets its left, top and right padding to zero.
        if (TextUtils.isEmpty(titleSpanned) && TextUtils.isEmpty(contentSpanned)) {
            View v = findViewById(ResUtil.getIdResId("thee_ope_id_fll_aga_parent"));
            v.setPadding(0, 0, 0, ResUtil.dpToPx(20));
        }
        //内容
        final AlignTextView atvTitle = findViewById(ResUtil.getIdResId("thee_ope_id_atv_title"));
        atvTitle.applyText(title, ResUtil.getColorResId("thee_ope_color_666666"), 4, 15);

        final AlignTextView atvContent = findViewById(ResUtil.getIdResId("thee_ope_id_atv_content"));
        atvContent.applyText(content, ResUtil.getColorResId("thee_ope_color_888888"), 3, 12);

        final LinearLayout llContent = findViewById(ResUtil.getIdResId("thee_ope_id_ll_atv_content"));
        // An empty tips string hides the content box; the padding and background below are still
        // applied to it.
        if (TextUtils.isEmpty(content)) {
            llContent.setVisibility(View.GONE);
        }
        llContent.setPadding(ResUtil.dpToPx(14), ResUtil.dpToPx(4),
                ResUtil.dpToPx(14), ResUtil.dpToPx(14));
        llContent.setBackgroundResource(ResUtil.getDrawableResId("thee_ope_shape_r4_gray"));
        // Link clicks in either text view are delivered to onResult.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);

        TextView tvDetail = findViewById(ResUtil.getIdResId("thee_ope_id_tv_detail"));
        // The row is shown only when details are enabled and there is a target: a positive tid or
        // a non-empty URL. For example, tid 0 with an empty URL leaves the row as laid out.
        if (agaInfo.isShowDetail && (agaInfo.tid > 0 || !TextUtils.isEmpty(agaInfo.detailUrl))) {
            tvDetail.setText(ResUtil.getStringById(ResUtil.getStringResId("thee_ope_pay_aga_label_details")));
            View llDetail = findViewById(ResUtil.getIdResId("thee_ope_id_ll_detail"));
            llDetail.setVisibility(View.VISIBLE);
            llDetail.setOnClickListener(detailClickListener);
        }
    }

    @Override
    public void onResult(AlResult<String> result) {
        LinkOpener.open(getOwnerActivity(), result.data());
    }

    /**
     * The separate app's route is used only when its action resolves in that package and tid is
     * positive. Otherwise the URL opens in a full-screen HTML fragment inside OperateActivity, and
     * with no URL a start-error toast appears. For example, tid 7 with the app absent and a URL
     * set opens the URL.
     */
    public final void openDetail(Activity activity, String detailUrl, int tid) {
        //防沉迷页上点击的
        if (!AppChecks.canResolveActionInPackage("com.ssbq.vending.action.ROUTE",
                "com.ssbq.vending") || tid <= 0) {
            if (TextUtils.isEmpty(detailUrl)) {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_vending_app_start_error_activity"));
            } else {
                HtmlFragment.newBuilder()
                        .setFragmentClass(HtmlFullScreenFragment.class)
                        .setEntryUrl(detailUrl)
                        .setProgressStyle(1)
                        .start(activity, OperateActivity.class);
            }
        } else {
            //防沉迷页跳转
            ((EventTracker.EventArgs) null).from = ResUtil.getStringById(ResUtil.getStringResId("thee_ope_vending_app_from_recharge"));
            // The route is built from the recharge-source string resource id and the tid, and
            // started on the UI thread.
            new VendingAppRouter().buildUrl(ResUtil.getStringResId("thee_ope_vending_app_from_recharge"))
                    .withPostDetail(tid)
                    .startOnUiThread(activity);
        }
    }
}
