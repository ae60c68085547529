package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OpenTok session, in process, with all listeners called on the main thread.
 * Connect calls onConnected, then onStreamReceived for each stream the other side has; publish
 * gives the publisher a new stream (onStreamCreated); the other side is played by a test through
 * addRemoteStream and removeRemoteStream (onStreamReceived, onStreamDropped), finding the session
 * with last(). While connected, each second the publishers' and subscribers' stats listeners hear
 * the bytes carried so far at the nominal rates of the in-process link (video only while it is
 * published and subscribed to, nothing while paused). Disconnect calls onDisconnected.
 */
public class Session {
    private static final long STATS_INTERVAL_MILLIS = 1000;
    /**
     * Fixed rates stand in for measured traffic: a 1 s tick adds 62500 video bytes, counted as 53
     * packets of up to 1200 bytes.
     */
    private static final long VIDEO_BYTES_PER_SECOND = 62500;
    private static final long AUDIO_BYTES_PER_SECOND = 5000;
    private static final long PACKET_BYTES = 1200;
    private static Session last;

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    /** Views are always GLSurfaceViews, as when useTextureViews is false. */
    public static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * The options are ignored, so useTextureViews has no effect, unlike in OpenTok.
         */
        public Builder sessionOptions(SessionOptions options) {
            return this;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private boolean connecting;
    private boolean connected;
    private boolean paused;
    private long lastTick;
    private SessionListener listener;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private final Map<String, Stream> remoteStreams = new LinkedHashMap<>();
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            main.postDelayed(this, STATS_INTERVAL_MILLIS);
        }
    };

    private Session(String sessionId) {
        this.sessionId = sessionId;
        last = this;
    }

    /** Test hook: the session built last in this process. */
    public static Session last() {
        return last;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    /** The in-process session never loses its link, so this listener is never called. */
    public void setReconnectionListener(ReconnectionListener listener) {
    }

    /**
     * The token is never checked, where OpenTok refuses an invalid one with onError.
     */
    public void connect(String token) {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        main.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
            lastTick = SystemClock.elapsedRealtime();
            main.postDelayed(ticker, STATS_INTERVAL_MILLIS);
            if (listener != null) {
                listener.onConnected(this);
            }
            for (Stream stream : new ArrayList<>(remoteStreams.values())) {
                received(stream);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        if (!connected) {
            main.post(() -> {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onError(publisher, new OpentokError("Session not connected"));
                }
            });
            return;
        }
        publisher.startCapture();
        publisher.stream = new Stream(UUID.randomUUID().toString(), publisher.name);
        publishers.add(publisher);
        main.post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        if (publishers.remove(publisher)) {
            main.post(() -> {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onStreamDestroyed(publisher, publisher.stream);
                }
            });
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        if (connected && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
    }

    public void disconnect() {
        if (!connecting && !connected) {
            return;
        }
        connecting = false;
        connected = false;
        main.removeCallbacks(ticker);
        publishers.clear();
        subscribers.clear();
        main.post(() -> {
            if (listener != null) {
                listener.onDisconnected(this);
            }
        });
    }

    public void onPause() {
        paused = true;
        for (PublisherKit publisher : publishers) {
            publisher.pauseCapture(true);
        }
    }

    public void onResume() {
        paused = false;
        for (PublisherKit publisher : publishers) {
            publisher.pauseCapture(false);
        }
    }

    /** Test hook: the other side publishes a stream in this session. */
    public Stream addRemoteStream(String streamId, String name) {
        Stream stream = new Stream(streamId, name);
        remoteStreams.put(streamId, stream);
        if (connected) {
            main.post(() -> received(stream));
        }
        return stream;
    }

    /** Test hook: the other side stops publishing the stream. */
    public void removeRemoteStream(String streamId) {
        Stream stream = remoteStreams.remove(streamId);
        if (stream != null && connected) {
            main.post(() -> {
                if (listener != null) {
                    listener.onStreamDropped(this, stream);
                }
            });
        }
    }

    private void received(Stream stream) {
        if (connected && remoteStreams.containsValue(stream) && listener != null) {
            listener.onStreamReceived(this, stream);
        }
    }

    private void tick() {
        // Milliseconds since boot become the stats timestamp; OpenTok stamps stats in milliseconds
        // since the Unix epoch.
        long now = SystemClock.elapsedRealtime();
        double seconds = (now - lastTick) / 1000.0;
        lastTick = now;
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            if (!paused && publisher.publishAudio) {
                publisher.audioBytesSent += (long) (AUDIO_BYTES_PER_SECOND * seconds);
            }
            if (!paused && publisher.publishVideo) {
                publisher.videoBytesSent += (long) (VIDEO_BYTES_PER_SECOND * seconds);
            }
            if (publisher.audioStatsListener != null) {
                PublisherKit.PublisherAudioStats stats = new PublisherKit.PublisherAudioStats();
                stats.audioBytesSent = publisher.audioBytesSent;
                stats.timeStamp = now;
                publisher.audioStatsListener.onAudioStats(publisher, new PublisherKit.PublisherAudioStats[]{stats});
            }
            if (publisher.videoStatsListener != null) {
                PublisherKit.PublisherVideoStats stats = new PublisherKit.PublisherVideoStats();
                stats.videoBytesSent = publisher.videoBytesSent;
                stats.timeStamp = now;
                publisher.videoStatsListener.onVideoStats(publisher, new PublisherKit.PublisherVideoStats[]{stats});
            }
        }
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (!paused && subscriber.subscribeToVideo && carriesVideo(subscriber.stream)) {
                long bytes = (long) (VIDEO_BYTES_PER_SECOND * seconds);
                subscriber.videoBytesReceived += bytes;
                subscriber.videoPacketsReceived += (bytes + PACKET_BYTES - 1) / PACKET_BYTES;
            }
            if (subscriber.videoStatsListener != null) {
                SubscriberKit.SubscriberVideoStats stats = new SubscriberKit.SubscriberVideoStats();
                stats.videoBytesReceived = subscriber.videoBytesReceived;
                stats.videoPacketsReceived = subscriber.videoPacketsReceived;
                stats.timeStamp = now;
                subscriber.videoStatsListener.onVideoStats(subscriber, stats);
            }
        }
    }

    /** A stream of this session's own publisher carries video while it publishes video. */
    private boolean carriesVideo(Stream stream) {
        for (PublisherKit publisher : publishers) {
            if (publisher.stream == stream) {
                return publisher.publishVideo;
            }
        }
        return remoteStreams.containsValue(stream);
    }
}
