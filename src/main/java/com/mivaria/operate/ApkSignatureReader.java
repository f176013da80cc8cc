/*
 * Reads data kept behind an APK's ZIP end-of-central-directory (EOCD) record and marked by a magic
 * byte sequence in the file's last bytes. Both methods read that magic, locate the EOCD through
 * ZipBlockUtils, throw a SignatureBlockException for files with a ZIP64 locator, and return empty
 * results when the magic does not match. One method walks length-prefixed id-value entries
 * backwards from the magic; the other returns the whole ZIP comment as UTF-8 text.
 */
package com.mivaria.operate;

import com.m.channel.common.SignatureBlockException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads information stored at the end of an APK file.
 */
public class ApkSignatureReader {
    /**
     * Reads the id-value pairs stored before the magic bytes at the end of the APK,
     * walking backwards until an id of 0 is found.
     */
    public static Map<Integer, byte[]> readSigningBlockPairs(File apkFile) throws Exception {
        RandomAccessFile input = null;
        try {
            input = new RandomAccessFile(apkFile, "r");
            final long fileSize = input.length();
            Map<Integer, byte[]> results = new HashMap<>();

            final byte[] magic = new byte[AppConstants.KEY_BYTES.length];
            final long magicPos = fileSize - magic.length;
            input.seek(magicPos);
            input.readFully(magic);
            Pair<Long, Long> eocd = ZipBlockUtils.findEocdOrThrow(input);
            if (ZipBlockUtils.hasZip64Locator(input, eocd.getSecond())) {
                throw new SignatureBlockException("ZIP64 APK not supported");
            }

            // Offset 20 of the 22-byte fixed EOCD record is the 2-byte comment length; the
            // backward walk stops once it reaches that position.
            long lastPos = eocd.getSecond() + 22 - 2;
            if (ZipBlockUtils.matchesMagic(magic)) {
                // Entries run [id][2-byte id length][value][2-byte value length] and are read
                // backwards, with lengths as little-endian signed shorts, so a value length of 0
                // or over 32767 ends the walk. Example: magic at 992 gives stub 990; value length
                // 10 puts the value at 980, the id length at 978, a 4-byte id at 974 and the next
                // stub at 972.
                long stub = magicPos - 2;
                input.seek(stub);
                short blockSize = ZipBlockUtils.readLittleEndianShort(input);

                while (stub > lastPos && blockSize > 0) {
                    long valueBlock = stub - blockSize;
                    input.seek(valueBlock);
                    byte[] value = new byte[blockSize];
                    input.readFully(value);

                    long keyBlock = valueBlock - 2;
                    input.seek(keyBlock);
                    short keySize = ZipBlockUtils.readLittleEndianShort(input);

                    long idBlock = keyBlock - keySize;
                    input.seek(idBlock);
                    byte[] id = new byte[keySize];
                    input.readFully(id);
                    // Each id needs at least four bytes; only the first four are read, big-endian,
                    // and a repeated id keeps the value nearest the file start.
                    ByteBuffer buffer = ByteBuffer.wrap(id);
                    int i = buffer.getInt();
                    results.put(i, value);

                    if (i == 0) break;
                    stub = idBlock - 2;
                    input.seek(stub);
                    blockSize = ZipBlockUtils.readLittleEndianShort(input);
                }
            }

            return results;
        } finally {
            if (input != null) input.close();
        }
    }

    /**
     * 读取APK的注释信息。
     *
     * @param apkFile 目标APK文件
     * @return 目标APK注释
     */
    public static String readApkComment(File apkFile) throws Exception {
        RandomAccessFile input = null;
        try {
            input = new RandomAccessFile(apkFile, "r");
            final long fileSize = input.length();

            final byte[] magic = new byte[AppConstants.KEY_BYTES.length];
            input.seek(fileSize - magic.length);
            input.readFully(magic);
            Pair<Long, Long> eocd = ZipBlockUtils.findEocdOrThrow(input);
            if (ZipBlockUtils.hasZip64Locator(input, eocd.getSecond())) {
                throw new SignatureBlockException("ZIP64 APK not supported");
            }

            long comment = eocd.getSecond() + 22 - 2;
            if (ZipBlockUtils.matchesMagic(magic)) {
                // get comment
                input.seek(comment);
                // After this read the file pointer sits on the comment's first byte.
                short commentSize = ZipBlockUtils.readLittleEndianShort(input);
                byte[] bytes = new byte[commentSize];
                input.read(bytes);
                return new String(bytes, "UTF-8");
            }

            return "";
        } finally {
            if (input != null) input.close();
        }
    }
}
