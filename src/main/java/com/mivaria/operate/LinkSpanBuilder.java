/*
 * Turns a privacy notice into styled text in which each named part is colored and, for links,
 * clickable without an underline. build formats the notice text with the span texts as arguments,
 * then finds each span text in the result and places a color span and, for links, a click span
 * from createSpan. Subclasses supply the Activity for a clicked view and the action for a link
 * click, and clicks are ignored when that Activity is not alive.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

public abstract class LinkSpanBuilder {

    /**
     * 构建一段带可点击超链接的文字，用 SpannableStringBuilder 呈现，并处理点击事件跳转
     */
    public SpannableStringBuilder build(OneKeyAuthPageConfig config) {
        PrivacyText privacyText = config.buildPrivacyText();

        String text = buildText(privacyText);

        SpannableStringBuilder span = new SpannableStringBuilder(text);
        // Any failure, such as a span text missing from the formatted string so that indexOf gives
        // -1, stops styling the remaining spans, but the text is still returned.
        try {
            for (PrivacyText.PrivacySpan privacySpan : privacyText.getSpans()) {
                String linkText = privacySpan.getText();
                // indexOf finds the first match, so two spans with the same text are both styled
                // at that first spot.
                int startIndex = text.indexOf(linkText);

                // A zero value skips the color span.
                if (privacySpan.getColorRes() != 0) {
                    // EXCLUSIVE_INCLUSIVE extends the span over text later inserted at its end.
                    span.setSpan(new ForegroundColorSpan(privacySpan.getColorRes()), startIndex, startIndex + linkText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (privacySpan instanceof PrivacyText.PrivacyLink) {
                    span.setSpan(createSpan((PrivacyText.PrivacyLink) privacySpan), startIndex, startIndex + linkText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return span;
    }

    public abstract Activity getActivity(View widget);

    public abstract void handleLinkClick(Activity activity, PrivacyText.PrivacyLink link);

    public final NoUnderlineClickableSpan createSpan(final PrivacyText.PrivacyLink link) {
        return new NoUnderlineClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                final Activity activity = getActivity(widget);

                // Clicks on a view whose Activity is gone are ignored; errors from the handler are
                // printed, not thrown.
                if (AppChecks.isActivityAlive(activity)) {
                    try {
                        handleLinkClick(activity, link);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public final String buildText(PrivacyText privacyText) {
        // Span texts become format arguments in span order: "Agree to %1$s and %2$s" with Terms
        // and Privacy gives "Agree to Terms and Privacy".
        String[] args = new String[privacyText.getSpans().length];
        for (int i = 0; i < privacyText.getSpans().length; i++) {
            args[i] = privacyText.getSpans()[i].getText();
        }

        // Literal text takes precedence over the resource id when both are set.
        return privacyText.getText() != null ?
                String.format(privacyText.getText(), args) :
                ResUtil.formatStringById(privacyText.getTextResId(), args);
    }

    public static abstract class NoUnderlineClickableSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // super isn't called, so ClickableSpan's link color and underline are not applied, and
            // the color comes only from the ForegroundColorSpan set in build.
            ds.setUnderlineText(false);
        }

    }

}
