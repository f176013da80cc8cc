/*
 * Reads a drawable selector XML resource and records the resource names of the drawables for the
 * unchecked and checked states. Where none can be read, it falls back to default names given by
 * the caller. loadStateDrawables drives the pull-parser event loop and calls the two helpers on
 * each start tag.
 */
package com.mivaria.operate;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class StateDrawableParser {

    public String checkedDrawable;
    public String uncheckedDrawable;

    public void loadStateDrawables(int resId, String uncheckedDrawable, String checkedDrawable) {

        XmlResourceParser parser = null;
        try {
            parser = ResUtil.getResources().getXml(resId);
            // Each start tag whose state_checked is "false" or "true" overwrites the matching
            // field, so the last such tag wins, and tags without that attribute change nothing. If
            // no tag matches, a field keeps its previous value; both defaults are copied in only
            // when parsing throws.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String stateCheckedValue = getStateCheckedValue(parser);
                    if ("false".equals(stateCheckedValue)) {
                        this.uncheckedDrawable = getDrawableOrDefault(parser, uncheckedDrawable);
                    } else if ("true".equals(stateCheckedValue)) {
                        this.checkedDrawable = getDrawableOrDefault(parser, checkedDrawable);
                    }
                }
                parser.next();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            this.uncheckedDrawable = uncheckedDrawable;
            this.checkedDrawable = checkedDrawable;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Returns "" when the tag has no state_checked attribute, which matches neither branch in
     * loadStateDrawables.
     */
    public final String getStateCheckedValue(XmlResourceParser parser) {
        int count = parser.getAttributeCount();
        String value = "";
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            if ("state_checked".equals(name)) {
                value = parser.getAttributeValue(i);
                break;
            }
        }
        return value;
    }

    public final String getDrawableOrDefault(XmlResourceParser parser, String defaultName) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            if ("drawable".equals(name)) {
                // A value that is not a resource gives resId 0, which goes to AttributeParser
                // together with the default name.
                int resId = parser.getAttributeResourceValue(i, 0);
                defaultName = AttributeParser.getResourceNameOrDefault(resId, defaultName);
                break;
            }
        }
        return defaultName;
    }
}
