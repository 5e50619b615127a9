package com.trilead.ssh2.channel;

import java.io.IOException;

/**
  * PsiphonChannelBuffer.
  * Class providing the channel buffer with resizable capabilities.
  */
public class PsiphonChannelBuffer {

    static final int INIT_SIZE = 35000;

    static final int MAX_SIZE = Channel.CHANNEL_BUFFER_SIZE;

    private byte[] mBuffer;

    public PsiphonChannelBuffer() {
        mBuffer = new byte[INIT_SIZE];
    }

    /**
     * Read.
     * Read the buffer.
     *
     * @param offset - The offset to start reading from
     * @param bytes - The destination buffer
     * @param bytesOffset - The offset into the destination
     * @param length - The number of bytes to read.
     */
    public synchronized void read(int offset, byte[] bytes, int bytesOffset, int length) {
        System.arraycopy(mBuffer, offset, bytes, bytesOffset, length);
    }

    /**
     * Write.
     * Write bytes to the buffer, growing it once if the write reaches its end.
     *
     * @param offset - The offset to start writing
     * @param bytes - The source buffer.
     * @param bytesOffset - The offset into the source
     * @param length - The number of bytes to write.
     */
    public synchronized void write(int offset, byte[] bytes, int bytesOffset, int length) throws IOException {
        // A write ending exactly at the array end also triggers growth. The array doubles only
        // once per call, so offset+length must fit in twice the current size, or arraycopy throws
        // IndexOutOfBoundsException.
        if (offset+length >= mBuffer.length) {
            resize();
        }

        System.arraycopy(bytes, bytesOffset, mBuffer, offset, length);
    }

    /**
     * Move
     * Copy bytes within the underlying buffer.
     *
     * @param srcOffset - The offset being copied from
     * @param destOffset - The offset being copied to
     * @param length - The length to copy.
     */
    public synchronized void move(int srcOffset, int destOffset, int length) throws IOException {
        // System.arraycopy copies overlapping ranges as if through a temporary array, so shifting
        // data within the same array keeps the source bytes intact.
        System.arraycopy(mBuffer, srcOffset, mBuffer, destOffset, length);
    }

    /**
     * Resize the underlying buffer.
     * Doubling each time resized.
     */
    private void resize() throws IOException {
        // Example: 35000 bytes grow to 70000, then 140000. If allocation fails, mBuffer keeps its
        // old array and the caller gets an IOException instead of an Error.
        try {
            byte[] newBuffer = new byte[mBuffer.length*2];
            System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
            mBuffer = newBuffer;
        } catch(OutOfMemoryError e) {
            throw new IOException();
        }
    }

}
