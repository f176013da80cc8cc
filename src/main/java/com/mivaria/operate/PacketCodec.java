/*
 * Frames and unframes binary packets: a 12-byte header (version, type, cmd, flag, big-endian seq
 * and body length), the body, then a 4-byte CRC32 of the body alone. encode builds a frame in one
 * pass through a ByteCursor, and decode walks the same layout with a cursor, rejecting a bad
 * length, version or checksum through a DecodeListener. intToBytes and bytesToInt are the
 * big-endian int conversions that both directions rely on.
 */
package com.mivaria.operate;

import java.util.zip.CRC32;

public class PacketCodec {
    public static final byte VERSION = 0x10;
    public static final int HEADER_LENGTH = 12;
    public static final int CHECK_CODE_LENGTH = 4;

    public static final byte TYPE_NONE = 0x00;
    public static final byte TYPE_ACK = 0x01;
    public static final byte TYPE_REQUEST = 0x02;
    public static final byte TYPE_RESPONSE = 0x03;
    public static final byte TYPE_PUSH = 0x04;

    public static final byte CMD_LOGIN = 0x14;
    public static final byte CMD_HEARTBEAT = 0x15;
    public static final byte CMD_SEND = 0x30;
    public static final byte CMD_SEND_ACK = 0x31;
    public static final byte CMD_RECEIVE = 0x32;

    public static final byte FLAG_A = 0x40;
    public static final byte FLAG_B = 0x41;
    public static final byte FLAG_NONE = 0x00;

    /**
     * Sequential reader and writer over a caller-owned array; p is the next index and each call
     * advances it by the bytes it consumed. No bounds are checked, so the array must already hold
     * room or data for every call, or indexing throws.
     */
    public static class ByteCursor {

        public final byte[] buffer;
        public int p = 0;

        public ByteCursor(byte[] buffer, int offset) {
            this.buffer = buffer;
            this.p = offset;
        }

        public void writeByte(byte byt) {
            buffer[p++] = byt;
        }

        public void writeInt(int i) {
            System.arraycopy(intToBytes(i), 0, buffer, p, 4);
            p = p + 4;
        }

        public void writeBytes(byte[] bts, int start, int length) {
            System.arraycopy(bts, start, buffer, p, length);
            p = p + length;
        }

        /**
         * Returns the backing array itself, not a copy.
         */
        public byte[] toArray() {
            return buffer;
        }

        public byte readByte() {
            return buffer[p++];
        }

        public int readInt() {
            byte[] result = new byte[4];
            System.arraycopy(buffer, p, result, 0, 4);
            p = p + 4;
            return bytesToInt(result);
        }

        public byte[] readBytes(int length) {
            byte[] bts = new byte[length];
            System.arraycopy(buffer, p, bts, 0, length);
            p = p + length;
            return bts;
        }
    }

    /**
     * decode invokes exactly one of these per call, synchronously on the calling thread.
     */
    public interface DecodeListener {
        void onPacket(byte type, byte cmd, int seq, byte[] body);

        void onError(Exception e);
    }

    public static void decode(byte[] bytes, DecodeListener listener) {
        if (bytes == null || bytes.length < HEADER_LENGTH + CHECK_CODE_LENGTH) {
            listener.onError(new Exception("packet length error"));
            return;
        }
        ByteCursor byteCursor = new ByteCursor(bytes, 0);
        byte version = byteCursor.readByte();
        if (version != VERSION) {
            listener.onError(new Exception("unresolvable protocol version"));
            return;
        }
        byte type = byteCursor.readByte();
        byte cmd = byteCursor.readByte();
        // flag byte, not used
        byteCursor.readByte();
        //包序号
        int seq = byteCursor.readInt();
        //内容长度
        int length = byteCursor.readInt();
        // Body length must fit between the header and the trailing check code; with 20 bytes, up
        // to 4 body bytes are accepted, and any bytes after the check code are ignored.
        if (length < 0 || length > bytes.length - HEADER_LENGTH - CHECK_CODE_LENGTH) {
            listener.onError(new Exception("packet length error"));
            return;
        }
        byte[] body = byteCursor.readBytes(length);
        //包校验
        int receiveCheckCode = byteCursor.readInt();
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        // 校验
        int checkCode = (int) crc32.getValue();
        if (checkCode != receiveCheckCode) {
            listener.onError(new Exception("check code error"));
            return;
        }
        listener.onPacket(type, cmd, seq, body);
    }

    public static byte[] encode(byte type, byte cmd, int seq, byte[] body) {
        int length = body.length;
        int checkCode;
        CRC32 crc32;
        // Size is header plus body plus check code, so a 5-byte body yields a 21-byte frame; a
        // null body throws before anything is built.
        ByteCursor byteCursor = new ByteCursor(new byte[HEADER_LENGTH + length + 4], 0);
        byteCursor.writeByte(VERSION);
        byteCursor.writeByte(type);
        byteCursor.writeByte(cmd);
        byteCursor.writeByte(FLAG_NONE);
        byteCursor.writeInt(seq);
        byteCursor.writeInt(length);
        byteCursor.writeBytes(body, 0, length);

        crc32 = new CRC32();
        crc32.update(body);
        checkCode = (int) crc32.getValue();
        byteCursor.writeInt(checkCode);
        return byteCursor.toArray();
    }

    /**
     * Big-endian: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}; bytesToInt reverses this, masking
     * each byte to avoid sign extension.
     */
    public static byte[] intToBytes(int seq) {
        byte[] result = new byte[4];
        result[3] = (byte) (seq & 0x000000FF);
        result[2] = (byte) ((seq & 0x0000FF00) >> 8);
        result[1] = (byte) ((seq & 0x00FF0000) >> 16);
        result[0] = (byte) ((seq & 0xFF000000) >> 24);
        return result;
    }

    public static int bytesToInt(byte[] bs) {
        int i = (bs[3] & 0xff) | ((bs[2] & 0xff) << 8) | ((bs[1] & 0xff) << 16) | ((bs[0] & 0xff) << 24);
        return i;
    }
}
