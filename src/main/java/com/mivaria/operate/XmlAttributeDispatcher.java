/*
 * Walks a compiled XML resource one event at a time and hands each start tag carrying a nonzero id
 * resource to every AttributeParser that accepts that id. parseResource wraps walkXml and prints
 * parse or I/O errors instead of throwing them.
 */
package com.mivaria.operate;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributeDispatcher {

    /**
     * Introspects an xml tag for an id.
     *
     * @param parser The parser for the current xml tag.
     * @return The value of the id or 0 if no id is present.
     */
    public static int readIdAttribute(XmlResourceParser parser) {
        int id = 0;
        int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; i++) {
            String name = parser.getAttributeName(i);
            // The attribute name is compared without its namespace, and only the first match is
            // read; a value that is not a resource reference yields the default 0, so the tag is
            // skipped.
            if (name.equals("id")) {
                id = parser.getAttributeResourceValue(i, 0);
                break;
            }
        }
        return id;
    }

    public void parseResource(int id, AttributeParser... parsers) {
        try {
            walkXml(id, parsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void walkXml(int id, AttributeParser... parsers) throws XmlPullParserException, IOException {
        final Resources resources = ResUtil.getResources();
        XmlResourceParser parser = resources.getXml(id);
        try {
            // The event type is checked before next(), so the first START_DOCUMENT event is passed
            // over and each tag is seen once.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    int tagId = readIdAttribute(parser);
                    if (tagId != 0) {
                        // Several parsers may accept the same id, and each gets the same parser
                        // object in argument order; if one advances it, later parsers and the walk
                        // continue from the new position.
                        for (AttributeParser attributeParser : parsers) {
                            if (attributeParser.accepts(tagId)) {
                                attributeParser.parse(parser);
                            }
                        }
                    }
                }
                parser.next();
            }
        } finally {
            // Closed in finally so the resource parser is released even when an AttributeParser
            // throws.
            parser.close();
        }
    }
}
