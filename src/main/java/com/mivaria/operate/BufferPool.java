/*
 * Keeps one soft-referenced scratch byte array per thread and uses it to copy a ByteBuffer into an
 * OutputStream when neither faster path applies. writeBuffer writes straight from a backing array
 * if there is one, else through the channel of a FileOutputStream, else in chunks through an array
 * from obtainBuffer. obtainBuffer reuses the thread's cached array unless isWastefulSize finds it
 * too small, and caches new arrays only up to MAX_POOLED_SIZE. The garbage collector may clear the
 * soft reference under memory pressure, so getCachedBuffer can return null at any time.
 */
package com.mivaria.operate;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;

/**
 * 缓存池
 * 处理缓存和写入任务
 *
 */
public final class BufferPool {
    /**
     * 缓存块大小
     * 最小阀值
     */
    public static final int MIN_BUFFER_SIZE = 1024;
    /**
     * 缓存块大小
     * 最大阀值
     */
    public static final int MAX_POOLED_SIZE = 16384;
    /**
     * 重新分配比例
     * 当前缓存块比请求缓存块小
     * 并且不到所需的一半才重新分配
     */
    public static final float SHRINK_RATIO = 0.5f;

    /**
     * 与线程绑定的软引用缓存
     */
    public static final ThreadLocal<SoftReference<byte[]>> bufferCache = new ThreadLocal<SoftReference<byte[]>>();

    /**
     * 清空当前线程缓存
     */
    public static void clearCache() {
        // The next obtainBuffer on this thread then allocates a new array.
        bufferCache.set(null);
    }

    /**
     * 写入数据
     *
     * @param buffer 数据
     * @param stream 目标流
     * @throws IOException 写入异常
     */
    public static void writeBuffer(ByteBuffer buffer, OutputStream stream) throws IOException {
        // The channel write and the chunked get both advance the position, so the finally block
        // restores it and the caller sees the same position afterwards on every path.
        int oldPosition = buffer.position();
        try {
            //有底层数组直接写入
            if (buffer.hasArray()) {
                //写入数组
                stream.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                return;
            }

            //直接写入文件通道
            if (stream instanceof FileOutputStream) {
                FileOutputStream fos = (FileOutputStream) stream;
                fos.getChannel().write(buffer);
                return;
            }

            //分块写入
            byte[] buffers = BufferPool.obtainBuffer(buffer.remaining());
            while (buffer.hasRemaining()) {//直到写完
                int remaining = buffer.remaining();
                //一次最多写入缓存块长度
                int count = Math.min(remaining, buffers.length);
                buffer.get(buffers, 0, count);
                stream.write(buffers, 0, count);
            }
        } finally {
            buffer.position(oldPosition);
        }
    }

    /**
     * 获取缓存
     *
     * @param size 缓存块大小
     * @return 缓存块
     */
    public static byte[] obtainBuffer(int size) {
        //分配最小
        int bufferSize = Math.max(size, MIN_BUFFER_SIZE);
        //获取缓存
        byte[] inputBuffer = getCachedBuffer();
        //没有或者当前缓存比请求缓存小
        //并且不到所需的一半
        if (inputBuffer == null || isWastefulSize(bufferSize, inputBuffer.length)) {
            //事实分配到的
            inputBuffer = new byte[bufferSize];
            // Larger arrays are still returned but not cached, so a thread never keeps more than
            // 16384 bytes pinned.
            if (bufferSize <= MAX_POOLED_SIZE) {//可以缓存
                //缓存最大也是MAX_POOLED_SIZE
                cacheBuffer(inputBuffer);
            }
        }
        // The array may be longer or shorter than requested; callers must use its length, not the
        // requested size.
        return inputBuffer;
    }

    /**
     * 是否重新分配缓存
     *
     * @param desiredSize 请求缓存块大小
     * @param actualSize  实际缓存块大小
     * @return true:重新分配
     * 当前缓存块比请求缓存块小
     * 并且不到所需的一半
     */
    public static boolean isWastefulSize(int desiredSize, int actualSize) {
        // Example: desired 4000, actual 1500 is below 2000, so true and a new array is made;
        // actual 2500 is smaller but above half, so false and it is reused.
        return actualSize < desiredSize && actualSize < desiredSize * SHRINK_RATIO;
    }

    /**
     * 获取与线程绑定的缓存块
     *
     * @return 缓存块，不存在返回null
     */
    public static byte[] getCachedBuffer() {
        SoftReference<byte[]> buffer = bufferCache.get();
        return (buffer == null) ? null : buffer.get();
    }

    /**
     * 为当前线程缓存缓存块
     *
     * @param buffer 缓存块
     */
    public static void cacheBuffer(byte[] buffer) {
        bufferCache.set(new SoftReference<byte[]>(buffer));
    }
}
