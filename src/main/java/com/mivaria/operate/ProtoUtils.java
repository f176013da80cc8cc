/*
 * Helpers around PBThee.Message and ImEvent: clearing named fields on a copy of a message,
 * clearing events whose ids are in a set, and gzip-compressing a byte array.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class ProtoUtils {


    /**
     * The named fields are cleared, not kept: {"id", "body"} returns a copy without id and body.
     * Unknown names are ignored, and a null or empty set returns the same message object.
     */
    public static PBThee.Message filterFields(PBThee.Message message, Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return message;
        }
        PBThee.Message.Builder builder = message.toBuilder();
        if (containsField(fields, "id")) {
            builder.clearId();
        }
        if (containsField(fields, "time")) {
            builder.clearTime();
        }
        if (containsField(fields, "from")) {
            builder.clearFrom();
        }
        if (containsField(fields, "to")) {
            builder.clearTo();
        }
        if (containsField(fields, "type")) {
            builder.clearType();
        }
        if (containsField(fields, "body")) {
            builder.clearBody();
        }
        return builder.build();
    }

    /**
     * A linear scan that matches fields.contains(s) for a non-null s; a null s throws once the set
     * is non-empty.
     */
    public static boolean containsField(Set<String> fields, String s) {
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        for (String field : fields) {
            if (s.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments must be non-null. Events whose getEvent() is null are skipped even when their
     * id is in cids.
     */
    public static void clearMatchingIds(List<? extends ImEvent> events, HashSet<Long> cids) {
        for (ImEvent imEvent : events) {
            if (imEvent.getEvent() != null && cids.contains(imEvent.getId())) {
                imEvent.clear();
            }
        }
    }

    public static byte[] gzipCompress(byte[] data) {
        byte[] bytes = new byte[0];
        GZIPOutputStream gzip = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(os);
            gzip.write(data);
            // finish writes the gzip trailer, so it must run before toByteArray or the output
            // would be cut short.
            gzip.finish();
            bytes = os.toByteArray();
        } catch (Exception ignored) {
        } finally {
            MiscUtils.closeQuietly(gzip);
        }
        // An empty result marks a failure, since a successful output always holds at least the
        // gzip header.
        return bytes;
    }
}
