package com.mivaria.operate;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 缓冲器编写器
 */
public abstract class BufferWriter {

    /**
     * 写入字节数组中的一部分字节。
     *
     * @param src 要写入的字节数组
     * @param offset 写入的起始位置
     * @param len 要写入的字节数
     * @throws IOException 如果写入过程中发生 I/O 错误
     */
    public abstract void writeFully(byte[] src, int offset, int len) throws IOException;

    /**
     * 写入所有字节。
     *
     * @param src 要写入的 ByteBuffer
     * @throws IOException 如果写入过程中发生 I/O 错误
     */
    public abstract void writeFully(ByteBuffer src) throws IOException;

    /**
     * 写入字节数组中的一部分字节。
     *
     * @param src 要写入的字节数组
     * @param offset 写入的起始位置
     * @param len 要写入的字节数
     * @throws IOException 如果写入过程中发生 I/O 错误
     */
    public abstract void write(byte[] src, int offset, int len) throws IOException;

    /**
     * 写入 ByteBuffer 中的字节。
     *
     * @param src 要写入的 ByteBuffer
     * @throws IOException 如果写入过程中发生 I/O 错误
     */
    public abstract void write(ByteBuffer src) throws IOException;

    /**
     * 写入单个字节
     *
     * @param b 要写入的字节
     * @throws IOException 如果写入过程中发生 I/O 错误
     */
    public abstract void writeByte(byte b) throws IOException;
}
