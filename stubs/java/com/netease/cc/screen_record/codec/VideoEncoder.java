/*
 * Stand-in for the CC hardware video encoder (a device's MediaCodec): it encodes nothing, it keeps
 * what it was asked (size, fps, bitrate, frames received, started, stopped, released, last error).
 */
package com.netease.cc.screen_record.codec;

import android.util.Log;

import com.netease.cc.screen_record.codec.encoder.FrameListener;

public class VideoEncoder implements FrameListener {

    private static final String TAG = "VideoEncoder";

    private boolean codecAvailable = true;
    public int width, height, fps, vbr;
    public int frames = 0;
    public int lastTextureId = -1;
    public boolean started = false, stopped = false, released = false;
    public Exception error = null;

    /** As on a device that can't create the codec: startEncode(w, h, fps, vbr) then fails. */
    public void setCodecAvailable(boolean available) {
        codecAvailable = available;
    }

    @Override
    public void startEncode() {
        started = true;
    }

    @Override
    public boolean startEncode(int width, int height, int fps, int vbr) {
        Log.i(TAG, String.format("startEncode %d x %d, %d fps, %d kbps", width, height, fps, vbr));
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.vbr = vbr;
        started = codecAvailable;
        return codecAvailable;
    }

    @Override
    public void stopEncode() {
        Log.i(TAG, "stopEncode after " + frames + " frames");
        stopped = true;
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "onError " + e.getMessage());
        error = e;
    }

    @Override
    public void frameAvailable(int textureId, float[] transform) {
        lastTextureId = textureId;
        frames++;
    }
}
