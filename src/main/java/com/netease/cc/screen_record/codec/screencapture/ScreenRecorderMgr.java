/*
 * Captures the screen through a MediaProjection virtual display into an EGLRender surface and
 * hands each rendered texture to a FrameListener at a fixed frame interval. Every public call only
 * posts a message, and handleMessage runs it on one HandlerThread, so the renderer, the EGL
 * context and the virtual display are used from that thread alone. MSG_INIT creates the renderer;
 * starting builds the GL pipeline and the display, then MSG_UPDATE_SURFACE reposts itself each
 * mFpsInterval ms while isLive holds. A VideoEncoder listener has its encoder started with size,
 * frame rate and bitrate before setup; any other listener, or none, gets an offscreen EGL context
 * instead.
 */
package com.netease.cc.screen_record.codec.screencapture;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.netease.cc.screen_record.codec.VideoEncoder;
import com.netease.cc.screen_record.codec.encoder.FrameListener;

import org.json.JSONObject;

public class ScreenRecorderMgr implements Handler.Callback {

    private static final String TAG = "ScreenRecorderMgr";

    private static final int MSG_INIT = 0x01F4;
    private static final int MSG_START_LIVE = 0x01F5;
    private static final int MSG_STOP_LIVE = 0x01F6;
    private static final int MSG_UPDATE_SURFACE = 0x01F7;
    private static final int MSG_SET_WATERMARK_BITMAP = 0x01F8;
    private static final int MSG_SET_EXTERNAL_WATERMARK_BITMAP = 0x01F9;
    private static final int MSG_OUTPUT_SIZE_CHANGE = 0x01FA;
    private static final int MSG_INPUT_SIZE_CHANGE = 0x01FB;
    private static final int MSG_SET_RECORD_RECT = 0x01FC;
    private static final int MSG_SET_COVER_CALLBACK = 0x01FD;
    private static final int MSG_RELEASE = 0x0208;

    private FrameListener mFrameListener;
    private int warmUpFrames = 0;
    private int screenDpi;
    private int screenWidth;
    private int screenHeight;
    private int videoWidth;
    private int videoHeight;
    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private EglContextWrapper mEglContext = null;
    private boolean isLive = false;
    private EGLRender eglRender = null;
    private VirtualDisplay virtualDisplay = null;
    /**
     * Replaced by 1000 / mFps in prepare, so this default only holds until the first start.
     */
    private int mFpsInterval = 66;
    private int mInputWidth = 0, mInputHeight = 0, mInputDpi = 0;
    private int mFps = 20, mVbr = 2000;
    private boolean mbEnableCaptureScreen = true;
    private JSONObject jConfig = null;
    private MediaProjection mediaProjection = null;

    public ScreenRecorderMgr() {
        initThread();
    }

    /**
     * recordRect, when given, holds fractions of the screen size, not pixels.
     */
    public ScreenRecorderMgr(int screenWidth, int screenHeight, int outVideoWidth, int outVideoHeight, int outFrameRate, int screenDpi, RectF recordRect,MediaProjection mediaProjection, JSONObject config) {
        mFps = outFrameRate;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDpi = screenDpi;
        jConfig = config;

        int inWidth, inHeight = 0;

        if (recordRect != null && recordRect.width() > 0 && recordRect.height() > 0) {
            // A rect 0.5 wide on a 1080-pixel screen gives an input width of (int)(1080 * 0.5) =
            // 540.
            inWidth = (int)(screenWidth * recordRect.width());
            inHeight = (int)(screenHeight * recordRect.height());
            Log.i("[CCR]",String.format("[rect] resize input for rect(%f-%f) -> (%d-%d) scr(%d-%d)",
                    recordRect.width(), recordRect.height(), inWidth, inHeight, screenWidth, screenHeight));
        } else {
            inWidth = screenWidth;
            inHeight = screenHeight;
        }
        // 保持输入宽高比

        if (inWidth * outVideoHeight != outVideoWidth * inHeight) {
            if (inHeight > inWidth) {
                videoHeight = outVideoHeight;
                videoWidth = outVideoHeight * inWidth / inHeight;
            } else {
                videoWidth = outVideoWidth;
                videoHeight = outVideoWidth * inHeight / inWidth;
            }
        } else {
            videoWidth = outVideoWidth;
            videoHeight = outVideoHeight;
        }

        // 调整宽为4的倍数
        if(videoWidth % 4 != 0){
            // Rounds down, so 590 becomes 588 and the 1080x2340 example ends at 588x1280.
            videoWidth = (videoWidth / 4) * 4;
        }

        // 调整高为8的倍数
        if(videoHeight % 8 != 0){
            // Also rounds down, for example 1270 becomes 1264.
            videoHeight = (videoHeight / 8) * 8;
        }

        Log.i("[CCR]", String.format("[rect] s(%d * %d) v-i(%d * %d) v-o(%d * %d)", screenWidth,  screenHeight,
                outVideoWidth, outVideoHeight, videoWidth, videoHeight));

        this.mediaProjection = mediaProjection;

        // The GL thread starts only now, so MSG_INIT creates the renderer at the video size set
        // above.
        initThread();
        // Both messages are queued behind MSG_INIT, so the renderer exists when they run; the
        // input size is also stored in mInputWidth and mInputHeight so prepare can reapply it on
        // start.
        setRecordRect(recordRect);
        setInputSize(inWidth, inHeight, screenDpi);
    }

