package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the OpenTok subscriber: the view and renderer of one stream, whether its audio and
 * video are taken, and the video stats listener the session calls each second with the bytes and
 * packets received so far.
 */
public class SubscriberKit {

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public static class SubscriberVideoStats {
        /**
         * Never set, so always 0, where OpenTok counts the packets lost.
         */
        public long videoPacketsLost;
        public long videoPacketsReceived;
        public long videoBytesReceived;
        public double timeStamp;
    }

    final Stream stream;
    private final BaseVideoRenderer renderer;
    boolean subscribeToAudio = true;
    boolean subscribeToVideo = true;
    long videoBytesReceived;
    long videoPacketsReceived;
    VideoStatsListener videoStatsListener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new BaseVideoRenderer(context);
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public Stream getStream() {
        return stream;
    }

    /** Stops the stats: a destroyed subscriber hears nothing more. */
    public void destroy() {
        videoStatsListener = null;
    }
}
