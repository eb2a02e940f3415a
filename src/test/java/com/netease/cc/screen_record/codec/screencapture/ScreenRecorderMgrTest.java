/*
 * Drives ScreenRecorderMgr under Robolectric by stepping its GL thread's looper with a fake clock.
 * It checks how the encoder and renderer are set up, which updates become frames, and how stop,
 * release and errors propagate. The test doubles VideoEncoder, EGLRender.last and
 * EglContextWrapper.last expose what the manager did to them. Each test ends with releaseAndWait,
 * so no GL thread is left to be found by a later test.
 */
package com.netease.cc.screen_record.codec.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;

import com.netease.cc.screen_record.codec.VideoEncoder;
import com.netease.cc.screen_record.codec.encoder.FrameListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderMgrTest {

    /**
     * Cached per test instance. A test that makes several managers sets it back to null so the
     * next GL thread is found.
     */
    private Looper glLooper;

    /** Runs what is due on the manager's GL thread, after moving the clock on by ms. */
    private void runGl(long ms) {
        if (glLooper == null) {
            // The manager's looper is found by thread name, and only among live threads, so the
            // thread of an already released manager is skipped.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("GLThread") && looper.getThread().isAlive()) glLooper = looper;
            }
        }
        // idleFor moves the looper's clock on by ms and runs every task that falls due within that
        // span.
        shadowOf(glLooper).idleFor(Duration.ofMillis(ms));
    }

    private void releaseAndWait(ScreenRecorderMgr mgr) throws InterruptedException {
        mgr.release();
        // release ends the GL thread asynchronously. Joining with a 5 s limit and then asserting
        // it died makes a hung shutdown fail the test instead of leaking.
        glLooper.getThread().join(5000);
        assertFalse(glLooper.getThread().isAlive());
    }

    @Test
    public void encoderRecordsFramesFromTheFourthUpdate() throws Exception {
        VideoEncoder encoder = new VideoEncoder();
        ScreenRecorderMgr mgr = new ScreenRecorderMgr(1080, 1920, 720, 1280, 20, 480, null, null, null);
        mgr.setFrameListener(encoder);
        mgr.startLive();
        runGl(0);
        EGLRender render = EGLRender.last;
        // The manager starts the encoder with the video size and a rate of 20, and asserts a
        // bitrate of 2000.
        assertEquals("720x1280 20 2000", encoder.width + "x" + encoder.height + " " + encoder.fps + " " + encoder.vbr);
        assertEquals("1080x1920 -> 720x1280", render.inputWidth + "x" + render.inputHeight + " -> "
                + render.outputWidth + "x" + render.outputHeight);
        assertFalse(render.render2FBO);
        // At 49 ms one image has been rendered.
        runGl(49);
        assertEquals(1, render.images);
        // Five more 50 ms steps reach 299 ms and 6 images. Only 3 reached the encoder, so updates
        // 4 to 6 are the ones recorded.
        for (int i = 0; i < 5; i++) runGl(50);
        assertEquals(6, render.images);
        assertEquals(3, encoder.frames);
        assertEquals(render.getTextureId(), encoder.lastTextureId);

        mgr.stopLive();
        // No image is rendered in 500 ms after stopLive, so rendering has stopped with the
        // session.
        runGl(500);
        assertTrue(encoder.stopped);
        assertEquals(6, render.images);
        releaseAndWait(mgr);
        assertTrue(encoder.released);
        assertTrue(render.released);
        // Must not throw after release.
        mgr.setInputSize(540, 960, 480);
    }

    @Test
    public void rendererIsMadeAtTheVideoSizeAndTakesTheCoverCallback() throws Exception {
        EGLRender.CoverCallback cover = new EGLRender.CoverCallback() {};
        // The GL thread races the caller, so a few managers are made in a row.
        for (int i = 0; i < 5; i++) {
            ScreenRecorderMgr mgr = new ScreenRecorderMgr(1080, 1920, 720, 1280, 20, 480, null, null, null);
            mgr.setCoverCallback(cover);
            // Reset so runGl finds this manager's new GL thread and not the previous one.
            glLooper = null;
            runGl(0);
            assertEquals("720x1280", EGLRender.last.width + "x" + EGLRender.last.height);
            assertSame(cover, EGLRender.last.coverCallback);
            releaseAndWait(mgr);
        }
    }

    @Test
    public void recordRectScalesInputAndRoundsVideoSize() throws Exception {
        VideoEncoder encoder = new VideoEncoder();
        RectF rect = new RectF(0, 0, 0.5f, 0.5f);
        ScreenRecorderMgr mgr = new ScreenRecorderMgr(1080, 1920, 405, 725, 20, 480, rect, null, null);
        mgr.setFrameListener(encoder);
        mgr.startLive();
        runGl(0);
        EGLRender render = EGLRender.last;
        assertSame(rect, render.recordRect);
        // The rect halves the input: 1080 × 0.5 = 540 and 1920 × 0.5 = 960.
        assertEquals("540x960", render.inputWidth + "x" + render.inputHeight);
        // 725 * 540 / 960 = 407 -> 404; 725 -> 720
        assertEquals("404x720", encoder.width + "x" + encoder.height);
        assertEquals("404x720", render.outputWidth + "x" + render.outputHeight);
        releaseAndWait(mgr);
    }

    @Test
    public void encoderThatCannotBeCreatedStopsTheSession() throws Exception {
        VideoEncoder encoder = new VideoEncoder();
        // Makes the sized startEncode fail, which should end the session before any frame.
        encoder.setCodecAvailable(false);
        ScreenRecorderMgr mgr = new ScreenRecorderMgr(1080, 1920, 720, 1280, 20, 480, null, null, null);
        mgr.setFrameListener(encoder);
        mgr.startLive();
        runGl(200);
        assertEquals("CreateVEncoder", encoder.error.getMessage());
        assertTrue(encoder.stopped);
        // The failed start leaves both the renderer and the encoder without a single frame.
        assertEquals(0, EGLRender.last.images);
        assertEquals(0, encoder.frames);
        releaseAndWait(mgr);
    }

    @Test
    public void otherListenerTakesTheOffscreenPath() throws Exception {
        List<String> calls = new ArrayList<>();
        FrameListener listener = new FrameListener() {
            public void startEncode() { calls.add("start"); }
            public boolean startEncode(int w, int h, int fps, int vbr) { calls.add("start sized"); return true; }
            public void stopEncode() { calls.add("stop"); }
            public void release() { calls.add("release"); }
            public void onError(Exception e) { calls.add("error"); }
            public void frameAvailable(int textureId, float[] transform) { calls.add("frame " + textureId); }
        };
        Bitmap mark = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Bitmap external = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
        // At 25 fps the update step is 40 ms, so four runGl(40) steps cover 160 ms.
        ScreenRecorderMgr mgr = new ScreenRecorderMgr(1080, 1920, 720, 1280, 25, 480, null, null, null);
        mgr.setFrameListener(listener);
        mgr.setWaterMarkBitmap(mark, 1);
        mgr.setExternalWaterMarkBitmap(external, 2);
        mgr.startLive();
        // The rect and output size are set after startLive but before the GL thread runs, and the
        // renderer still picks them up.
        mgr.setRecordRect(rect);
        mgr.onOutputSizeChange(360, 640);
        runGl(0);
        for (int i = 0; i < 4; i++) runGl(40);
        EGLRender render = EGLRender.last;
        EglContextWrapper context = EglContextWrapper.last;
        assertTrue(context.setUp && context.current);
        // The offscreen surface gets the video size, 720x1280, while the renderer's output is
        // resized to 360x640.
        assertEquals("720x1280", context.surfaceWidth + "x" + context.surfaceHeight);
        assertTrue(render.render2FBO);
        int id = render.getTextureId();
        // The sized start is never called on this path, and each frame carries the renderer's
        // texture id.
        assertEquals(List.of("start", "frame " + id, "frame " + id), calls);
        assertSame(mark, render.waterMark);
        assertSame(external, render.externalWaterMark);
        assertEquals(2, render.externalWaterMarkPosition);
        assertSame(rect, render.recordRect);
        assertEquals("360x640", render.outputWidth + "x" + render.outputHeight);

        releaseAndWait(mgr);
        // release is the last call. No stop appears because stopLive was never called.
        assertEquals("release", calls.get(calls.size() - 1));
        assertTrue(context.released);
    }
}