    public void setInputSize(int width, int height, int dpi) {
        if(mHandler != null){
            // The dpi travels as a boxed Integer in obj because the message has only two int
            // arguments.
            mHandler.obtainMessage(MSG_INPUT_SIZE_CHANGE, width, height, dpi).sendToTarget();
        }
    }

    public void startLive() {
        // Throws NullPointerException once release has run, since doRelease clears mHandler.
        mHandler.obtainMessage(MSG_START_LIVE).sendToTarget();
    }

    public void stopLive() {
        mHandler.obtainMessage(MSG_STOP_LIVE).sendToTarget();
    }

    public void onOutputSizeChange(int w, int h) {
        mHandler.obtainMessage(MSG_OUTPUT_SIZE_CHANGE, w, h, null).sendToTarget();
    }

    private void initThread() {
        if (mThread == null) {
            mThread = new HandlerThread("GLThread");
            mThread.start();
            mHandler = new Handler(mThread.getLooper(), this);
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }


    private boolean startScreenRecorder() {

        boolean bRet = false;
        try {
            // With no projection no display is created, yet the method still reports success; only
            // an exception makes it return false.
            if (mediaProjection != null && Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
                // Captures at the full screen size; the record rect and video size are applied
                // later by the renderer.
                virtualDisplay = mediaProjection.createVirtualDisplay("screen", screenWidth, screenHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, eglRender.getDecodeSurface(), null, null);
            }
            bRet = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    // 初始化EGLRender
    private void initEglRender() {
        if (eglRender == null) {
            eglRender = new EGLRender(videoWidth, videoHeight);
        }
    }

    private void prepare() {
        // 更新帧间隔
        mFpsInterval = 1000 / mFps;

        if (isRender2FBO()) {
            // The offscreen context must be current on this thread before the renderer's init
            // issues GL calls.
            eglSetup();
        }


        if (eglRender != null) {
            // optJSONObject returns null when "cover_image" is absent, so a config without a cover
            // passes null on.
            if (jConfig != null)
                eglRender.setCoverObj(jConfig.optJSONObject("cover_image"));

            eglRender.init(mbEnableCaptureScreen, screenWidth, screenHeight, isRender2FBO());
            eglRender.onInputSizeChange(mInputWidth, mInputHeight);
            eglRender.onOutputSizeChange(videoWidth, videoHeight);
        }
    }

    public void setFrameListener(FrameListener listener) {
        mFrameListener = listener;
    }

    /**
     * Posted behind MSG_INIT, so the renderer takes the callback on the GL thread once it exists.
     */
    public void setCoverCallback(EGLRender.CoverCallback coverCallback){
        mHandler.obtainMessage(MSG_SET_COVER_CALLBACK, coverCallback).sendToTarget();
    }

    public void release() {
        // The stop goes to the front of the queue so pending frame updates stop rescheduling
        // before the release message at the tail runs.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_STOP_LIVE));
        mHandler.obtainMessage(MSG_RELEASE).sendToTarget();
    }

    private void doRelease() {
        if (mFrameListener != null) {
            mFrameListener.release();
            mFrameListener = null;
        }

        if (mHandler != null)
            mHandler = null;

        if (mThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely lets messages that are already due finish before the looper stops.
                mThread.quitSafely();
            } else {
                mThread.quit();
            }
            mThread = null;
        }

        if (eglRender != null) {
            eglRender.release();
            eglRender = null;
        }

        if (mEglContext != null) {
            mEglContext.release();
            mEglContext = null;
        }

        Log.d(TAG,"==========release test================");
    }

    private void eglSetup() {
        if (mEglContext == null) {
            mEglContext = new EglContextWrapper(videoWidth, videoHeight);
            // The context is made current here so that GL work in prepare and in later frame
            // updates runs against this offscreen surface.
            mEglContext.eglSetup(null, 1);
            mEglContext.createOffscreenSurface(videoWidth, videoHeight);
            mEglContext.makeCurrent();
        }
    }

    private void doStartLive() {
        isLive = true;
        if (isRender2FBO()) {
            prepare();
            if (startScreenRecorder()) {
                if (mFrameListener != null) {
                    // The no-argument startEncode is used on this path because the listener reads
                    // textures rather than owning an encoder surface.
                    mFrameListener.startEncode();
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_SURFACE);
            }
        } else {
            // On this path the listener is a VideoEncoder and so never null; its encoder must
            // start before prepare so the renderer can draw into it.
            if (mFrameListener.startEncode(videoWidth, videoHeight, mFps, mVbr)) {
                prepare();
                if (startScreenRecorder()) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_SURFACE);
                } else {
                    doStopLive();
                }
            } else {
                if (mFrameListener != null) {
                    // A failed encoder start is reported as an error and undone through
                    // doStopLive, which is possible because isLive was already set.
                    mFrameListener.onError(new Exception("CreateVEncoder"));
                }
                doStopLive();
            }
        }
    }

