package com.mivaria.operate;

import com.m.channel.common.SignatureBlockException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * ZIP tail helpers: the End of Central Directory (EOCD) record, the ZIP64 locator before it and the
 * magic bytes that close the APK.
 */
public class ZipBlockUtils {
    public static final int EOCD_SIGNATURE = 0x06054b50;
    public static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    public static final int EOCD_SIZE = 22;
    public static final int ZIP64_LOCATOR_SIZE = 20;

    /**
     * Searches backwards for the EOCD whose comment runs to the end of the file. first is the
     * comment length, second the EOCD offset.
     */
    public static Pair<Long, Long> findEocdOrThrow(RandomAccessFile file) throws IOException, SignatureBlockException {
        long fileSize = file.length();
        if (fileSize < EOCD_SIZE) {
            throw new SignatureBlockException("APK too small for ZIP End of Central Directory record");
        }
        int tailSize = (int) Math.min(fileSize, EOCD_SIZE + 0xffff);
        byte[] tail = new byte[tailSize];
        file.seek(fileSize - tailSize);
        file.readFully(tail);
        ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        for (int pos = tailSize - EOCD_SIZE; pos >= 0; pos--) {
            int commentSize = tailSize - EOCD_SIZE - pos;
            if (buffer.getInt(pos) == EOCD_SIGNATURE && (buffer.getShort(pos + EOCD_SIZE - 2) & 0xffff) == commentSize) {
                return Pair.of((long) commentSize, fileSize - tailSize + pos);
            }
        }
        throw new SignatureBlockException("ZIP End of Central Directory record not found");
    }

    public static boolean hasZip64Locator(RandomAccessFile file, long eocdOffset) throws IOException {
        long locatorOffset = eocdOffset - ZIP64_LOCATOR_SIZE;
        if (locatorOffset < 0) {
            return false;
        }
        file.seek(locatorOffset);
        return Integer.reverseBytes(file.readInt()) == ZIP64_LOCATOR_SIGNATURE;
    }

    public static boolean matchesMagic(byte[] magic) {
        return Arrays.equals(magic, AppConstants.KEY_BYTES);
    }

    public static short readLittleEndianShort(RandomAccessFile file) throws IOException {
        return Short.reverseBytes(file.readShort());
    }
}
