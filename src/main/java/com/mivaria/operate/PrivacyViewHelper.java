/*
 * Static view helpers for an authorisation screen. buildClauseSpannable makes parts of a terms
 * text clickable. createTitleBar builds a top bar either around a supplied view or with a title
 * and a back button. dpToPx and the screen-size getters convert and measure pixels. Colors and
 * sizes come from ConfigProvider's UiConfig, read each time they are needed, and fixed colors are
 * used when that read throws. activityRefs is a shared static list with no initialiser, so it
 * stays null until some code assigns it.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PrivacyViewHelper {

    /**
     * Places one clickable span on the first occurrence of key and one span for each entry of
     * list, up to four, each over the matching text in arrayList. arrayList needs at least as many
     * entries as list; otherwise the lookup throws inside the try. The spannable is always
     * returned, carrying whatever spans were set before any exception.
     */
    public static SpannableString buildClauseSpannable(final Context context, String text, String key, final com.cmic.gen.sdk.view.d dialog, final ArrayList<com.cmic.gen.sdk.view.d> list, ArrayList<String> arrayList) {
        LogUtil.debug("getClauseSpannableString", text);
        SpannableString spannable = new SpannableString(text);
        ClickableSpan onRegisterClick = null;
        ClickableSpan secondButton = null;
        ClickableSpan thirdButton = null;
        ClickableSpan fourButton = null;

        try {
            // A click shows the dialog argument only when it is non-null and not already showing,
            // so repeated taps don't call show again. Every span draws without an underline.
            ClickableSpan mainButton = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    // Reads the config on every redraw. If that read throws, a fixed color is used
                    // instead.
                    try {
                        ds.setColor(ConfigProvider.getInstance(context).getUiConfig().getClauseColor());
                    } catch (Exception e) {
                        ds.setColor(0xFF0BBE06);
                    }
                }

                @Override
                public void onClick(View view) {
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            };

            // Each clause span repeats the main span's drawing and click rules for one list entry,
            // from 0 up to 3.
            if (list.size() >= 1) {
                onRegisterClick = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        try {
                            ds.setColor(ConfigProvider.getInstance(context).getUiConfig().getClauseColor());
                        } catch (Exception e) {
                            ds.setColor(0xFF0BBE06);
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        if (list.get(0) != null && !list.get(0).isShowing()) {
                            list.get(0).show();
                        }
                    }
                };
            }
            if (list.size() >= 2) {
                secondButton = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        try {
                            ds.setColor(ConfigProvider.getInstance(context).getUiConfig().getClauseColor());
                        } catch (Exception e) {
                            ds.setColor(0xFF0BBE06);
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        if (list.get(1) != null && !list.get(1).isShowing()) {
                            list.get(1).show();
                        }
                    }
                };
            }

            if (list.size() >= 3) {
                thirdButton = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        try {
                            ds.setColor(ConfigProvider.getInstance(context).getUiConfig().getClauseColor());
                        } catch (Exception e) {
                            ds.setColor(0xFF0BBE06);
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        if (list.get(2) != null && !list.get(2).isShowing()) {
                            list.get(2).show();
                        }
                    }
                };
            }

            // Only a list of exactly four entries gets a fourth span and the fourth placement
            // below.
            if (list.size() == 4) {
                fourButton = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        try {
                            ds.setColor(ConfigProvider.getInstance(context).getUiConfig().getClauseColor());
                        } catch (Exception e) {
                            ds.setColor(0xFF0BBE06);
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        if (list.get(3) != null && !list.get(3).isShowing()) {
                            list.get(3).show();
                        }
                    }
                };
            }

            ConfigProvider.getInstance(context).getUiConfig();

            // If key is absent, indexOf returns -1 and setSpan throws. The exception is caught,
            // and the text is returned with no spans at all.
            int index = text.indexOf(key);

            int end = index + key.length();
            // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at a span's end join the span, but not
            // text inserted at its start.
            spannable.setSpan(mainButton, index, end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // The first clause is searched from the start of text, and each later one from the end
            // of the previous clause, so repeated words map to successive occurrences. Example:
            // for text "agree X and Y and X" with arrayList ["X", "X"], the first X is at 6 (end
            // 7), and the second search starts at 7 and finds 18.
            if (list.size() >= 1) {
                index = text.indexOf(arrayList.get(0));
                end = index + arrayList.get(0).length();
                spannable.setSpan(onRegisterClick, index, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            if (list.size() >= 2) {
                // index still holds the first clause's start here, so current is that clause's
                // end.
                int current = index + arrayList.get(0).length();
                index = text.indexOf(arrayList.get(1), current);
                end = index + arrayList.get(1).length();
                spannable.setSpan(secondButton,
                        index, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            // later searches start from the second clause's position
            if (list.size() >= 3) {
                int current = index + arrayList.get(1).length();
                int thirdIndex = text.indexOf(arrayList.get(2), current);
                end = thirdIndex + arrayList.get(2).length();
                spannable.setSpan(thirdButton,
                        thirdIndex, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // Keeps index on the third clause so that the fourth search starts after its end.
                index = thirdIndex;
            }
            if (list.size() == 4) {
                int current = index + arrayList.get(2).length();
                int fourthIndex = text.indexOf(arrayList.get(3), current);
                end = fourthIndex + arrayList.get(3).length();
                spannable.setSpan(fourButton,
                        fourthIndex, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannable;
    }

    /**
     * With a custom view, the bar wraps its content and holds only that view and the centred
     * title, with no back button and no background color. Without one, the bar is 49dp tall with a
     * transparent back button at the left, 12dp in, sized from UiConfig and wired to
     * returnBtnListener, and the nav color as its background.
     */
    public static RelativeLayout createTitleBar(Context context, View view, int layId, int returnBtnId, String titleText, View.OnClickListener returnBtnListener) {

        ConfigProvider provider = ConfigProvider.getInstance(context);
        UiConfig uiConfig = provider.getUiConfig();
        RelativeLayout bar = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view != null ? RelativeLayout.LayoutParams.WRAP_CONTENT : dpToPx(context, 49));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        bar.setLayoutParams(layoutParams);
        bar.setId(layId);

        TextView titleTextView = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setTextColor(uiConfig.getNavTextColor());
        // The size is given in sp, so it follows the user's font scale.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getNavTextSize());
        titleTextView.setText(titleText);

        if (view != null) {
            // The title is added after the view, so it is drawn over the view wherever the two
            // overlap.
            bar.addView(view);
            bar.addView(titleTextView);
        } else {
            bar.addView(titleTextView);
            ImageButton returnBtn = new ImageButton(context);
            RelativeLayout.LayoutParams returnParams = new RelativeLayout.LayoutParams(dpToPx(context, uiConfig.getReturnButtonWidth()), dpToPx(context, uiConfig.getReturnButtonHeight()));
            returnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            returnParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            returnParams.setMargins(dpToPx(context, 12), 0, 0, 0);
            returnBtn.setLayoutParams(returnParams);
            returnBtn.setId(returnBtnId);
            returnBtn.setOnClickListener(returnBtnListener);
            returnBtn.setBackgroundColor(Color.TRANSPARENT);
            bar.addView(returnBtn);

            try {
                // Falls back to a fixed color if the config lookup throws.
                bar.setBackgroundColor(ConfigProvider.getInstance(context).getUiConfig().getNavColor());
            } catch (Exception e) {
                bar.setBackgroundColor(0xFF0086D0);
            }

            returnBtn.setImageResource(ResourceIds.requireDrawable(context, "umcsdk_return_bg"));
        }
        return bar;
    }


    /**
     * Negative values, such as the LayoutParams constants MATCH_PARENT (-1) and WRAP_CONTENT (-2),
     * are returned unscaled. Other values are multiplied by the density and rounded: 49dp at
     * density 2.75 gives 134.75 + 0.5 = 135.25, which truncates to 135. Any failure, such as a
     * null context, returns the dp value unscaled.
     */
    public static int dpToPx(Context context, float dpValue) {
        if ((double) dpValue < 0) {
            return (int) dpValue;
        }
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        } catch (Exception e) {
            return (int) dpValue;
        }

    }

    /**
     * Without a WindowManager, the metrics keep their defaults and 0 is returned. getScreenHeight
     * behaves the same way.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int screenWidth;
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        screenWidth = displayMetrics.widthPixels;
        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        screenHeight = displayMetrics.heightPixels;
        return screenHeight;
    }

    public static ArrayList<WeakReference<Activity>> activityRefs;
}