    private void doStopLive() {
        // The isLive guard makes a second stop a no-op, so the front-of-queue stop from release
        // and the check in MSG_RELEASE do not clash.
        if (isLive) {
            isLive = false;
            if (mFrameListener != null) {
                mFrameListener.stopEncode();
            }
            // 停止编码时，需要释放surface
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            // Resetting means each new session again skips its first three frames.
            warmUpFrames = 0;
            if (!isRender2FBO()) {
                if (eglRender != null) {
                    // GL state is reset only on the encoder path; the FBO path keeps its context
                    // between sessions.
                    eglRender.resetOpenGLData();
                }
            }
        }
    }

    private boolean isRender2FBO() {
        // A null listener also counts as the offscreen path, so prepare still creates an EGL
        // context.
        return mFrameListener == null || !(mFrameListener instanceof VideoEncoder);
    }

    private boolean isReadyToEncode() {
        // The counter goes 0 to 1, 1 to 2 and 2 to 3 on the first three calls, which return false,
        // and the fourth call returns true; early frames are rendered but not delivered.
        if (warmUpFrames >= 3) {
            return true;
        }
        warmUpFrames++;
        return false;
    }

    public void setWaterMarkBitmap(Bitmap bitmap,int position){mHandler.obtainMessage(MSG_SET_WATERMARK_BITMAP,position,0,bitmap).sendToTarget();}

    public void setExternalWaterMarkBitmap(Bitmap bitmap, int position){mHandler.obtainMessage(MSG_SET_EXTERNAL_WATERMARK_BITMAP,position,0,bitmap).sendToTarget();}

    public void setRecordRect(RectF rect){
        mHandler.obtainMessage(MSG_SET_RECORD_RECT,0,0,rect).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT:
                initEglRender();
                break;
            case MSG_START_LIVE:
                initEglRender();
                doStartLive();
                break;
            case MSG_STOP_LIVE:
                doStopLive();
                break;
            case MSG_UPDATE_SURFACE:
                if (isLive) {
                    // The next tick is posted before rendering, so the period is measured from
                    // here and not extended by render time; once isLive is false the chain ends at
                    // the next tick.
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SURFACE, mFpsInterval);
                    eglRender.updateImage();
                    if (mFrameListener != null && isReadyToEncode())
                        mFrameListener.frameAvailable(eglRender.getTextureId(), null);
                }
                break;
            case MSG_SET_WATERMARK_BITMAP:
                if(eglRender != null)
                {
                    eglRender.setWaterMarkBitmap((Bitmap) msg.obj, msg.arg1);
                }
                break;
            case MSG_SET_EXTERNAL_WATERMARK_BITMAP:
                if(eglRender != null)
                {
                    eglRender.setExternalWaterMarkBitmap((Bitmap)msg.obj, msg.arg1);
                }
                break;
            case MSG_OUTPUT_SIZE_CHANGE:
                if (eglRender != null)
                    eglRender.onOutputSizeChange(msg.arg1, msg.arg2);
                break;
            case MSG_INPUT_SIZE_CHANGE:
                mInputWidth = msg.arg1;
                mInputHeight = msg.arg2;
                // Unboxes the Integer placed in obj by setInputSize.
                mInputDpi = (int)msg.obj;
                if (eglRender != null) {
                    eglRender.onInputSizeChange(mInputWidth, mInputHeight);
                    if(isLive && null != virtualDisplay &&  Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
                        // The display is resized to the stored screen size, not to the new input
                        // size; the input size only reaches the renderer.
                        virtualDisplay.resize(screenWidth,screenHeight,screenDpi);
                    }
                }
                break;
            case MSG_SET_RECORD_RECT:
                if (eglRender != null) {
                   eglRender.setRecordRect((RectF) msg.obj);
                }
                break;
            case MSG_SET_COVER_CALLBACK:
                if (eglRender != null)
                    eglRender.setCoverCallback((EGLRender.CoverCallback) msg.obj);
                break;
            case MSG_RELEASE:
                // release already queued a stop ahead of this message, so this call usually finds
                // isLive false.
                if (isLive)
                    doStopLive();
                doRelease();
                break;
            default:
                break;
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }
}
