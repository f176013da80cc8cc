/*
 * Models each IM protocol message as a Msg subclass with public fields and its own wire code.
 * writeTo passes every field through the put helpers, which drop default values, and toByteArray
 * or toByteString runs writeTo into an in-memory stream. Reading goes the other way: parse pulls
 * tags from a CodedInputStream and hands each field number to the message's readField, skipping
 * any number it refuses. Nested messages travel as length-delimited bytes, serialized by
 * toByteArray on write and rebuilt by a nested parse into a fresh instance on read. Builders hold
 * one message instance m that their setters change and that build returns.
 */
package com.mivaria.operate.im.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The IM wire messages, written by hand on protobuf-lite's coded streams (there is no .proto). The
 * field numbers are this file's own and the IM stand-in uses the same classes. As in proto3, a
 * field at its default value is not written, and unknown fields are skipped when reading.
 */
public final class PBThee {

    /**
     * Lets the generic find and put(Num) helpers read an enum's wire number without knowing the
     * enum type; each enum here keeps that number in a final field set by its constructor.
     */
    public interface Num {
        int getNumber();
    }

    /**
     * Returns null for a number the enum does not have.
     */
    public static <E extends Num> E find(E[] values, int number) {
        // A linear scan over values(), so Network.forNumber(7) checks all seven constants before
        // returning null, and readField callers store that null straight into the field.
        for (E value : values) {
            if (value.getNumber() == number) {
                return value;
            }
        }
        return null;
    }

    /**
     * Base of every message: subclasses supply writeTo and readField, and the final methods here
     * serialize through writeTo so every message turns into bytes the same way.
     */
    public abstract static class Msg {
        public abstract void writeTo(CodedOutputStream out) throws IOException;

        /**
         * Reads the value of field number; returns false for a field this message does not know.
         */
        public abstract boolean readField(CodedInputStream in, int number) throws IOException;

