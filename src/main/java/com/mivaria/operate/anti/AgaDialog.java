/*
 * Shows a countdown prompt built from an AgaPopupConfig: a title, a tips text, up to two buttons,
 * an optional detail link and a remaining-time row, where each "%before_start%" placeholder is
 * replaced by a formatted time. The constructor copies the config into fields and may clear the
 * user session. bindContent fills the views and calls startCountdown for each text that holds the
 * placeholder, and all of these tasks share one TimeMachine. Each tick rewrites its text through
 * formatTime. Once lived seconds reach threshold, the timer is cancelled and confirm runs once,
 * then the dialog closes after the 800 ms delay in dismiss.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.LinkOpener;
import com.mivaria.operate.Logger;
import com.mivaria.operate.AgaPopupConfig;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.ResultCodes;
import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.UserFacade;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * Acts as the AlResultCallback for label clicks in the title and content views, which are routed
 * to onResult.
 */
public class AgaDialog extends ActionDialog implements AlResultCallback<String> {


    //倒计时初始值，单位为秒
    public long elapsed;
    //剩余秒数低于此值时显示倒计时提示
    public long threshold;

    /**
     * Time templates use the %day%, %hour%, %min% and %sec% tokens expanded by formatTime; the
     * hints and remainingText are passed through Html.fromHtml.
     */
    public String timeTemplate;
    public String pendingTemplate;
    public String expiredHint;
    public String pendingHint;
    public String remainingText;

    /**
     * One timer is shared by every countdown task; it is created lazily in startCountdown and
     * nulled by cancelTimer.
     */
    public TimeMachine timer;
    /**
     * Holds only the most recently added task, so cancelTimer stops the shared timer but removes
     * just this one listener.
     */
    public TimeMachine.AbsoluteConditionTask timerTask;
    /**
     * Set by the first confirm call so that several tasks ending on the same tick trigger
     * verification only once.
     */
    public boolean confirmed;


    /**
     * Filled from aga.tips, while title is filled from aga.content.
     */
    public final String content;
    public String title;
    public final CharSequence positiveText;
    public final CharSequence negativeText;
    public final String detail;
    public final View.OnClickListener detailClickListener;

    /**
     * Copied from aga.transparency and applied in bindContent through setDimAmount.
     */
    public final float dimAmount;


