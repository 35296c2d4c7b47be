/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * An I420 picture in three heap planes, the chroma planes at half size.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height, strideUV;
    private final ByteBuffer y, u, v;

    private JavaI420Buffer(int width, int height) {
        this.width = width; this.height = height; strideUV = (width + 1) / 2;
        y = ByteBuffer.allocateDirect(width * height);
        u = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
        v = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
    }
    public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return y.slice(); }
    @Override public ByteBuffer getDataU() { return u.slice(); }
    @Override public ByteBuffer getDataV() { return v.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    /**
     * No reference count is kept here, unlike WebRTC, which counts retain and release calls and
     * frees the planes when the count reaches zero.
     */
    @Override public void retain() {}
    @Override public void release() {}
}
