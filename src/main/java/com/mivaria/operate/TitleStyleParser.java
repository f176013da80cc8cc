/*
 * Reads the title text size and color from an XML resource. parseXml walks every parser event, and
 * for each start tag whose id attribute matches the ct_account_webview_title id it calls the
 * inherited parse, which feeds attributes to applyAttribute.
 */
package com.mivaria.operate;

import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TitleStyleParser extends AttributeParser {
    public int titleTextSize;
    public int titleTextColor;

    /**
     * Parse errors are only printed, leaving the fields at their current values, which are 0 on a
     * new instance.
     */
    public void loadStyle(int xmlId) {
        try {
            parseXml(xmlId);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void parseXml(int xmlId) throws XmlPullParserException, IOException {
        int id;
        final XmlResourceParser xml = ResUtil.getResources().getXml(xmlId);
        try {
            while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                // Tags with a zero id are skipped.
                if (xml.getEventType() == XmlPullParser.START_TAG && (id = XmlAttributeDispatcher.readIdAttribute(xml)) != 0 && accepts(id)) {
                    parse(xml);
                }
                xml.next();
            }
        } finally {
            // Closing in finally releases the parser even when parsing throws.
            xml.close();
        }
    }

    @Override
    public boolean accepts(int attrId) {
        return ResUtil.getIdResId("ct_account_webview_title") == attrId;
    }

    @Override
    public void applyAttribute(String name, String value, int xmlId) {
        if ("textSize".equals(name)) {
            // Later matching tags overwrite earlier values, and other attribute names are ignored.
            this.titleTextSize = parseTextSize(value, 16);
        } else if ("textColor".equals(name)) {
            this.titleTextColor = parseColor(value, -13421773);
        }

    }

    @Override
    @NonNull
    public String toString() {
        return "CmPrivacyActivity{titleTvSize=" + this.titleTextSize + ", titleTvColor=" + this.titleTextColor + '}';
    }
}