        public final byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // CodedOutputStream writes through its own buffer, so the flush below is what
                // moves the encoded bytes into the ByteArrayOutputStream before they are copied
                // out.
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                writeTo(out);
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                // Turns the checked exception into an unchecked one so toByteArray needs no try
                // block at its call sites; the target is an in-memory stream, not a file or
                // socket.
                throw new IllegalStateException(e);
            }
        }

        public final ByteString toByteString() {
            // ByteString.copyFrom copies the array again, so each call serializes the message once
            // and then copies the bytes once more.
            return ByteString.copyFrom(toByteArray());
        }

        /**
         * Returns the same bytes as toByteString, serializing the message again on every call.
         */
        public final ByteString P0() {
            return toByteString();
        }
    }

    /**
     * Fills the given instance in place and returns it, so fields absent from data keep whatever
     * value msg already held, normally the defaults of a new instance. Repeated fields append, so
     * parsing twice into one instance would double its lists.
     */
    public static <T extends Msg> T parse(T msg, byte[] data) throws InvalidProtocolBufferException {
        try {
            CodedInputStream in = CodedInputStream.newInstance(data);
            // readTag returns 0 at end of input, which ends the loop. The field number is the tag
            // shifted right by three, so the tag byte 0x12 gives field 2 with wire type 2,
            // length-delimited.
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (!msg.readField(in, WireFormat.getTagFieldNumber(tag))) {
                    // An unknown field number is skipped using the wire type carried in the tag,
                    // so a sender may add fields without breaking this reader.
                    in.skipField(tag);
                }
            }
            return msg;
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage());
        }
    }

    /**
     * Null and empty strings are both left off the wire, so either one reads back as the empty
     * default the fields start with.
     */
    static void put(CodedOutputStream out, int number, String value) throws IOException {
        if (value != null && !value.isEmpty()) out.writeString(number, value);
    }

    /**
     * Zero is skipped as in proto3; a negative int32 still goes out as a ten-byte varint, because
     * writeInt32 sign-extends it.
     */
    static void put(CodedOutputStream out, int number, int value) throws IOException {
        if (value != 0) out.writeInt32(number, value);
    }

    static void put(CodedOutputStream out, int number, long value) throws IOException {
        if (value != 0) out.writeInt64(number, value);
    }

    /**
     * Negative zero compares equal to 0, so -0.0f is skipped as well and reads back as 0.0; NaN is
     * not equal to 0 and is written.
     */
    static void put(CodedOutputStream out, int number, float value) throws IOException {
        if (value != 0) out.writeFloat(number, value);
    }

    /**
     * Only true is written; false is the value a reader's field already holds.
     */
    static void put(CodedOutputStream out, int number, boolean value) throws IOException {
        if (value) out.writeBool(number, true);
    }

    /**
     * Same rule as for strings: null and ByteString.EMPTY both become absent and read back as
     * ByteString.EMPTY for fields that start with that value.
     */
    static void put(CodedOutputStream out, int number, ByteString value) throws IOException {
        if (value != null && !value.isEmpty()) out.writeBytes(number, value);
    }

    /**
     * An enum constant numbered 0 (SUCCESS, ON, NONE, DEBUG, MESSAGE_RECEIPT, ONLINE) is never
     * written. A field that starts null, such as Header.network, therefore reads back null when
     * NONE was set, while fields that start at their zero constant read back that constant.
     */
    static void put(CodedOutputStream out, int number, Num value) throws IOException {
        if (value != null && value.getNumber() != 0) out.writeEnum(number, value.getNumber());
    }

    /**
     * The nested message is serialized first and then written length-delimited. Only null is
     * skipped, so a present but empty message still costs a tag and a zero length, and the reader
     * builds a fresh non-null instance for it. Fields such as Envelope.payload start as new
     * instances and are therefore written every time.
     */
    static void put(CodedOutputStream out, int number, Msg value) throws IOException {
        if (value != null) out.writeByteArray(number, value.toByteArray());
    }

    /**
     * Every element goes out under the same field number, one after another, and readers rebuild
     * the list by appending on each occurrence. A null list would throw on iteration, which is why
     * list fields start as new ArrayLists.
     */
    static void putAll(CodedOutputStream out, int number, List<? extends Msg> values) throws IOException {
        for (Msg value : values) out.writeByteArray(number, value.toByteArray());
    }

    /**
     * Unlike put(String), elements are written even when empty, so an empty string inside a list
     * survives the round trip and keeps its position.
     */
    static void putStrings(CodedOutputStream out, int number, List<String> values) throws IOException {
        for (String value : values) out.writeString(number, value);
    }

    /**
     * Result code of Response and Ack. Readers map 0 to SUCCESS and any other number to FAILURE,
     * so an unknown code never becomes null.
     */
    public enum Code implements Num {
        SUCCESS(0), FAILURE(1);
        public final int number;

        Code(int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            return number;
        }
    }

    /**
     * Reply of the config, sync and report requests.
     */
    public static class Response extends Msg {
        /**
         * SUCCESS is number 0 and put skips it, so a successful reply carries no field 1 and
         * parsing leaves this default in place.
         */
        public Code code = Code.SUCCESS;
        public String message = "";
        public ByteString payload = ByteString.EMPTY;

        public static Response parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Response(), data);
        }

        public Code getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public ByteString getPayload() {
            return payload;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, code);
            put(out, 2, message);
            put(out, 3, payload);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                // A nonzero number such as 2 is folded into FAILURE instead of going through find,
                // so getCode never returns null after parsing.
                case 1: code = in.readEnum() == 0 ? Code.SUCCESS : Code.FAILURE; return true;
                case 2: message = in.readString(); return true;
                // The payload stays raw bytes here. The caller parses it into the reply-specific
                // message, which is why Envelope, BatchMessage and Tick offer a parseFrom that
                // takes a ByteString.
                case 3: payload = in.readBytes(); return true;
                default: return false;
            }
        }
    }

    /**
     * Adds no fields: the wire format is the same as Response, and parseFrom only gives the result
     * the static type SyncResponse.
     */
    public static final class SyncResponse extends Response {
        public static SyncResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new SyncResponse(), data);
        }
    }

    /**
     * Common request header. The setter names are the ones the callers use; the comment on each
     * field says what the callers put in it.
     */
    public static final class Header extends Msg {
        public String deviceId = "";      // app id
        public String userAgent = "";     // uid
        public String referer = "";       // token
        public String buildNumber = "";   // client id
        public String deviceModel = "";   // app version name
        public String osVersion = "";     // package name
        public String appVersion = "";
        public String locale = "";        // Android release
        public String timezone = "";      // sdk version
        public int protocolVersion;
        public long timestamp;            // seconds
        public Platform platform;
        public Network network;
        public String appId = "";         // brand
        public String processName = "";   // model
        public String hostName = "";      // session id

        /**
         * Has no constant numbered 0, and platform starts null, so a header built without
         * setPlatform has no field 12 at all.
         */
        public enum Platform implements Num {
            ANDROID(1);
            public final int number;

            Platform(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }
        }

        /**
         * Numbers as Device.NetworkType.code.
         */
        public enum Network implements Num {
            /**
             * forNumber(6) gives UNKNOWN, while 7 or any other missing number gives null. NONE is
             * 0 and never written, so a reader sees network null both for NONE and for an unset
             * field.
             */
            NONE(0), WIFI(1), MOBILE_2G(2), MOBILE_3G(3), MOBILE_4G(4), MOBILE_5G(5), UNKNOWN(6);
            public final int number;

            Network(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }

            public static Network forNumber(int number) {
                return find(values(), number);
            }
        }

        public static HeaderBuilder newBuilder() {
            return new HeaderBuilder();
        }

        public static Header parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Header(), data);
        }

        /**
         * Field numbers run 1 to 16 in declaration order. readField below uses the same numbers,
         * and changing one side alone would move values into other fields without any error.
         */
        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, deviceId);
            put(out, 2, userAgent);
            put(out, 3, referer);
            put(out, 4, buildNumber);
            put(out, 5, deviceModel);
            put(out, 6, osVersion);
            put(out, 7, appVersion);
            put(out, 8, locale);
            put(out, 9, timezone);
            put(out, 10, protocolVersion);
            put(out, 11, timestamp);
            put(out, 12, platform);
            put(out, 13, network);
            put(out, 14, appId);
            put(out, 15, processName);
            put(out, 16, hostName);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: deviceId = in.readString(); return true;
                case 2: userAgent = in.readString(); return true;
                case 3: referer = in.readString(); return true;
                case 4: buildNumber = in.readString(); return true;
                case 5: deviceModel = in.readString(); return true;
                case 6: osVersion = in.readString(); return true;
                case 7: appVersion = in.readString(); return true;
                case 8: locale = in.readString(); return true;
                case 9: timezone = in.readString(); return true;
                case 10: protocolVersion = in.readInt32(); return true;
                case 11: timestamp = in.readInt64(); return true;
                // find returns null for any number but 1, so an unknown platform leaves the field
                // null, and put drops it if the header is written again.
                case 12: platform = find(Platform.values(), in.readEnum()); return true;
                case 13: network = Network.forNumber(in.readEnum()); return true;
                case 14: appId = in.readString(); return true;
                case 15: processName = in.readString(); return true;
                case 16: hostName = in.readString(); return true;
                default: return false;
            }
        }

        /**
         * Setters write straight into the single Header m, so a setter called after build changes
         * the header already handed out.
         */
        public static final class HeaderBuilder {
            public final Header m = new Header();

            public HeaderBuilder setDeviceId(String v) { m.deviceId = v; return this; }
            public HeaderBuilder setUserAgent(String v) { m.userAgent = v; return this; }
            public HeaderBuilder setReferer(String v) { m.referer = v; return this; }
            public HeaderBuilder setBuildNumber(String v) { m.buildNumber = v; return this; }
            public HeaderBuilder setDeviceModel(String v) { m.deviceModel = v; return this; }
            public HeaderBuilder setOsVersion(String v) { m.osVersion = v; return this; }
            public HeaderBuilder setAppVersion(String v) { m.appVersion = v; return this; }
            public HeaderBuilder setLocale(String v) { m.locale = v; return this; }
            public HeaderBuilder setTimezone(String v) { m.timezone = v; return this; }
            public HeaderBuilder setProtocolVersion(int v) { m.protocolVersion = v; return this; }
            public HeaderBuilder setTimestamp(long v) { m.timestamp = v; return this; }
            public HeaderBuilder setPlatform(Platform v) { m.platform = v; return this; }
            public HeaderBuilder setNetwork(Network v) { m.network = v; return this; }
            public HeaderBuilder setAppId(String v) { m.appId = v; return this; }
            public HeaderBuilder setProcessName(String v) { m.processName = v; return this; }
            public HeaderBuilder setHostName(String v) { m.hostName = v; return this; }

            /**
             * Returns the same instance on every call; nothing is copied.
             */
            public Header build() {
                return m;
            }
        }
    }

    /**
     * Body of the config request.
     */
    public static final class HeaderMessage extends Msg {
        /**
         * Stays null until setHeader is called. put skips null, so a HeaderMessage without a
         * header serializes to zero bytes.
         */
        public Header header;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static HeaderMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new HeaderMessage(), data);
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, header);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            // Any other field number is refused so that parse skips it.
            if (number != 1) return false;
            // A second field 1 replaces the header instead of merging into it, because each
            // occurrence is parsed into a new Header.
            header = Header.parseFrom(in.readByteArray());
            return true;
        }

        public static final class Builder {
            public final HeaderMessage m = new HeaderMessage();

            public Builder setHeader(Header header) {
                m.header = header;
                return this;
            }

            public HeaderMessage build() {
                return m;
            }
        }
    }

    /**
     * Payload of the config reply.
     */
    public static final class Envelope extends Msg {
        /**
         * Starts as an empty instance so getPayload and getConfig never return null, even when the
         * reply omits field 1 or 2; in turn writeTo always emits both fields.
         */
        public Payload payload = new Payload();
        public Config config = new Config();
        public int counter;               // seconds the config stays valid
        public boolean sampleEnabled;     // sync offline messages

        /**
         * Takes a ByteString because it parses a Response payload; toByteArray copies the bytes
         * once before parsing.
         */
        public static Envelope parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new Envelope(), data.toByteArray());
        }

        public Payload getPayload() {
            return payload;
        }

        public Config getConfig() {
            return config;
        }

        public int getCounter() {
            return counter;
        }

        public boolean isSampleEnabled() {
            return sampleEnabled;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, payload);
            put(out, 2, config);
            put(out, 3, counter);
            put(out, 4, sampleEnabled);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                // A fresh Payload replaces the default one, so when field 1 arrives twice only the
                // last copy is kept.
                case 1: payload = parse(new Payload(), in.readByteArray()); return true;
                case 2: config = parse(new Config(), in.readByteArray()); return true;
                case 3: counter = in.readInt32(); return true;
                case 4: sampleEnabled = in.readBool(); return true;
                default: return false;
            }
        }
    }

    /**
     * Socket nodes ("host:port"), reconnect backoff and heartbeat.
     */
    public static final class Payload extends Msg {
        /**
         * Each node string is appended as it is read, so the list keeps the server's order; it is
         * empty when the reply lists no nodes.
         */
        public List<String> items = new ArrayList<>();
        public Detail detail = new Detail();
        public int heartbeat;             // heartbeat, seconds
        public int count;                 // heartbeat max
        public int limit;                 // heartbeat step

        public List<String> getItemsList() {
            return items;
        }

        public Detail getDetail() {
            return detail;
        }

        public int getHeartbeat() {
            return heartbeat;
        }

        public int getCount() {
            return count;
        }

        public int getLimit() {
            return limit;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            putStrings(out, 1, items);
            put(out, 2, detail);
            put(out, 3, heartbeat);
            put(out, 4, count);
            put(out, 5, limit);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: items.add(in.readString()); return true;
                case 2: detail = parse(new Detail(), in.readByteArray()); return true;
                case 3: heartbeat = in.readInt32(); return true;
                case 4: count = in.readInt32(); return true;
                case 5: limit = in.readInt32(); return true;
                default: return false;
            }
        }

        /**
         * Each of the four values reads back as 0 or 0.0 when the server leaves it out, since put
         * never writes zeros and the fields start at zero.
         */
        public static final class Detail extends Msg {
            public int maxDelay;
            public int baseDelay;
            public float factor;
            public float jitter;

            public int getMaxDelay() {
                return maxDelay;
            }

            public int getBaseDelay() {
                return baseDelay;
            }

            public float getFactor() {
                return factor;
            }

            public float getJitter() {
                return jitter;
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                put(out, 1, maxDelay);
                put(out, 2, baseDelay);
                put(out, 3, factor);
                put(out, 4, jitter);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                switch (number) {
                    case 1: maxDelay = in.readInt32(); return true;
                    case 2: baseDelay = in.readInt32(); return true;
                    case 3: factor = in.readFloat(); return true;
                    case 4: jitter = in.readFloat(); return true;
                    default: return false;
                }
            }
        }
    }

    /**
     * Report settings, config version and the service switch.
     */
    public static final class Config extends Msg {
        public Settings settings = new Settings();
        public long version;
        /**
         * ON is 0, so a reply that never mentions the switch leaves the service ON; only OFF ever
         * appears on the wire.
         */
        public ServiceStatus serviceStatus = ServiceStatus.ON;

        public enum ServiceStatus implements Num {
            ON(0), OFF(1);
            public final int number;

            ServiceStatus(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }
        }

        public Settings getSettings() {
            return settings;
        }

        public long getVersion() {
            return version;
        }

        public ServiceStatus getServiceStatus() {
            return serviceStatus;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, settings);
            put(out, 2, version);
            put(out, 3, serviceStatus);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: settings = parse(new Settings(), in.readByteArray()); return true;
                case 2: version = in.readInt64(); return true;
                // An unknown status number makes find return null, which is neither ON nor OFF.
                case 3: serviceStatus = find(ServiceStatus.values(), in.readEnum()); return true;
                default: return false;
            }
        }

        /**
         * schedule and details start as empty messages, so their getters never return null, and
         * writeTo always emits fields 1 and 2.
         */
        public static final class Settings extends Msg {
            public ConfigFlags schedule = new ConfigFlags();
            public Details details = new Details();
            public int kind;                  // report interval
            public int level;                 // report limit
            public int retries;               // local storage max
            public boolean enabled;           // compress reports
            public int limit;                 // compress min bytes

            public ConfigFlags getSchedule() {
                return schedule;
            }

            public Details getDetails() {
                return details;
            }

            public int getKind() {
                return kind;
            }

            public int getLevel() {
                return level;
            }

            public int getRetries() {
                return retries;
            }

            public boolean isEnabled() {
                return enabled;
            }

            public int getLimit() {
                return limit;
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                put(out, 1, schedule);
                put(out, 2, details);
                put(out, 3, kind);
                put(out, 4, level);
                put(out, 5, retries);
                put(out, 6, enabled);
                put(out, 7, limit);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                switch (number) {
                    case 1: schedule = parse(new ConfigFlags(), in.readByteArray()); return true;
                    case 2: details = parse(new Details(), in.readByteArray()); return true;
                    case 3: kind = in.readInt32(); return true;
                    case 4: level = in.readInt32(); return true;
                    case 5: retries = in.readInt32(); return true;
                    case 6: enabled = in.readBool(); return true;
                    case 7: limit = in.readInt32(); return true;
                    default: return false;
                }
            }

            /**
             * Receipt switch, fields excluded from receipts, offline report switch.
             */
            public static final class ConfigFlags extends Msg {
                public boolean compressed;
                /**
                 * Each occurrence of field 2 appends one name, so the list holds every name in the
                 * order the server sent them.
                 */
                public List<String> items = new ArrayList<>();
                public boolean encrypted;

                public boolean isCompressed() {
                    return compressed;
                }

                public List<String> getItemsList() {
                    return items;
                }

                public boolean isEncrypted() {
                    return encrypted;
                }

                @Override
                public void writeTo(CodedOutputStream out) throws IOException {
                    put(out, 1, compressed);
                    putStrings(out, 2, items);
                    put(out, 3, encrypted);
                }

                @Override
                public boolean readField(CodedInputStream in, int number) throws IOException {
                    switch (number) {
                        case 1: compressed = in.readBool(); return true;
                        case 2: items.add(in.readString()); return true;
                        case 3: encrypted = in.readBool(); return true;
                        default: return false;
                    }
                }
            }

            /**
             * Runtime log switch and level.
             */
            public static final class Details extends Msg {
                public boolean enabled;
                /**
                 * DEBUG is 0, so it is never written and a missing field 2 means DEBUG, while an
                 * unknown number from the server sets null instead.
                 */
                public RuntimeLogEvent.Level level = RuntimeLogEvent.Level.DEBUG;

                public boolean isEnabled() {
                    return enabled;
                }

                public RuntimeLogEvent.Level getLevel() {
                    return level;
                }

                @Override
                public void writeTo(CodedOutputStream out) throws IOException {
                    put(out, 1, enabled);
                    put(out, 2, level);
                }

                @Override
                public boolean readField(CodedInputStream in, int number) throws IOException {
                    switch (number) {
                        case 1: enabled = in.readBool(); return true;
                        case 2: level = find(RuntimeLogEvent.Level.values(), in.readEnum()); return true;
                        default: return false;
                    }
                }
            }
        }
    }

    /**
     * Body of the sync request: the private cursor (body), the broadcast cursor (range) and one
     * item per group cursor. Absent cursors stay null.
     */
    public static final class Batch extends Msg {
        /**
         * These three start null and put skips null nested messages, so an absent cursor is simply
         * missing on the wire, and describe prints null for it.
         */
        public Header header;
        public Stats body;
        public Range range;
        public List<Item> items = new ArrayList<>();

        public static Builder newBuilder() {
            return new Builder();
        }

        public static Batch parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Batch(), data);
        }

        /**
         * Builds a log line from the three cursors. For example, body.dropped 120, no range and
         * two items give Batch{private=120, broadcast=null, groups=2}.
         */
        public String describe() {
            return "Batch{private=" + (body == null ? null : body.dropped)
                    + ", broadcast=" + (range == null ? null : range.end) + ", groups=" + items.size() + "}";
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, header);
            put(out, 2, body);
            put(out, 3, range);
            putAll(out, 4, items);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: header = Header.parseFrom(in.readByteArray()); return true;
                case 2: body = parse(new Stats(), in.readByteArray()); return true;
                case 3: range = parse(new Range(), in.readByteArray()); return true;
                case 4: items.add(parse(new Item(), in.readByteArray())); return true;
                default: return false;
            }
        }

        public static final class Builder {
            public final Batch m = new Batch();

            public Builder setHeader(Header header) {
                m.header = header;
                return this;
            }

            /**
             * Stores the builder's own Stats instance rather than copying or merging it, so a
             * later setDropped on that builder still changes this batch, and a second mergeBody
             * replaces the first body.
             */
            public Builder mergeBody(Stats.StatsBuilder body) {
                m.body = body.m;
                return this;
            }

            public Builder setRange(Range.Builder range) {
                m.range = range.m;
                return this;
            }

            /**
             * Each call appends one Item in call order; the stored Item is the builder's own
             * instance, shared in the same way as in mergeBody.
             */
            public Builder addItems(Item.ItemBuilder item) {
                m.items.add(item.m);
                return this;
            }

            /**
             * Returns the same Batch on every call, so reusing this builder for another request
             * would also change the Batch built earlier.
             */
            public Batch build() {
                return m;
            }
        }

        public static final class Stats extends Msg {
            public long dropped;

            public static StatsBuilder newBuilder() {
                return new StatsBuilder();
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                // A zero cursor leaves the Stats body empty, but the enclosing Batch still writes
                // field 2 with length 0, so a reader gets a non-null Stats holding 0 rather than a
                // null body.
                put(out, 1, dropped);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                if (number != 1) return false;
                dropped = in.readInt64();
                return true;
            }

            public static final class StatsBuilder {
                public final Stats m = new Stats();

                public StatsBuilder setDropped(long v) {
                    m.dropped = v;
                    return this;
                }
            }
        }

        public static final class Range extends Msg {
            public long end;

            public static Builder newBuilder() {
                return new Builder();
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                // Same as Stats: a zero end still yields a present Range with an empty body.
                put(out, 1, end);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                if (number != 1) return false;
                end = in.readInt64();
                return true;
            }

            public static final class Builder {
                public final Range m = new Range();

                public Builder setEnd(long v) {
                    m.end = v;
                    return this;
                }
            }
        }

        /**
         * One group's cursor; an empty id or a zero end is left off the wire like any other
         * default value.
         */
        public static final class Item extends Msg {
            public String id = "";
            public long end;

            public static ItemBuilder newBuilder() {
                return new ItemBuilder();
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                put(out, 1, id);
                put(out, 2, end);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                switch (number) {
                    case 1: id = in.readString(); return true;
                    case 2: end = in.readInt64(); return true;
                    default: return false;
                }
            }

            public static final class ItemBuilder {
                public final Item m = new Item();

                public ItemBuilder setId(String v) {
                    m.id = v;
                    return this;
                }

                public ItemBuilder setEnd(long v) {
                    m.end = v;
                    return this;
                }
            }
        }
    }

    /**
     * Payload of the sync reply: private messages (body), broadcast messages (range) and one group
     * per session, each with its "more to come" flag.
     */
    public static final class BatchMessage extends Msg {
        /**
         * body and range start as empty instances so their getters never return null when the
         * reply omits them; groups stays empty when no field 3 arrives.
         */
        public BatchHeader body = new BatchHeader();
        public BatchRange range = new BatchRange();
        public List<MessageGroup> groups = new ArrayList<>();

        /**
         * Parses a Response payload; the ByteString is copied into an array first.
         */
        public static BatchMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new BatchMessage(), data.toByteArray());
        }

        public BatchHeader getBody() {
            return body;
        }

        public BatchRange getRange() {
            return range;
        }

        public List<MessageGroup> getGroupsList() {
            return groups;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, body);
            put(out, 2, range);
            putAll(out, 3, groups);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: body = parse(new BatchHeader(), in.readByteArray()); return true;
                case 2: range = parse(new BatchRange(), in.readByteArray()); return true;
                case 3: groups.add(parse(new MessageGroup(), in.readByteArray())); return true;
                default: return false;
            }
        }

        public static final class BatchHeader extends Msg {
            public List<Message> messages = new ArrayList<>();
            public boolean flag;

            public List<Message> getMessagesList() {
                return messages;
            }

            /**
             * Returns false when the server leaves field 2 out, since false is never written.
             */
            public boolean getFlag() {
                return flag;
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                putAll(out, 1, messages);
                put(out, 2, flag);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                switch (number) {
                    // Each occurrence of field 1 adds one Message parsed from its own
                    // length-delimited bytes, keeping the server's order.
                    case 1: messages.add(Message.parseFrom(in.readByteArray())); return true;
                    case 2: flag = in.readBool(); return true;
                    default: return false;
                }
            }
        }

        public static final class BatchRange extends Msg {
            public List<Message> messages = new ArrayList<>();
            public boolean more;

            public List<Message> getMessagesList() {
                return messages;
            }

            /**
             * False when the server omits field 2, because false is never written.
             */
            public boolean hasMore() {
                return more;
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                putAll(out, 1, messages);
                put(out, 2, more);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                switch (number) {
                    case 1: messages.add(Message.parseFrom(in.readByteArray())); return true;
                    case 2: more = in.readBool(); return true;
                    default: return false;
                }
            }
        }

        public static final class MessageGroup extends Msg {
            public List<Message> messages = new ArrayList<>();

            public List<Message> getMessagesList() {
                return messages;
            }

            @Override
            public void writeTo(CodedOutputStream out) throws IOException {
                putAll(out, 1, messages);
            }

            @Override
            public boolean readField(CodedInputStream in, int number) throws IOException {
                if (number != 1) return false;
                // Every field 1 adds one message in wire order; other field numbers are skipped.
                messages.add(Message.parseFrom(in.readByteArray()));
                return true;
            }
        }
    }

    /**
     * One IM message. Scene 1 private, 2 group (keyed by session id), 3 broadcast.
     */
    public static final class Message extends Msg {
        public long id;
        /**
         * NONE is number 0, so it is the default and is not written; an unknown number from find
         * makes scene null instead of NONE.
         */
        public Scene scene = Scene.NONE;
        public String from = "";
        public String sessionId = "";
        public long timestamp;
        public ByteString content = ByteString.EMPTY;

        public enum Scene implements Num {
            NONE(0), PRIVATE(1), GROUP(2), BROADCAST(3);
            public final int number;

            Scene(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }
        }

        /**
         * Also used by every list of messages in this file, each element being parsed from its own
         * byte array.
         */
        public static Message parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Message(), data);
        }

        public long getId() {
            return id;
        }

        public Scene getScene() {
            return scene;
        }

        public String getFrom() {
            return from;
        }

        public String getSessionId() {
            return sessionId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public ByteString getContent() {
            return content;
        }

        /**
         * Copies all six fields into a new Message, so clearing fields on the builder leaves this
         * message unchanged; content is shared, and ByteString cannot be changed in place.
         */
        public Builder toBuilder() {
            Builder builder = new Builder();
            builder.m.id = id;
            builder.m.scene = scene;
            builder.m.from = from;
            builder.m.sessionId = sessionId;
            builder.m.timestamp = timestamp;
            builder.m.content = content;
            return builder;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, id);
            put(out, 2, scene);
            put(out, 3, from);
            put(out, 4, sessionId);
            put(out, 5, timestamp);
            put(out, 6, content);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: id = in.readInt64(); return true;
                case 2: scene = find(Scene.values(), in.readEnum()); return true;
                case 3: from = in.readString(); return true;
                case 4: sessionId = in.readString(); return true;
                case 5: timestamp = in.readInt64(); return true;
                case 6: content = in.readBytes(); return true;
                default: return false;
            }
        }

        /**
         * The clear names are the receipt's excluded field names: to is the session id, type the
         * scene and body the content.
         */
        public static final class Builder {
            public final Message m = new Message();

            /**
             * Each clear sets its field to the default that put skips, so a cleared field is
             * absent from the encoded message; for example clearBody followed by build drops field
             * 6 entirely.
             */
            public Builder clearId() { m.id = 0; return this; }
            public Builder clearTime() { m.timestamp = 0; return this; }
            public Builder clearFrom() { m.from = ""; return this; }
            public Builder clearTo() { m.sessionId = ""; return this; }
            public Builder clearType() { m.scene = Scene.NONE; return this; }
            public Builder clearBody() { m.content = ByteString.EMPTY; return this; }

            public Message build() {
                return m;
            }
        }
    }

    /**
     * Body of a pushed packet (opcode 48).
     */
    public static final class MessageBatch extends Msg {
        public List<Message> messages = new ArrayList<>();

        /**
         * Parses a pushed body into a fresh instance, so messages holds exactly the messages in
         * that body.
         */
        public static MessageBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new MessageBatch(), data);
        }

        public List<Message> getMessagesList() {
            return messages;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            putAll(out, 1, messages);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            // Any field other than 1 is refused and skipped by parse.
            if (number != 1) return false;
            messages.add(Message.parseFrom(in.readByteArray()));
            return true;
        }
    }

    /**
     * Body of the group sync packet (opcode 65): the session ids the user still belongs to.
     */
    public static final class StringList extends Msg {
        public List<String> strings = new ArrayList<>();

        public static StringList parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new StringList(), data);
        }

        public List<String> getStringsList() {
            return strings;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            putStrings(out, 1, strings);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            // Each field 1 appends one session id; an empty string inside the list is kept, since
            // putStrings writes empty values too.
            if (number != 1) return false;
            strings.add(in.readString());
            return true;
        }
    }

    /**
     * Auth reply (opcode 1): code, session id and the user's group session ids.
     */
    public static final class Ack extends Msg {
        public Code code = Code.SUCCESS;
        public String sessionId = "";
        public List<String> strings = new ArrayList<>();

        public static Ack parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Ack(), data);
        }

        public Code getCode() {
            return code;
        }

        public String getSessionId() {
            return sessionId;
        }

        public List<String> getStringsList() {
            return strings;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, code);
            put(out, 2, sessionId);
            putStrings(out, 3, strings);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                // Same mapping as Response: 0 is SUCCESS and any other number is FAILURE.
                case 1: code = in.readEnum() == 0 ? Code.SUCCESS : Code.FAILURE; return true;
                case 2: sessionId = in.readString(); return true;
                case 3: strings.add(in.readString()); return true;
                default: return false;
            }
        }
    }

    /**
     * Auth request (opcode 0): the header and the random id that keys the server's packet bodies.
     */
    public static final class Auth extends Msg {
        public Header header;
        /**
         * An empty randomId is left off the wire like any empty string, so a reader then sees the
         * empty default.
         */
        public String randomId = "";

        public static Auth parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Auth(), data);
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, header);
            put(out, 2, randomId);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: header = Header.parseFrom(in.readByteArray()); return true;
                case 2: randomId = in.readString(); return true;
                default: return false;
            }
        }
    }

    /**
     * A stored and reported event; data holds a MessageReceiptEvent or a RuntimeLogEvent.
     */
    public static final class Event extends Msg {
        /**
         * MESSAGE_RECEIPT is 0 and is never written, so an event without field 1 reads back as a
         * receipt.
         */
        public Type type = Type.MESSAGE_RECEIPT;
        /**
         * The type field tells a reader which parseFrom to apply to these bytes:
         * MessageReceiptEvent or RuntimeLogEvent.
         */
        public ByteString data = ByteString.EMPTY;
        public long timestamp;

        public enum Type implements Num {
            MESSAGE_RECEIPT(0), RUNTIME_LOG(1);
            public final int number;

            Type(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static Event parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Event(), data);
        }

        public Type getType() {
            return type;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, type);
            put(out, 2, data);
            put(out, 3, timestamp);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                // An unknown type number gives null from find, which matches neither
                // MESSAGE_RECEIPT nor RUNTIME_LOG.
                case 1: type = find(Type.values(), in.readEnum()); return true;
                case 2: data = in.readBytes(); return true;
                case 3: timestamp = in.readInt64(); return true;
                default: return false;
            }
        }

        public static final class Builder {
            public final Event m = new Event();

            public Builder setType(Type v) { m.type = v; return this; }
            public Builder setData(ByteString v) { m.data = v; return this; }
            public Builder setTimestamp(long v) { m.timestamp = v; return this; }

            public Event build() {
                return m;
            }
        }
    }

    public static final class MessageReceiptEvent extends Msg {
        public String clientInfo = "";
        /**
         * ONLINE is 0, so it is never written and is what a reader gets when field 2 is absent.
         */
        public Status status = Status.ONLINE;
        /**
         * Stays null until set; put then skips field 3, and a parsed event without it also has
         * message null.
         */
        public Message message;

        public enum Status implements Num {
            ONLINE(0), OFFLINE(1);
            public final int number;

            Status(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Parses the data of an Event whose type is MESSAGE_RECEIPT; the ByteString is copied into
         * an array first.
         */
        public static MessageReceiptEvent parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new MessageReceiptEvent(), data.toByteArray());
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, clientInfo);
            put(out, 2, status);
            put(out, 3, message);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: clientInfo = in.readString(); return true;
                case 2: status = find(Status.values(), in.readEnum()); return true;
                case 3: message = Message.parseFrom(in.readByteArray()); return true;
                default: return false;
            }
        }

        public static final class Builder {
            public final MessageReceiptEvent m = new MessageReceiptEvent();

            public Builder setClientInfo(String v) { m.clientInfo = v; return this; }
            public Builder setStatus(Status v) { m.status = v; return this; }
            public Builder setMessage(Message v) { m.message = v; return this; }

            public MessageReceiptEvent build() {
                return m;
            }
        }
    }

    public static final class RuntimeLogEvent extends Msg {
        public ByteString content = ByteString.EMPTY;
        public String clientInfo = "";
        /**
         * DEBUG is 0 and never written, so a log event without field 3 reads back at DEBUG, while
         * an unknown number gives null.
         */
        public Level level = Level.DEBUG;

        public enum Level implements Num {
            DEBUG(0), INFO(1), ERROR(2);
            public final int number;

            Level(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Parses the data of an Event whose type is RUNTIME_LOG.
         */
        public static RuntimeLogEvent parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new RuntimeLogEvent(), data.toByteArray());
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, content);
            put(out, 2, clientInfo);
            put(out, 3, level);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: content = in.readBytes(); return true;
                case 2: clientInfo = in.readString(); return true;
                case 3: level = find(Level.values(), in.readEnum()); return true;
                default: return false;
            }
        }

        public static final class Builder {
            public final RuntimeLogEvent m = new RuntimeLogEvent();

            public Builder setContent(ByteString v) { m.content = v; return this; }
            public Builder setClientInfo(String v) { m.clientInfo = v; return this; }
            public Builder setLevel(Level v) { m.level = v; return this; }

            public RuntimeLogEvent build() {
                return m;
            }
        }
    }

    /**
     * Body of the report request.
     */
    public static final class EventBatch extends Msg {
        /**
         * Null until the builder sets it; put skips null, so a batch without a header carries only
         * its events.
         */
        public Header header;
        public List<Event> events = new ArrayList<>();

        public static Builder newBuilder() {
            return new Builder();
        }

        public static EventBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new EventBatch(), data);
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, header);
            putAll(out, 2, events);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            switch (number) {
                case 1: header = Header.parseFrom(in.readByteArray()); return true;
                case 2: events.add(Event.parseFrom(in.readByteArray())); return true;
                default: return false;
            }
        }

        public static final class Builder {
            public final EventBatch m = new EventBatch();

            /**
             * build hands back the builder's own Header, so later setters on that builder still
             * change this batch's header.
             */
            public Builder setHeader(Header.HeaderBuilder v) {
                m.header = v.build();
                return this;
            }

            /**
             * Appends in iteration order without clearing first, so calling it twice keeps both
             * sets; the Event objects are stored, not copied.
             */
            public Builder addAllEvents(Iterable<? extends Event> v) {
                for (Event event : v) m.events.add(event);
                return this;
            }

            public EventBatch build() {
                return m;
            }
        }
    }

    /**
     * Payload of the report reply.
     */
    public static final class Tick extends Msg {
        /**
         * Reads back 0 when the reply omits field 1, since put never writes 0, so a zero cannot be
         * told apart from a missing time.
         */
        public long serverTime;

        public static Tick parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new Tick(), data.toByteArray());
        }

        public long getServerTime() {
            return serverTime;
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            put(out, 1, serverTime);
        }

        @Override
        public boolean readField(CodedInputStream in, int number) throws IOException {
            if (number != 1) return false;
            serverTime = in.readInt64();
            return true;
        }
    }
}
