/*
 * Drives a frame consumer in a fixed order: one of the two startEncode calls, then frameAvailable
 * with texture ids, then stopEncode or onError, and release when the manager is released.
 */
package com.netease.cc.screen_record.codec.encoder;

/**
 * Receives what ScreenRecorderMgr renders, on its GL thread. A VideoEncoder is started with the
 * output size; any other listener takes the offscreen path and is started without sizes.
 */
public interface FrameListener {

    /** Starts a listener on the offscreen path. */
    void startEncode();

    /** Returns false when the encoder can't be created for this size, rate and bitrate. */
    boolean startEncode(int width, int height, int fps, int vbr);

    void stopEncode();

    void release();

    void onError(Exception e);

    /** A rendered frame is ready in the texture; the transform may be null. */
    void frameAvailable(int textureId, float[] transform);
}
