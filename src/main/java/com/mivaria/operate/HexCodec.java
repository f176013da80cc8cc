/*
 * Converts between byte arrays and hexadecimal text. Decoding reads two characters per byte and
 * throws UnsupportedEncodingException on an odd length, a short output array or a non-hex
 * character. decodeHex catches that exception and falls back to the raw bytes of the input.
 * encodeHex writes lowercase digits, while encodeHexString writes uppercase and returns null for
 * null input.
 */
package com.mivaria.operate;

import java.io.UnsupportedEncodingException;

public class HexCodec {

    public static final char[] HEX_LOWER = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f',
    };

    public static final char[] HEX_UPPER = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F',
    };

    public static byte[] decodeHex(char[] data) {
        // An odd length is rounded down here, but decodeInto rejects it before writing anything,
        // so the fallback below is taken.
        byte[] out = new byte[data.length >> 1];
        try {
            decodeInto(data, out);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On bad input the result is the characters' bytes in the platform default charset,
            // not decoded data.
            return new String(data).getBytes();
        }
        return out;
    }

    /**
     * 将16进制string转换为byte[]
     *
     * @param hexString 待处理的16进制string
     * @return 若输入不合法, 则返回原字符串的字节; 否则返回对应的正确byte数组
     */
    public static byte[] decodeHexString(String hexString) {
        return decodeHex(hexString.toCharArray());
    }


    /**
     * 从16进制表示的字符转换为字节.
     * 将16进制char[] --> byte[]
     *
     * @param data         需要转换的char[]数据，必须为偶数个
     * @param outByteArray 需要输出的byte[]数据，至少是data.length/2大小
     * @throws UnsupportedEncodingException 字符个数为奇数、输出数组不够大或含有非法字符时
     */
    public static void decodeInto(char[] data, byte[] outByteArray) throws UnsupportedEncodingException {
        int len = data.length;
        if ((len & 0x01) != 0) {
            throw new UnsupportedEncodingException("Odd number of characters.");
        }
        if (outByteArray.length < len >> 1) {
            throw new UnsupportedEncodingException("Output array is not large enough to accommodate decoded data.");
        }

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // Example: "1f" gives 1 shifted left by four, which is 16, ORed with 15, so the byte
            // is 31.
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            outByteArray[i] = (byte) (f & 0xFF);
        }
    }

    public static int toDigit(char ch, int index) throws UnsupportedEncodingException {
        // Character.digit accepts upper and lower case letters and returns -1 for anything that is
        // not a hex digit.
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new UnsupportedEncodingException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }

    public static char[] encodeHex(byte[] data) {
        char[] toDigits = HEX_LOWER;
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The mask and unsigned shift take the high nibble whatever the sign: byte -1 gives
            // (0xF0 & -1) >>> 4 = 15, so the output is "ff".
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    /**
     * 将 byte[] --> 16进制string
     * <p>
     * 本方法用于 将byte[]类型的数据, 转换成 对应的16进制String 逻辑;
     * 此时, 每一个byte都直接转换为其字面对应的16进制数;
     * <p>
     * 比如,
     * byte -1 (0xFF), 便转换为 "FF";
     * byte 16 (0x10), 便转换为 "10";
     *
     * @param bArray 待处理的byte array
     * @return String 对应的16进制字符串
     */
    public static String encodeHexString(byte[] bArray) {
        if (bArray == null) {
            return null;
        }
        char[] hexChar = "0123456789ABCDEF".toCharArray();
        char[] lArray = new char[bArray.length << 1];

        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes 255 and the shift
            // gives index 15.
            short s = (short) ((short) bArray[i] & 0x00FF);
            lArray[2 * i] = hexChar[s >>> 4];
            lArray[2 * i + 1] = hexChar[s & 0x000F];
        }
        return new String(lArray);
    }
}
