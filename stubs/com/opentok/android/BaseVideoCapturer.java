package com.opentok.android;

/**
 * Stand-in for the OpenTok video capturer base type that a camera capturer extends: the
 * publisher initialises and starts it for the preview or the first publish, pauses and resumes
 * it with the session, and stops and destroys it with itself. The frames it is given go nowhere,
 * as no session streams here.
 */
public abstract class BaseVideoCapturer {

    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
    }

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
    }
}
