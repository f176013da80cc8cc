/*
 * Collects display settings for the privacy-text view. Layout attributes arrive through
 * applyAttribute, then applyPrivacyData turns a PrivacyText into the final formatted string, two
 * link colors and an ordered list of link spans. The color getters fall back to the tag color
 * while a link color still holds DEFAULT_RES_COLOR. The name and URL getters index the same
 * privacyPairs list, so they return empty strings until applyPrivacyData has added links.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CmPrivacyAttr extends AttributeParser {

    public String text;
    public int textSize;
    public int textColor;
    /**
     * Starts at the unset marker so that getOpColor can tell whether any operator span supplied a
     * color; apColor works the same way.
     */
    public int opColor = DEFAULT_RES_COLOR;
    public int tagColor;
    public int apColor = DEFAULT_RES_COLOR;
    // android.R.color.transparent, marks a color that was not set
    public final static int DEFAULT_RES_COLOR = 0x0106000D;
    public final List<PrivacyText.PrivacyLink> privacyPairs = new ArrayList<>();

    /**
     * Matches only the view whose id resolves from the resource name ct_auth_privacy_text.
     */
    @Override
    public boolean accepts(int textViewId) {
        return ResUtil.getIdResId("ct_auth_privacy_text") == textViewId;
    }

    /**
     * Attribute names other than textColor, textSize and tag are ignored, and their fields stay as
     * they were.
     */
    @Override
    public void applyAttribute(String name, String value, int dimension) {
        if ("textColor".equals(name)) {
            this.textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(name)) {
            this.textSize = parseDimension(value, 12);
        } else if ("tag".equals(name)) {
            this.tagColor = parseColor(value, 0xFF0090FF);
        }
    }

    /**
     * Builds one format argument per span, in span order. Example: format text "Agree %s and %s"
     * with spans [operator link, link "Terms"] gives "Agree $$运营商条款$$ and Terms". opColor comes
     * from the first span and apColor from the second, and privacyPairs holds only the second.
     */
    public void applyPrivacyData(PrivacyText privacyText) {
        String[] args = new String[privacyText.getSpans().length];

        PrivacyText.PrivacySpan[] privacySpans = privacyText.getSpans();

        for (int i = 0; i < privacySpans.length; i++) {
            final PrivacyText.PrivacySpan privacySpan = privacySpans[i];
            // The operator check comes first, so operator spans never reach privacyPairs, and the
            // getters' indexes count only the other links.
            boolean isSpecial = privacySpan instanceof PrivacyText.OperatorPrivacyLink;
            if (isSpecial) {
                args[i] = "$$" + "运营商条款" + "$$";
            } else {
                args[i] = privacySpan.getText();
            }

            // When several spans of one kind are present, the last one's color wins. Spans of
            // neither kind add text only.
            if (isSpecial) {
                opColor = privacySpan.getColorRes();
            } else if (privacySpan instanceof PrivacyText.PrivacyLink) {
                apColor = privacySpan.getColorRes();
                privacyPairs.add((PrivacyText.PrivacyLink) privacySpan);
            }
        }

        // A literal format string takes precedence over the string resource id.
        if (privacyText.getText() != null) {
            text = String.format(privacyText.getText(), args);
        } else {
            text = ResUtil.formatStringById(privacyText.getTextResId(), args);
        }
    }

    /**
     * Uses the tag color when no operator span set a color.
     */
    public int getOpColor() {
        return opColor != DEFAULT_RES_COLOR ? opColor : tagColor;
    }

    public int getApColor() {
        return apColor != DEFAULT_RES_COLOR ? apColor : tagColor;
    }

    /**
     * Any index outside privacyPairs, negatives included, yields an empty string instead of
     * throwing. getPrivacyUrl follows the same rule.
     */
    public String getPrivacyName(int index) {
        return index > -1 && index < privacyPairs.size()
                ? privacyPairs.get(index).getText()
                : "";
    }

    public String getPrivacyUrl(int index) {
        return index > -1 && index < privacyPairs.size()
                ? privacyPairs.get(index).getUrl()
                : "";
    }

    @Override
    public @NonNull String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }
}