    /**
     * Button texts and handlers come from the first and second buttons of aga; the caller's
     * listeners run before the dialog's own follow-up code.
     */
    public AgaDialog(final Activity context, final AgaPopupConfig aga, final View.OnClickListener onDetailClick,
                     final DialogInterface.OnClickListener onNegativeClick,
                     final DialogInterface.OnClickListener onPositiveClick) {
        // The wider dimension is chosen only when tips is non-empty, so a dialog with body text
        // gets more room than one that shows only a title.
        super(context, new AbsDialog.DialogBuilder()
                .setLayout(ResUtil.getLayoutResId("thee_ope_anti_aga_dialog"))
                .setWidthRes(TextUtils.isEmpty(aga.tips) ? ResUtil.getDimenResId("thee_dialog_width_normal") : ResUtil.getDimenResId("thee_dialog_width_medium"))
                .setNegativeButton(aga.getFirstButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's handler runs first, and the button function is checked only
                        // afterwards.
                        onNegativeClick.onClick(dialog, which);
                        if (aga.getFirstButton().func.equals("switch_account")) {
                            ((EventTracker.EventArgs) null).eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_fcm"));
                        }
                    }
                })
                .setPositiveButton(aga.getSecondButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveClick.onClick(dialog, which);
                        if (aga.getSecondButton().func.equals("switch_account")) {
                            ((EventTracker.EventArgs) null).eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_fcm"));
                        }
                    }
                })
        );
        // The dialog can only be closed through its buttons or through confirm, not by tapping
        // outside it.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(context);
        negativeText = aga.getFirstButtonText();
        positiveText = aga.getSecondButtonText();
        this.title = aga.content;
        this.content = aga.tips;
        this.detail = aga.link == null ? "" : aga.link.name;
        this.detailClickListener = onDetailClick;
        // The countdown fields are copied as they are; bindContent only starts timers when elapsed
        // is positive.
        elapsed = aga.beforeStart;
        threshold = aga.beforeStartCountdown;
        timeTemplate = aga.beforeStartFormat;
        pendingTemplate = aga.beforeStartCountdownFormat;
        expiredHint = aga.beforeStartTitle;
        pendingHint = aga.beforeStartCountdownTitle;
        remainingText = aga.beforeStartText;
        dimAmount = aga.transparency;
        // The session is cleared as soon as the dialog is built, before it is shown, and only if
        // both the global setting and this popup ask for a logout.
        if (AppComponents.getInstance().getConfig().fcm.doLogout && aga.doLogout) {
            UserFacade.clearSession();
        }
    }


    @Override
    public void bindContent() {
        // With no button text at all, the parent gets 20 dp of bottom padding so the content does
        // not sit on the dialog edge.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(ResUtil.getIdResId("thee_ope_id_fll_aga_parent")).setPadding(0, 0, 0, ResUtil.dpToPx(20f));
        }
        final String before_start = "%before_start%";
        AlignTextView tv_title = findViewById(ResUtil.getIdResId("thee_ope_id_atv_title"));
        // Before the first tick, the placeholder shows the full elapsed value; for example, 3661
        // with "%hour%:%min%:%sec%" shows "1:1:1".
        String displayTitle = !TextUtils.isEmpty(this.title) && this.title.contains(before_start) ? this.title.replaceAll(before_start,formatTime(elapsed, timeTemplate)) : this.title;
        tv_title.applyText(displayTitle, ResUtil.getColorResId("thee_ope_color_666666"), 4f, 15);
        // A countdown task is added only when there is time left and the placeholder is present;
        // otherwise the text stays static.
        if (elapsed > 0 && !TextUtils.isEmpty(this.title) && this.title.contains(before_start)) {
            startCountdown(null, tv_title, elapsed, this.title, before_start);
        }

        AlignTextView tv_content = findViewById(ResUtil.getIdResId("thee_ope_id_atv_content"));
        String displayContent = !TextUtils.isEmpty(this.content) && this.content.contains(before_start) ? this.content.replaceAll(before_start,formatTime(elapsed, timeTemplate)) : this.content;
        tv_content.applyText(displayContent, ResUtil.getColorResId("thee_ope_color_888888"), 3f, 12);
        if (elapsed > 0 && !TextUtils.isEmpty(this.content) && this.content.contains(before_start)) {
            startCountdown(null, tv_content, elapsed, content, before_start);
        }

        // Both labels report their link clicks to onResult, which opens the returned address.
        tv_title.setOnALabelClick(this);
        tv_content.setOnALabelClick(this);

        //elapsed与threshold都大于0时，显示剩余时间
        if (elapsed > 0 && threshold > 0) {
            TextView tv_remaining_title = findViewById(ResUtil.getIdResId("thee_ope_id_tv_remaining_title"));
            TextView tv_remaining_time = findViewById(ResUtil.getIdResId("thee_ope_id_tv_remaining_time"));
            // If elapsed is already at or above threshold, the row starts with expiredHint and the
            // tick handler later switches it to pendingHint.
            boolean expired = elapsed >= threshold;
            String displayRemainTitle = expired ? expiredHint : pendingHint;
            tv_remaining_title.setVisibility(TextUtils.isEmpty(displayRemainTitle) ? View.GONE : View.VISIBLE);
            tv_remaining_title.setText(Html.fromHtml(displayRemainTitle));
            boolean remainingFlag = !TextUtils.isEmpty(remainingText);
            tv_remaining_time.setVisibility(remainingFlag ? View.VISIBLE : View.GONE);
            if (remainingFlag) {
                String displayRemains = this.remainingText.contains(before_start) ? this.remainingText.replaceAll(before_start, formatTime(elapsed, timeTemplate)) : this.remainingText;
                tv_remaining_time.setText(Html.fromHtml(displayRemains));
                // This task is added whenever remainingText is non-empty, even without a
                // placeholder, so it can still reach threshold and call confirm.
                startCountdown(expired ? tv_remaining_title : null, tv_remaining_time, elapsed, this.remainingText, before_start);
            }
            // The whole row is hidden when neither of its child views ended up visible.
            boolean remainingIsShow = tv_remaining_title.getVisibility() == View.VISIBLE || tv_remaining_time.getVisibility() == View.VISIBLE;
            findViewById(ResUtil.getIdResId("thee_ope_id_ll_remaining")).setVisibility(remainingIsShow ? View.VISIBLE : View.GONE);
        }

        TextView detailView = findViewById(ResUtil.getIdResId("thee_ope_id_tv_detail"));
        // The detail row stays in its layout default state when there is no link name.
        if (!TextUtils.isEmpty(detail)) {
            detailView.setText(detail);
            View detailLayout = findViewById(ResUtil.getIdResId("thee_ope_id_ll_detail"));
            detailLayout.setVisibility(View.VISIBLE);
            detailLayout.setOnClickListener(detailClickListener);
        }
        setDimAmount(dimAmount);
    }


    @Override
    public void bindActions() {
        // Button links are rewritten after super.bindActions, presumably once the base class has
        // set the button texts.
        super.bindActions();
        if (!TextUtils.isEmpty(negativeText)) {
            TextView tv_left_button = findViewById(ResUtil.getIdResId("thee_id_tv_negative"));
            applyLinks(tv_left_button);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            TextView tv_right_button = findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
            applyLinks(tv_right_button);
        }
    }

    /**
     * Does nothing unless both the timer and the task exist, so calling it again after a cancel is
     * harmless.
     */
    public final void cancelTimer(){
        if(timer!=null && timerTask!=null){
            timer.stopTicking();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }



    @Override
    public void dismiss() {
        // Uses a Handler on the calling thread's Looper, so dismiss must run on a thread that has
        // one. Any error from the base dismiss is ignored after the 800 ms delay.
        new Handler().postDelayed(()->{
            cancelTimer();
            try {
                super.dismiss();
            } catch (Throwable e) {
            }
        },800);
    }


    @Override
    public void onResult(AlResult<String> r) {
        // Opens the link carried in the result data in the owner activity.
        LinkOpener.open(getOwnerActivity(), r.data());
    }

    /*
    * make url spans clickable without underline
    * */
    public final void applyLinks(TextView tv) {
        CharSequence text = tv.getText();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        URLSpan[] urls = ssb.getSpans(0, text.length(), URLSpan.class);
        // Text without URL spans is left exactly as it was, with its click listener intact.
        if (urls.length > 0) {
            for (URLSpan span : urls) {
                replaceLink(ssb, span);
            }
            tv.setText(ssb);
            tv.setHighlightColor(ResUtil.getColorById(android.R.color.transparent));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // Clearing the click listener means a tap on such a button acts only through the link
            // span.
            tv.setOnClickListener(null);
        }
    }



    /**
     * The new span covers the whole text from 0 to its length, not just the original URL range,
     * and it keeps the original span flags.
     */
    public final void replaceLink(SpannableStringBuilder ssb, URLSpan span) {
        int flags = ssb.getSpanFlags(span);
        ClickableSpan sp = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LinkOpener.open(getOwnerActivity(),span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // The clickable span is attached before the URLSpan is removed, so the text is never left
        // without a link.
        ssb.setSpan(sp, 0, ssb.length(), flags);
        ssb.removeSpan(span);
    }

    /**
     * Splits seconds into days, hours, minutes and seconds; for example, 90061 gives 1 day, 1
     * hour, 1 minute and 1 second.
     */
    public final String formatTime(long second, String template) {
        long elapsedDay = 0;
        long elapsedHour = 0;
        long elapsedMinute = 0;
        long elapsedSecond = 0;
        String formatString = "";
        // Hours and minutes are taken from the remainder within the day and the hour, so each unit
        // only counts what the larger units leave over.
        elapsedDay = second / (long) 86400;
        elapsedHour = (second % (long) 86400) / (long) 3600;
        elapsedMinute = (second % (long) 3600) / (long) 60;
        elapsedSecond = second % (long) 60;
        if (TextUtils.isEmpty(template)) {
            return formatString;
        }
        // A template without any token is returned unchanged, and an empty or null template yields
        // "".
        if (!template.contains("%day%") && !template.contains("%hour%") && !template.contains("%min%") && !template.contains("%sec%")) {
            return template;
        }

        // Tokens are replaced in the order day, hour, minute, second, and each later step builds
        // on the string produced so far.
        if (template.contains("%day%")) {
            formatString = template.replace("%day%", String.valueOf(elapsedDay));
        }

        if (template.contains("%hour%")) {
            if (formatString.isEmpty()) {
                formatString = template.replace("%hour%", String.valueOf(elapsedHour));
            } else {
                formatString = formatString.replace("%hour%", String.valueOf(elapsedHour));
            }
        }

        if (template.contains("%min%")) {
            if (formatString.isEmpty()) {
                formatString = template.replace("%min%", String.valueOf(elapsedMinute));
            } else {
                formatString = formatString.replace("%min%", String.valueOf(elapsedMinute));
            }
        }

        if (template.contains("%sec%")) {
            if (formatString.isEmpty()) {
                formatString = template.replace("%sec%", String.valueOf(elapsedSecond));
            } else {
                formatString = formatString.replace("%sec%", String.valueOf(elapsedSecond));
            }
        }

        return formatString;
    }

    /**
     * title is non-null only for the remaining-time row when the countdown began in the expired
     * state; key is the placeholder that gets replaced in str.
     */
    public final void startCountdown(TextView title,View target,long init_time,String str,String key){
        if (timer == null) {
            // Calls made while a timer exists reuse it, so title, content and remaining-time tasks
            // all tick on one timer.
            timer = new TimeMachine(1);
        }
        timerTask = new TimeMachine.AbsoluteConditionTask(init_time) {
            @Override
            public void onTick(boolean state, long first, long lived, long last) {
                Logger.logErrorFormat("AbsoluteConditionTask {0} : Do task when threshold {1} sec reached, now sleepSec: {2} sec", this.hashCode(), threshold, lived);
                // When lived reaches threshold, the timer stops and confirm runs, but this tick
                // still updates the text below with the remaining time clamped to 0.
                if (lived >= threshold) {
                    cancelTimer();
                    confirm();
                }
                // Remaining time counts down from threshold; for example, threshold 60 with lived
                // 15 gives 45, and negative values are shown as 0.
                long elapsedSecond = threshold - lived;
                if (target instanceof AlignTextView) {
                    AlignTextView view = (AlignTextView) target;
                    if (str.contains(key)) {
                        // The view id picks the same color, spacing and size that bindContent
                        // used, so the restyled text matches the first render.
                        boolean isContent = target.getId() == ResUtil.getIdResId("thee_ope_id_atv_content");
                        view.setTextWithStyle(str.replaceAll(key, formatTime(elapsedSecond < 0 ? 0 : elapsedSecond, timeTemplate)), ResUtil.getColorResId(isContent ? "thee_ope_color_888888" : "thee_ope_color_666666"), isContent ? 3f : 4f, isContent ? 12 : 15);
                    }
                } else if(target instanceof TextView){
                    TextView view = (TextView) target;
                    if(title!=null){
                        // With threshold 60, the tick where 59 seconds remain swaps the expired
                        // hint for pendingHint.
                        if (elapsedSecond == AgaDialog.this.threshold - 1) {
                            title.setText(Html.fromHtml(pendingHint));
                        }
                        if (elapsedSecond < AgaDialog.this.threshold) {
                            String remainTime = formatTime(elapsedSecond < 0 ? 0 : elapsedSecond, pendingTemplate);
                            view.setText(Html.fromHtml(remainTime));
                        }
                    }else if(str.contains(key)){
                        view.setText(Html.fromHtml(str.replaceAll(key, formatTime(elapsedSecond < 0 ? 0 : elapsedSecond, timeTemplate))));
                    }
                }
            }
        };
        // Each call adds a listener and starts the shared timer again.
        timer.addTickListener(timerTask);
        timer.start();
    }


    /**
     * Sets how much the window behind the dialog is dimmed, where 0 means no dimming and 1 means
     * fully dark.
     */
    public final void setDimAmount(float f){
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = f;
        window.setAttributes(layoutParams);
    }

    /**
     * Each countdown task of the shared timer reaches its end on the same tick, so only the first
     * call goes on.
     */
    public final void confirm() {
        if (confirmed) {
            return;
        }
        // The flag is set before the asynchronous load, so ticks that arrive while it is running
        // return at once.
        confirmed = true;
        AppComponents.getInstance().getVerifyInfo().loadAd(true, false, r -> {
            // On an auth failure, only a toast is shown and the dialog stays open, and confirmed
            // stays true, so later ticks do not retry.
            if (ResultCodes.isAuthFailure(r)) {
                ActivityHelper.showToast(r.message());
            } else {
                // The account state is cleared only for success or pending results; any other
                // non-auth-failure result still closes the dialog.
                if(ResultCodes.isSuccessOrPending(r)){
                    ResultCodes.clearAccountState();
                }
                // The dialog is dismissed before release is called; the actual close happens 800
                // ms later.
                dismiss();
                AppComponents.getInstance().getVerifyInfo().release();
            }
        });
    }


}
