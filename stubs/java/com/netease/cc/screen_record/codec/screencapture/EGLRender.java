/*
 * Stand-in for the CC GL renderer (EGL, shaders and the screen texture, which need a device's GPU):
 * it draws nothing; it keeps the sizes, record rect, bitmaps and cover callback that a run checks
 * and counts the images it is asked to update, so a run shows what ScreenRecorderMgr computed.
 */
package com.netease.cc.screen_record.codec.screencapture;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.json.JSONObject;

public class EGLRender {

    /** Called by the renderer about the cover image; ScreenRecorderMgr only hands it on. */
    public interface CoverCallback {
    }

    /** The renderer made last, so a caller can see what the manager asked of it. */
    static EGLRender last;
    private static int nextTextureId = 1;

    int width, height;
    int inputWidth, inputHeight, outputWidth, outputHeight;
    boolean render2FBO, released;
    int textureId = 0;
    int images = 0;
    RectF recordRect;
    Bitmap waterMark, externalWaterMark;
    int externalWaterMarkPosition;
    CoverCallback coverCallback;
    private Surface decodeSurface;

    public EGLRender(int width, int height) {
        this.width = width;
        this.height = height;
        last = this;
    }

    public void init(boolean enableCaptureScreen, int screenWidth, int screenHeight, boolean render2FBO) {
        this.render2FBO = render2FBO;
        textureId = nextTextureId++;
    }

    public void setCoverObj(JSONObject cover) {
    }

    public void setCoverCallback(CoverCallback callback) {
        coverCallback = callback;
    }

    public void onInputSizeChange(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void onOutputSizeChange(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setRecordRect(RectF rect) {
        recordRect = rect;
    }

    public void setWaterMarkBitmap(Bitmap bitmap, int position) {
        waterMark = bitmap;
    }

    public void setExternalWaterMarkBitmap(Bitmap bitmap, int position) {
        externalWaterMark = bitmap;
        externalWaterMarkPosition = position;
    }

    /** The surface the virtual display draws the screen into. */
    public Surface getDecodeSurface() {
        if (decodeSurface == null) {
            decodeSurface = new Surface(new SurfaceTexture(textureId));
        }
        return decodeSurface;
    }

    public void updateImage() {
        images++;
    }

    public int getTextureId() {
        return textureId;
    }

    public void resetOpenGLData() {
        textureId = 0;
    }

    public void release() {
        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }
        released = true;
    }
}
