/*
 * Stand-in for the CC EGL context wrapper (an offscreen EGL context, which needs a device's GPU):
 * it keeps the sizes it is given and whether it was set up, made current and released.
 */
package com.netease.cc.screen_record.codec.screencapture;

import android.opengl.EGLContext;

public class EglContextWrapper {

    /** The context made last, so a caller can see what the manager asked of it. */
    static EglContextWrapper last;

    int width, height, surfaceWidth, surfaceHeight, flags;
    EGLContext sharedContext;
    boolean setUp, current, released;

    public EglContextWrapper(int width, int height) {
        this.width = width;
        this.height = height;
        last = this;
    }

    public void eglSetup(EGLContext sharedContext, int flags) {
        this.sharedContext = sharedContext;
        this.flags = flags;
        setUp = true;
    }

    public void createOffscreenSurface(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void makeCurrent() {
        current = true;
    }

    public void release() {
        current = false;
        released = true;
    }
}
