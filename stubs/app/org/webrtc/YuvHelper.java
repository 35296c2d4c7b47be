/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * RGBA to I420 with the BT.601 video-range formulas, chroma averaged over 2x2 pixels.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * src holds R, G, B, A bytes per pixel (libyuv's ABGR); a negative height reads the rows
     * bottom up.
     */
    public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
            ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
        int rows = Math.abs(height);
        for (int row = 0; row < rows; row += 2) for (int x = 0; x < width; x += 2) {
            int r = 0, g = 0, b = 0, count = 0;
            for (int dy = row; dy < Math.min(row + 2, rows); dy++) for (int dx = x; dx < Math.min(x + 2, width); dx++) {
                int at = src.position() + (height < 0 ? rows - 1 - dy : dy) * srcStride + dx * 4;
                int pr = src.get(at) & 255, pg = src.get(at + 1) & 255, pb = src.get(at + 2) & 255;
                dstY.put(dstY.position() + dy * dstStrideY + dx, (byte) (((66 * pr + 129 * pg + 25 * pb + 128) >> 8) + 16));
                r += pr; g += pg; b += pb; count++;
            }
            r /= count; g /= count; b /= count;
            dstU.put(dstU.position() + row / 2 * dstStrideU + x / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
            dstV.put(dstV.position() + row / 2 * dstStrideV + x / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
        }
    }
}
