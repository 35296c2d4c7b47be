/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Holds the SurfaceTexture a decoder draws into. With no GL here nothing can read the texture, so
 * no frame reaches the listener.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private final SurfaceTexture texture = new SurfaceTexture(false);

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
    public SurfaceTexture getSurfaceTexture() { return texture; }
    public void setTextureSize(int width, int height) { texture.setDefaultBufferSize(width, height); }
    public void startListening(VideoSink listener) {}
    public void stopListening() {}
    public void dispose() { texture.release(); }
}
