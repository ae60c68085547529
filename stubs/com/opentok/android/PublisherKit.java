package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the OpenTok publisher: its view, its capturer (started for the preview or the
 * first publish, stopped by destroy), the audio and video it sends, the stream a session gives
 * it on publish, and the listeners the session calls back (stream created and destroyed, byte
 * counts each second).
 */
public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    /**
     * OpenTok's audio stats also count packets sent and lost; only bytes and time are kept here.
     */
    public static class PublisherAudioStats {
        public long audioBytesSent;
        public double timeStamp;
    }

    /**
     * OpenTok's video stats also count packets sent and lost; only bytes and time are kept here.
     */
    public static class PublisherVideoStats {
        public long videoBytesSent;
        public double timeStamp;
    }

    final String name;
    final BaseVideoRenderer renderer;
    private final BaseVideoCapturer capturer;
    private boolean capturerReady;
    Stream stream;
    boolean publishAudio = true;
    boolean publishVideo = true;
    long audioBytesSent;
    long videoBytesSent;
    PublisherListener publisherListener;
    AudioStatsListener audioStatsListener;
    VideoStatsListener videoStatsListener;

    PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.name = name;
        this.capturer = capturer;
        this.renderer = new BaseVideoRenderer(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public View getView() {
        return renderer.getView();
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void destroy() {
        if (capturerReady) {
            if (capturer.isCaptureStarted()) {
                capturer.stopCapture();
            }
            capturer.destroy();
            capturerReady = false;
        }
    }

    void startCapture() {
        if (capturer == null) {
            return;
        }
        if (!capturerReady) {
            capturer.init();
            capturerReady = true;
        }
        if (!capturer.isCaptureStarted()) {
            capturer.startCapture();
        }
    }

    void pauseCapture(boolean pause) {
        if (capturerReady) {
            if (pause) {
                capturer.onPause();
            } else {
                capturer.onResume();
            }
        }
    }
}
