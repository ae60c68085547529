/*
 * Runs a multi-party video call: it requests camera and microphone permission, connects an OpenTok
 * session using the session ID and token from the launching intent, publishes the local camera,
 * and subscribes to each remote stream. An Ably channel, named by the intent's channel extra,
 * carries sync messages that toggle curtain mode and leave messages that can close the screen.
 * After the own stream goes live, a video-only subscriber to that stream samples the received
 * bitrate for the first TIME_VIDEO_TEST seconds while the call UI stays hidden; the sampled rate
 * then drives the signal bars and the fallback to audio only. fixUI, calculateLayout and syncVideo
 * work together on the shared subscriber list and the userIsVisible flag to decide which view
 * fills the main container and which become thumbnails. A hangup, a server end-call status, a
 * remote leave or a session disconnect tears the call down and finishes the activity.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.ConstraintSetHelper;
import com.zalvalor.freestate.helpers.CustomVideoCapturer;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.videoinvite.GetUserCallStatusResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * The activity is its own publisher, session, reconnection and stats listener, so the same
 * instance is registered with the OpenTok objects; members such as checkLocation, currentLocation,
 * getAddressFromLatLng and GetCurrentLocationData are inherited from LocationActivity.
 */
public class VideoChatActivity extends LocationActivity implements EasyPermissions.PermissionCallbacks,
        PublisherKit.PublisherListener, Session.SessionListener, Session.ReconnectionListener, PublisherKit.AudioStatsListener, PublisherKit.VideoStatsListener {

    private static final String TAG = "MainActivity";

    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    private static final int RC_VIDEO_APP_PERM = 124;

    private static final int TEST_DURATION = 20;
    /**
     * Seconds that must pass after the first loopback stats callback before checkVideoQuality
     * runs; until then the thumbnails stay hidden.
     */
    private static final int TIME_VIDEO_TEST = 6;
    /**
     * Minimum number of seconds between two samples before a bitrate or loss ratio is computed,
     * which smooths out per-callback jitter.
     */
    private static final int TIME_WINDOW = 2;

    private ConstraintLayout mContainer;
    private Session mSession;
    private Publisher mPublisher;

    /**
     * Ably channel name from the intent; whether it contains "video" also decides if call
     * signalling goes through the singleton or only through the HTTP end-call request.
     */
    String channel = "";
    String callerName = "";

    public Date started;
    String uid = "";
    private TextView tvVideoBandWidth, tvAudioBandWidth;
    String invite_token = "";
    boolean landscape = false;
    /**
     * True when the local publisher view fills the main container and every subscriber is a
     * thumbnail; false when the subscriber at index 0 fills the main container.
     */
    boolean userIsVisible = false;
    boolean videoInitiated = false;
    String sessionId = "";
    /**
     * True while the local camera is not published; setPrivacy and setAudioMode then cover the own
     * view.
     */
    boolean isPrivacyEnabled = false;
    /**
     * The user's microphone choice; it reaches the publisher only once the initial bandwidth test
     * has finished, since audio stays unpublished until then.
     */
    boolean isAudioEnabled = true;
    String sessionToken = "";
    /**
     * Set from Ably sync messages; while true, remote audio and video are unsubscribed and
     * subscriber views are hidden behind placeholders.
     */
    boolean curtain_mode = false;

    private final Handler mHandler = new Handler();
    View publisherView = null;
    /**
     * activePublisher is the subscriber index that syncVideo and calculateLayout treat as the main
     * view; no code in this class reassigns it, so it stays at index 0, which is the slot a tapped
     * thumbnail is swapped into.
     */
    int activeSubscriber = 0, activePublisher = 0;

    /**
     * Order matters: index 0 is the main view when userIsVisible is false, and each index maps to
     * a view id through getResIdForSubscriberIndex.
     */
    private final ArrayList<Subscriber> mSubscribers = new ArrayList<>();
    /**
     * Lets onStreamDropped find the subscriber belonging to a dropped stream.
     */
    private final HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();
    private int intOrientation;
    private boolean isFlashOn = false;
    ImageView flashToggle;
    Camera cam;
    boolean frontCameraIsOn = true;
    String tokboxKey = "";
    /**
     * Rolling sample state for the loopback video stats; a previous timestamp of 0 marks that no
     * sample has been taken yet.
     */
    private double mVideoPLRatio = 0.f;
    private long mVideoBw = 0;
    private double mAudioPLRatio = 0;
    private long mAudioBw = 0;
    /**
     * Set only when setVideoBandwidthToUI hides subscriber video for low bandwidth, so a later
     * recovery undoes only that hide.
     */
    private boolean isVideoHide;
    private long previousDataDataBandWidthKbps;
    private long mPrevVideoPacketsLost = 0;
    private long mPrevVideoPacketsRcvd = 0;
    private double mPrevVideoTimestamp = 0;
    private long mPrevVideoBytes = 0;
    boolean setupBandwidthCheck = false;
    private long mPrevAudioPacketsLost = 0;
    private long mPrevAudioPacketsRcvd = 0;
    private double mPrevAudioTimestamp = 0;
    private long mPrevAudioBytes = 0;
    /**
     * Epoch seconds of the first loopback stats callback; 0 means the test has not started.
     */
    private long mStartTestTime = 0;
    /**
     * Stays true until the first checkVideoQuality call; while true the control buttons ignore
     * taps and the publisher keeps its audio off.
     */
    public boolean initialTestInProgress = true;
    public boolean isPaused = false;

    LinearLayout thumbscontainer;
    LinearLayout thumbsplaceholder;
    private RecyclerView horizontalGridView;
    private boolean hasFlash;

    Location mLocation;
    boolean locUpdated;

    /**
     * The channel and both listeners are remembered so unsubscribeVideoChannel can detach exactly
     * what enterVideoChannel attached; without this, each re-entry would add another pair of
     * handlers.
     */
    private Channel subscribedChannel;
    private Channel.MessageListener videoMessageListener;
    private Presence.PresenceListener videoPresenceListener;

    /**
     * Detaches only this activity's message and presence listeners and forgets the channel; it
     * neither leaves presence nor detaches the channel itself.
     */
    private void unsubscribeVideoChannel() {
        if (subscribedChannel == null)
            return;
        if (videoMessageListener != null)
            subscribedChannel.unsubscribe(videoMessageListener);
        if (videoPresenceListener != null)
            subscribedChannel.presence.unsubscribe(PresenceMessage.Action.enter, videoPresenceListener);
        subscribedChannel = null;
    }

    /**
     * Computes packet-loss ratio and received video bitrate over windows of at least TIME_WINDOW
     * seconds. Example: previous sample 10.0 s with 400000 bytes, lost 10, received 990; current
     * sample 12.5 s with 462500 bytes, lost 20, received 1180. The window is 2.5 s, the bitrate is
     * 62500*8/2.5 = 200000 bits per second, and the loss ratio is 10/(10+190) = 0.05.
     */
    private void checkVideoStats(SubscriberKit.SubscriberVideoStats stats) {
        double timestamp = stats.timeStamp / 1000.0;

        // The first sample only seeds the time and byte baselines; its window is 0, so nothing is
        // computed on that pass.
        if (mPrevVideoTimestamp == 0) {
            // initialization
            mPrevVideoTimestamp = timestamp;
            mPrevVideoBytes = stats.videoBytesReceived;
        }

        // try to compute 2s intervals
        double window = timestamp - mPrevVideoTimestamp;
        if (window >= TIME_WINDOW) {
            // The loss ratio is skipped on the first full window because the previous packet
            // counts are still 0; they are seeded just below for the next window.
            if (mPrevVideoPacketsRcvd != 0) {

                long pl = stats.videoPacketsLost - mPrevVideoPacketsLost;
                long pr = stats.videoPacketsReceived - mPrevVideoPacketsRcvd;
                long pt = pr + pl;
                // A window with no packets at all keeps the previous ratio instead of dividing by
                // zero.
                if (pt > 0) {
                    mVideoPLRatio = (double) pl / (double) pt;
                }
            }
            mPrevVideoPacketsLost = stats.videoPacketsLost;
            mPrevVideoPacketsRcvd = stats.videoPacketsReceived;
            // Bytes times 8 over seconds gives bits per second, which setVideoBandwidthToUI and
            // checkVideoQuality both expect.
            mVideoBw = (long) ((stats.videoBytesReceived - mPrevVideoBytes) * 8 / window);
            mPrevVideoTimestamp = timestamp;
            mPrevVideoBytes = stats.videoBytesReceived;
        }
    }

    /**
     * Same windowing as checkVideoStats, but over bytes the publisher sent, and it pushes the
     * result straight to the audio label. Example: 8000 more bytes over 2 s gives 32000 bits per
     * second, shown as 32.
     */
    private void checkAudioStats(PublisherKit.PublisherAudioStats stats) {
        double timestamp = stats.timeStamp / 1000.0;

        if (mPrevAudioTimestamp == 0) {
            // initialization
            mPrevAudioTimestamp = timestamp;
            mPrevAudioBytes = stats.audioBytesSent;
        }

        // try to compute 2s intervals
        double window = timestamp - mPrevAudioTimestamp;
        if (window >= TIME_WINDOW) {
            // Math.abs keeps the shown value non-negative if the sent-byte count ever falls below
            // the stored baseline.
            mAudioBw = Math.abs((long) ((stats.audioBytesSent - mPrevAudioBytes) * 8 / window));
            mPrevAudioTimestamp = timestamp;
            mPrevAudioBytes = stats.audioBytesSent;

            setAudioBandwidthToUI(mAudioBw);
        }
    }

    /**
     * Turns mVideoBw into a 1 to 4 signal level: 150000 and up gives 4, 112500 to 149999 gives 3,
     * 75000 to 112499 gives 2, and anything lower stays at the default 1 (37500 to 74999 also ends
     * at 1, through the default). Example: 120000 bits per second gives level 3. It runs on every
     * loopback stats callback once the test time has passed, and its first run also reveals the
     * hidden call UI.
     */
    private void checkVideoQuality() {
        if (this.mSession != null)
        {
            // Stops the loading animation started in onCreate.
            animV.cancelAnimation();
            animV.setVisibility(View.GONE);
            
            Log.i("check", "Check video quality stats data");
            int quality = 1;
            if (mVideoBw >= 150000) {
                quality = 4;
            }
            else if (mVideoBw >= 112500 && mVideoBw < 150000) {
                quality = 3;
            }
            else if (mVideoBw >= 75000 && mVideoBw < 112500) {
                quality = 2;
            }
            else if (mVideoBw <= 37500) {
                quality = 1;
                Log.i("check", "Your bandwidth is too low for video");
            }

            // On the first call the container, thumbnails, publisher view and header hidden in
            // onCreate and requestPermissions are made visible.
            if(initialTestInProgress) {
                mContainer.setVisibility(View.VISIBLE);
                thumbscontainer.setVisibility(View.VISIBLE);
                thumbsplaceholder.setVisibility(View.VISIBLE);
                if (mPublisher != null)
                    mPublisher.getView().setVisibility(View.VISIBLE);
                ((TextView) (findViewById(R.id.header_title))).setVisibility(View.VISIBLE);
            }
            
            // On the first call initialTestInProgress is still true here, so audio stays off; the
            // user's choice in isAudioEnabled is applied from the next stats callback on.
            if(mPublisher!=null) {
                if(initialTestInProgress)
            mPublisher.setPublishAudio(false);
                else
                    mPublisher.setPublishAudio(isAudioEnabled);
            }
            if (quality > 1) {
                mContainer.setVisibility(View.VISIBLE);
                thumbscontainer.setVisibility(View.VISIBLE);
                thumbsplaceholder.setVisibility(View.VISIBLE);
                if(mPublisher!=null) {
                    if (initialTestInProgress)
                        mPublisher.setPublishAudio(false);
                    else
                        mPublisher.setPublishAudio(isAudioEnabled);
                    mPublisher.getView().setVisibility(View.VISIBLE);
                }
                ((TextView) (findViewById(R.id.header_title))).setVisibility(View.VISIBLE);
            }
            // From here on the control buttons respond and later passes publish audio according to
            // isAudioEnabled.
            initialTestInProgress = false;
            setupSignalBars(quality);
        }
    }

    /**
     * Sets the signal icon for a level; levels 2 to 4 also hide the network-status text, while
     * level 1 leaves it as it is.
     */
    private void setupSignalBars(int strengthResult){
        switch (strengthResult) {
            case 0:     ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign5);
                        printNetworkSpeed();
                        break;
            case 1:     ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign1);
                        break;
            case 2:     ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign2);
                        findViewById(R.id.tvNetworkStatus).setVisibility(View.GONE);
                        break;
            case 3:     ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign3);
                        findViewById(R.id.tvNetworkStatus).setVisibility(View.GONE);
                        break;
            case 4:     ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign4);
                        findViewById(R.id.tvNetworkStatus).setVisibility(View.GONE);
                        break;
        }
    }


    /**
     * Looping loading animation shown while the initial bandwidth test runs.
     */
    LottieAnimationView animV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the call parameters from the intent extras, so the activity requires those extras
        // to be present and channel to be non-null. It then sets up permissions and the session,
        // wires the control buttons, joins the Ably channel, and leaves the call UI hidden behind
        // the loading animation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Shared call flags and the back-reference to this activity; onDestroy and
        // disconnectAndEndCall clear them again.
        dataSingleton.getInstance().inCall = true;
        dataSingleton.getInstance().isCallClosed = false;
        dataSingleton.getInstance().videoChatActivity = this;
        Bundle b = getIntent().getExtras();
        channel = b.getString("channel");
        callerName = b.getString("callerName");
        uid = b.getString("uid");
        invite_token =b.getString("invite_token");
        sessionId = b.getString("sessionId");
        sessionToken = b.getString("sessionToken");


        thumbscontainer = (LinearLayout) findViewById(R.id.thumbscontainer);
        thumbsplaceholder = (LinearLayout) findViewById(R.id.thumbsplaceholder);
        flashToggle = (ImageView) findViewById(R.id.flashtoggle);
        started = new Date();

        flashToggle.setVisibility(View.GONE);
        TinyDB mdb = new TinyDB(Global.getInstance());
        tokboxKey = mdb.getString("tokbox_api_key");
        mContainer = (ConstraintLayout) findViewById(R.id.main_container);
        tvVideoBandWidth = (TextView) findViewById(R.id.tvVideoBandWidth);
        tvAudioBandWidth = (TextView) findViewById(R.id.tvAudioBandWidth);
        // If the permissions are already granted, the session, publisher and thumbnail views are
        // built synchronously here, so mPublisher already exists further down in this method;
        // otherwise they are built later through @AfterPermissionGranted.
        requestPermissions();

        // Only video channels report the loading state through the singleton.
        if(channel.contains("video"))
            dataSingleton.getInstance().sendLoadingOnCall(uid, invite_token, channel);
        flashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored during the initial bandwidth test.
                if(initialTestInProgress)
                    return;
                // The indicator shown here is hidden again by the onPostExecute of FlashOn or
                // FlashOff.
                showIndicator();
                checkIfHidden();
                if(isFlashOn)
                    new FlashOff().execute();
                else
                    new FlashOn().execute();
            }
        });

        findViewById(R.id.camtoggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(initialTestInProgress)
                    return;
                checkIfHidden();

                // Toggled before the task runs, so the flag already names the camera that
                // cycleCamera switches to.
                frontCameraIsOn = !frontCameraIsOn;
                showIndicator();
                // switching back to the front camera: turn the flash off first
                if(frontCameraIsOn && isFlashOn)
                     new FlashOffAndCycle().execute();
                else
                    new Cycle().execute();

                // The flash control is offered only for the back camera, and only on devices that
                // report a camera flash.
                if(hasFlash){
                    if(frontCameraIsOn)
                        flashToggle.setVisibility(View.GONE);
                    else
                        flashToggle.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangupCall();
            }
        });


        findViewById(R.id.mictoggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(initialTestInProgress)
                    return;
                checkIfHidden();
                toggleMic();
            }
        });

        findViewById(R.id.privtoggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(initialTestInProgress)
                    return;
                checkIfHidden();
                togglePrivacy();
            }
        });
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Joins the Ably channel only if the singleton reports a live connection; updateBanner
        // calls it again once the connection comes back.
        enterVideoChannel();

        animV = ((LottieAnimationView)findViewById(R.id.lottieview));
        animV.playAnimation();
        animV.setRepeatCount(LottieDrawable.INFINITE);
        // The call UI stays hidden until checkVideoQuality reveals it after the test period.
        mContainer.setVisibility(View.INVISIBLE);
        thumbsplaceholder.setVisibility(View.INVISIBLE);
        if (mPublisher != null && mPublisher.getView()  !=null)
            mPublisher.getView().setVisibility(View.INVISIBLE);
        ((TextView) (findViewById(R.id.header_title))).setVisibility(View.INVISIBLE);

        printNetworkSpeed();
    }

    /**
     * Shows the received video rate in kbps. Below 100 kbps (100000 bits per second), every
     * subscriber drops to audio only (nothing while curtain mode is on). Video comes back only for
     * a hide that this method caused, and stays off while curtain mode is on.
     */
    private void setVideoBandwidthToUI(long mVideoBw) {
        GlobalMethods.GlobalLogs("=mVideoBw=", "=== setVideoBandwidthToUI mVideoBw ==="+mVideoBw);
        // Integer division from bits per second to kbps: 99999 gives 99, which is under the
        // threshold, while 100000 gives 100, which is not.
        long dataBandwidthKbps = mVideoBw / 1000;
        if (previousDataDataBandWidthKbps ==0) {
            previousDataDataBandWidthKbps = dataBandwidthKbps;
        }
        GlobalMethods.GlobalLogs("=dataBandwidthKbps=", "=== setVideoBandwidthToUI dataBandwidthKbps ==="+dataBandwidthKbps);
        tvVideoBandWidth.setText(getString(R.string.video_data_bandwidth_dynamic, String.valueOf(dataBandwidthKbps)));

        if (dataBandwidthKbps < 100) {
            for (Subscriber sub : mSubscribers) {
                // The hide flag is set only if at least one subscriber exists, so an empty list
                // never arms the restore branch.
                isVideoHide = true;
                sub.setSubscribeToVideo(false);
                sub.setSubscribeToAudio(!curtain_mode);
            }
        }
        else {

            // Video is restored only after a hide that this method caused, so curtain mode or a
            // user choice is not overridden.
            if (isVideoHide) {
                isVideoHide = false;
                for (Subscriber sub : mSubscribers) {
                    sub.setSubscribeToVideo(!curtain_mode);
                    sub.setSubscribeToAudio(!curtain_mode);
                }
            }
        }

    }



    private void setAudioBandwidthToUI(long mAudioBw) {
        // Converts bits per second to kbps for the label, dropping the fraction.
        long dataBandwidth = mAudioBw / 1000;
        tvAudioBandWidth.setText(getString(R.string.audio_data_bandwidth_dynamic, String.valueOf(dataBandwidth)));
    }

    /**
     * On Android 8.0 and later, enters picture-in-picture with the display's width-to-height
     * ratio; for example, a 1080 by 2340 display gives a 1080:2340 window.
     */
    private void pipWindow(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Display d = getWindowManager().getDefaultDisplay();
            Point p = new Point();
            d.getSize(p);
            int width = p.x;
            int height = p.y;

            Rational ratio = new Rational(width, height);
            PictureInPictureParams.Builder pip_Builder = new PictureInPictureParams.Builder();
            pip_Builder.setAspectRatio(ratio).build();
            enterPictureInPictureMode(pip_Builder.build());
        }
    }

    /**
     * Shows the reconnect banner; showReconnectionDialog also resumes the session and recomputes
     * the layout.
     */
    @Override
    public void onReconnecting(Session session) {
        showReconnectionDialog(true);
    }


    /**
     * Hides the reconnect banner once OpenTok restores the connection.
     */
    @Override
    public void onReconnected(Session session) {
        showReconnectionDialog(false);
    }


    /**
     * Covers the own video while privacy is on. In the subscriber-main layout, the last
     * placeholder belongs to the publisher thumbnail, because fixUI adds it first and then inserts
     * subscriber placeholders at index 0; in the publisher-main layout, the full-size audio-mode
     * overlay is shown instead.
     */
    void setAudioMode(){
        if(!userIsVisible) {
            ((ImageView) findViewById(R.id.privtoggle)).setImageResource(R.drawable.privacyoff);
            View v = thumbsplaceholder.getChildAt(thumbsplaceholder.getChildCount() - 1);
            v.setVisibility(View.VISIBLE);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setVisibility(View.INVISIBLE);
        }
        else{
            ((ImageView) findViewById(R.id.privtoggle)).setImageResource(R.drawable.privacyoff);
            findViewById(R.id.audiomode_main).setVisibility(View.VISIBLE);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setVisibility(View.INVISIBLE);
            if(mPublisher!=null)
                mPublisher.getView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies isPrivacyEnabled to the own view in both layouts: enabling covers the publisher with
     * its placeholder or with the audio-mode overlay, and disabling shows it again. When a
     * subscriber is main, disabling also runs fixUI so the thumbnail row is rebuilt around the
     * restored publisher view.
     */
    void setPrivacy(){
        if(!userIsVisible) {
            if(isPrivacyEnabled) {
                ((ImageView) findViewById(R.id.privtoggle)).setImageResource(R.drawable.privacyoff);
                View v = thumbsplaceholder.getChildAt(thumbsplaceholder.getChildCount() - 1);
                v.setVisibility(View.VISIBLE);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setVisibility(View.INVISIBLE);
            }
            else{
                ((ImageView) findViewById(R.id.privtoggle)).setImageResource(R.drawable.privacyon);
                View v = thumbsplaceholder.getChildAt(thumbsplaceholder.getChildCount() - 1);
                v.setVisibility(View.INVISIBLE);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(true);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(false);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setVisibility(View.VISIBLE);
                if(mPublisher!=null) {
                    mPublisher.getView().setVisibility(View.VISIBLE);
                    fixUI();
                }
            }
        }
        else{
            if(isPrivacyEnabled) {
                ((ImageView) findViewById(R.id.privtoggle)).setImageResource(R.drawable.privacyoff);
                findViewById(R.id.audiomode_main).setVisibility(View.VISIBLE);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setVisibility(View.INVISIBLE);
                if(mPublisher!=null)
                    mPublisher.getView().setVisibility(View.INVISIBLE);
            }
            else{
                ((ImageView) findViewById(R.id.privtoggle)).setImageResource(R.drawable.privacyon);
                findViewById(R.id.audiomode_main).setVisibility(View.GONE);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setVisibility(View.VISIBLE);
                if(mPublisher!=null)
                    mPublisher.getView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expects mPublisher to exist; the privacy button reaches this only after the initial test,
     * when the publisher has been built.
     */
    private void togglePrivacy(){
        isPrivacyEnabled = !(isPrivacyEnabled);
        mPublisher.setPublishVideo(!isPrivacyEnabled);
        setPrivacy();
    }

    /**
     * Flips the microphone choice, publishes it immediately, and swaps the button icon to match.
     */
    private void toggleMic(){
        isAudioEnabled = !(isAudioEnabled);
        mPublisher.setPublishAudio(isAudioEnabled);
        if(isAudioEnabled)
            ((ImageView) findViewById(R.id.mictoggle)).setImageResource(R.drawable.micon);
        else
            ((ImageView) findViewById(R.id.mictoggle)).setImageResource(R.drawable.micoff);
    }

    /**
     * Tears the call down in a fixed order: shared flags first, then the OpenTok session, then the
     * end-call signal (the singleton's deny for video channels, otherwise an HTTP PUT with status
     * "left"), then Ably presence leave, and finally finish.
     */
    private void hangupCall(){
        Log.e("==hangupCall==", "==========hangupCall==========");
        dataSingleton.getInstance().inCall = false;
        dataSingleton.getInstance().isCallClosed = true;
        forceLeaving = true;
        disconnectSession();
        if(channel.contains("video"))
            dataSingleton.getInstance().denyCall(uid, invite_token, channel);
        else
            endCallWithoutAbly();
        // presence.leave can throw AblyException; both outcomes are only logged.
        try{
            if(channel.contains("video"))
            dataSingleton.getInstance().channelVideo.presence.leave(new CompletionListener() {
                @Override
                public void onSuccess() {
                    Log.w("rsp", "rsp");
                }

                @Override
                public void onError(ErrorInfo reason) {
                    Log.w("rsp", "rsp");
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Can be entered again: it is called from onCreate, from the session onError callback and from
     * updateBanner. It first detaches earlier listeners, then routes incoming messages by a
     * substring of their name: "connected" is only logged, "sync" updates curtain mode, and
     * "leave" may close the screen. Finally it enters presence and stores a presence listener so
     * it can be removed later.
     */
    void enterVideoChannel(){
        Log.e(TAG, "======= enterVideoChannel  first ======= ");

        if(dataSingleton.getInstance().isAblyConnected)
        {
            unsubscribeVideoChannel();
            dataSingleton.getInstance().channelVideo = dataSingleton.getInstance().client.channels.get(channel);
            subscribedChannel = dataSingleton.getInstance().channelVideo;
            try {
                dataSingleton.getInstance().channelVideo.subscribe(videoMessageListener = new Channel.MessageListener() {
                    @Override
                    public void onMessage(final Message messages) {
                        String name = messages.name;
                        if (name.contains("connected")) {
                            Log.e(TAG, "======= enterVideoChannel  connected ======= ");

                        } else if (name.contains("sync")) {
                            // The old value is kept so syncVideo runs only when curtain mode
                            // actually changes; if the JSON parse fails, curtain_mode stays
                            // unchanged and nothing is synced.
                            boolean curtainmode = curtain_mode;
                            try {
                                JSONObject obj = new JSONObject(messages.data.toString());
                                curtain_mode = obj.getBoolean("curtain_mode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (curtainmode != curtain_mode) {
                                syncVideo();
                            }

                        } else if (name.contains("leave")) {

                            // Leave messages are acted on only once more than 3 whole seconds have
                            // passed since the activity started, and only while no remote
                            // subscriber remains. Example: 3999 ms truncates to 3 and is ignored,
                            // while 4000 ms gives 4 and proceeds.
                            Date currentTime = new Date();
                            long diff = currentTime.getTime() - started.getTime();
                            long duration = TimeUnit.MILLISECONDS.toSeconds(diff);
                            if(duration > 3) {
                                if (mSubscribers.size() == 0) {
                                    try {
                                        JSONObject object = new JSONObject(messages.data.toString());
                                        // A dialog is shown only when the leaving user's type is
                                        // "hcp" and the reason is "decline"; the activity finishes
                                        // either way, even if the JSON could not be parsed.
                                        if (object.getJSONObject("user").getString("type").equalsIgnoreCase("hcp") && object.getString("reason").equalsIgnoreCase("decline")) {
                                            String msg = "Call ended/disconnected by " + object.getJSONObject("user").getString("name");
                                            GlobalMethods.showMessageDialog(msg);
                                        }
                                    } catch (JSONException jsonException) {
                                        jsonException.printStackTrace();
                                    }
                                    dataSingleton.getInstance().inCall = false;

                                    finish();
                                }
                            }
                        }
                    }
                });

                // Enters presence with the singleton's encoded presence payload; success and error
                // are both ignored.
                dataSingleton.getInstance().channelVideo.presence.enter(dataSingleton.getInstance().encodeHash(dataSingleton.getInstance().presenseMessage()), new CompletionListener() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError(ErrorInfo reason) {
                    }
                });
                // The presence listener is kept in a field so unsubscribeVideoChannel can remove
                // it before the next entry.
                dataSingleton.getInstance().channelVideo.presence.subscribe(PresenceMessage.Action.enter, videoPresenceListener = new Presence.PresenceListener() {
                    @Override
                    public void onPresenceMessage(PresenceMessage message) {
                    }
                });
            } catch (AblyException e) {
                e.printStackTrace();
            }
        }
    }
    private void moveToBack(View myCurrentView) {

        ViewGroup myViewGroup = ((ViewGroup) myCurrentView.getParent());
        int index = myViewGroup.indexOfChild(myCurrentView);

        for (int i = 0; i < index; i++) {
            myViewGroup.bringChildToFront(myViewGroup.getChildAt(i));
        }
    }

    /**
     * Replaces the view's layout parameters with a new instance of the same class, built through
     * its (int width, int height) constructor, so the type the parent expects is kept; any
     * reflection failure is printed and the view is left unchanged.
     */
    private void resizeView(View view, int width, int height) {
        try {
            Class<?> params;

            //Get the class of the view's layout parameters
            params = view.getLayoutParams().getClass();

            //Set the new sizes
            Constructor<?> ctor = params.getDeclaredConstructor(Integer.TYPE, Integer.TYPE);
            Object p = ctor.newInstance(width, height);
            view.setLayoutParams((ViewGroup.LayoutParams) p);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void resizeView(View view) {
        try {
            Class<?> params;

            //Get the class of the view's layout parameters
            params = view.getLayoutParams().getClass();

            // throws if the layout parameters have no (int, int) constructor
            params.getDeclaredConstructor(Integer.TYPE, Integer.TYPE);

            //Set the new sizes
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies curtain mode: the subscription changes run on the calling thread, and the view work
     * is posted to the UI thread. Hidden subscriber thumbnails are covered by their placeholders.
     * With a subscriber as main, only the first count-1 placeholders belong to subscribers,
     * because the publisher's placeholder is last. Example: with three subscribers, placeholders 0
     * and 1 are toggled and placeholder 2 is left alone.
     */
    private void syncVideo(){
        for(Subscriber s: mSubscribers){
            if(s!=null) {
                s.setSubscribeToVideo(!curtain_mode);
                s.setSubscribeToAudio(!curtain_mode);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = mSubscribers.size();
                int i = 0;
                for(Subscriber s: mSubscribers){

                    if(curtain_mode){
                        if(!userIsVisible)
                        {
                            // The main subscriber surface is placed as a media overlay and the
                            // thumbnail surfaces are placed on top, so the thumbnails draw above
                            // the full-screen video.
                            if(i == activePublisher){
                                ((GLSurfaceView) s.getView()).setZOrderOnTop(false);
                                ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(true);
                                s.getView().setVisibility(View.INVISIBLE);
                            }
                            else {
                                ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                                ((GLSurfaceView) s.getView()).setZOrderOnTop(true);
                                s.getView().setVisibility(View.INVISIBLE);
                            }
                        }
                        else
                        {
                            ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                            ((GLSurfaceView) s.getView()).setZOrderOnTop(true);
                            s.getView().setVisibility(View.INVISIBLE);
                        }
                    }else{
                        if(!userIsVisible)
                        {
                            if(i == activePublisher){
                                ((GLSurfaceView) s.getView()).setZOrderOnTop(false);
                                ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(true);
                                s.getView().setVisibility(View.VISIBLE);
                            }
                            else {
                                ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                                ((GLSurfaceView) s.getView()).setZOrderOnTop(true);
                                s.getView().setVisibility(View.VISIBLE);
                            }


                        }
                        else
                        {
                            ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                            ((GLSurfaceView) s.getView()).setZOrderOnTop(true);
                            s.getView().setVisibility(View.VISIBLE);
                        }
                    }
                    i++;
                }
                if(curtain_mode){
                    if(!userIsVisible){
                        View vw = findViewById(R.id.audiomode_main);

                        vw.setVisibility(View.VISIBLE);
                        // With a single subscriber shown as main there is no subscriber thumbnail,
                        // so no placeholder is toggled.
                        if(count>1){

                            for (int c = 0; c < count - 1; c++){
                                View v = thumbsplaceholder.getChildAt(c);
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else{
                        for (int c = 0; c < count; c++){
                            View v = thumbsplaceholder.getChildAt(c);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else{
                    if(!userIsVisible){

                        findViewById(R.id.audiomode_main).setVisibility(View.GONE);
                        if(count>1){
                            for (int c =0; c < count-1; c++) {
                                View v = thumbsplaceholder.getChildAt(c);
                                v.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    else{
                        for (int c =0; c < count; c++) {
                            View v = thumbsplaceholder.getChildAt(c);
                            v.setVisibility(View.INVISIBLE);
                        }
                    }
                }



            }
        });
    }
    /**
     * Turns the torch on off the UI thread; the flag is set in the background, and the icon and
     * indicator are updated in onPostExecute on the UI thread. The cast holds because
     * startPublisherPreview always builds the publisher with a CustomVideoCapturer.
     */
    class FlashOn extends AsyncTask<Void, Integer, String> {

        String TAG = this.getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            ((CustomVideoCapturer)mPublisher.getCapturer()).toggleFlashLight(true);
            isFlashOn = true;
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            hideIndicator();
            ((ImageView) findViewById(R.id.flashtoggle)).setImageResource(R.drawable.flashon);
            super.onPostExecute(result);
        }
    }

    /**
     * Turns the torch off, then 300 ms after that completes, starts a Cycle task and shows the
     * flash-off icon; the indicator is hidden by Cycle's onPostExecute, not here.
     */
    class FlashOffAndCycle extends AsyncTask<Void, Integer, String> {

        String TAG = this.getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            ((CustomVideoCapturer)mPublisher.getCapturer()).toggleFlashLight(false);
            isFlashOn = false;
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Cycle().execute();
                    ((ImageView) findViewById(R.id.flashtoggle)).setImageResource(R.drawable.flashoff);

                }
            },300);

            super.onPostExecute(result);
        }
    }

    /**
     * Turns the torch off in the background, then hides the indicator and shows the flash-off
     * icon.
     */
    class FlashOff extends AsyncTask<Void, Integer, String> {

        String TAG = this.getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            ((CustomVideoCapturer)mPublisher.getCapturer()).toggleFlashLight(false);
            isFlashOn = false;
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            hideIndicator();
            ((ImageView) findViewById(R.id.flashtoggle)).setImageResource(R.drawable.flashoff);

            super.onPostExecute(result);
        }
    }

    /**
     * Switches camera through the custom capturer in the background, then hides the indicator.
     */
    class Cycle extends AsyncTask<Void, Integer, String> {

        String TAG = this.getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            ((CustomVideoCapturer)mPublisher.getCapturer()).cycleCamera();
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            hideIndicator();
            super.onPostExecute(result);
        }
    }

    /**
     * The OpenTok session is resumed alongside the activity; the layout is recomputed only when
     * videoInitiated is set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mSession == null) {
            return;
        }
        mSession.onResume();
        if (videoInitiated){
            isPaused = false;
            calculateLayout();
        }

    }

    /**
     * Pauses the session; if the activity is finishing, the session is also disconnected right
     * away instead of waiting for onDestroy.
     */
    @Override
    protected void onPause() {
        printNetworkSpeed();
        super.onPause();

        if (mSession == null) {
            return;
        }
        mSession.onPause();

        if (isFinishing()) {
            disconnectSession();
        }
        isPaused = true;

    }

    /**
     * Releases the session, the Ably listeners, the singleton references and any pending location
     * callbacks before the activity is gone.
     */
    @Override
    protected void onDestroy() {
        printNetworkSpeed();
        disconnectSession();
        unsubscribeVideoChannel();
        dataSingleton.getInstance().inCall = false;
        dataSingleton.getInstance().videoChatActivity = null;
        if (handlerLocation != null)
        {
            handlerLocation.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Asks directly for camera and microphone if either is still missing after EasyPermissions
        // reports a grant.
        requestAppPermissions();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // INTERNET is granted at install time, so only camera and audio decide whether the
        // settings dialog appears.
        if (hasCameraPermissions() && hasAudioPermissions()) {
            return;
        }

        new AppSettingsDialog.Builder(this)
                .setTitle(getString(R.string.title_settings_dialog))
                .setRationale(getString(R.string.rationale_ask_again))
                .setPositiveButton("Setting")
                .setNegativeButton(getString(R.string.cancel))
                .setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
                .build()
                .show();
    }

    /**
     * After the user returns from the settings screen, the session setup runs if every permission
     * is now granted; otherwise the rationale request is repeated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
            if (EasyPermissions.hasPermissions(this, perms)) {
                requestPermissions();
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app), RC_VIDEO_APP_PERM, perms);
            }
        }
    }

    /**
     * Builds the publisher with the custom capturer at medium resolution and 30 fps, registers
     * this activity for publisher events and stats, and starts the local preview before the
     * session connects; onConnected publishes it later. It requires the singleton's current
     * patient for the stream name.
     */
    private void startPublisherPreview() {
        mPublisher = new Publisher.Builder(this)
                .name(dataSingleton.getInstance().currentPatient.getName())
                .capturer(new CustomVideoCapturer(this, Publisher.CameraCaptureResolution.MEDIUM, Publisher.CameraCaptureFrameRate.FPS_30))
                .build();

        mPublisher.setPublisherListener(this);
        mPublisher.setAudioStatsListener(this);
        mPublisher.setVideoStatsListener(this);
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mPublisher.startPreview();
        if(initialTestInProgress)
            mPublisher.setPublishAudio(false);
        else
            mPublisher.setPublishAudio(isAudioEnabled);
    }

    /**
     * Builds and connects the session, then creates the publisher and its thumbnail.
     * useTextureViews returning false makes OpenTok render into surface views, which is why views
     * are cast to GLSurfaceView throughout. connect is asynchronous, so publishing waits for
     * onConnected.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        if (EasyPermissions.hasPermissions(this, perms)) {
            mSession = new Session.Builder(this, tokboxKey, sessionId).sessionOptions(new Session.SessionOptions() {
                @Override
                public boolean useTextureViews() {
                    return false;
                }
            }).build();
            mSession.setSessionListener(this);
            mSession.setReconnectionListener(this);
            mSession.connect(sessionToken);
            startPublisherPreview();

            if(mPublisher!=null) {
                // The fixed id lets setPrivacy, setAudioMode and calculateLayout find the
                // publisher view with findViewById.
                mPublisher.getView().setId(R.id.publisher_view_id);
                thumbscontainer.addView(mPublisher.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View placeholder = this.getLayoutInflater().inflate(R.layout.list_video_item, null);
            placeholder.setVisibility(View.INVISIBLE);
            // A hidden placeholder at index 0 mirrors the publisher thumbnail so it can be shown
            // in place of the video later.
            thumbsplaceholder.addView(placeholder, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (initialTestInProgress) {
                thumbscontainer.setVisibility(View.INVISIBLE);
                thumbsplaceholder.setVisibility(View.INVISIBLE);
                if(mPublisher!=null)
                    mPublisher.getView().setVisibility(View.INVISIBLE);
            }
            calculateLayout();
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_VIDEO_APP_PERM, perms).setRationale(R.string.rationale_video_app).setTheme(R.style.DialogCustom).build());
        }
    }


    @Override
    public void onConnected(Session session) {
        Log.e(TAG, "======= onConnected ======= ");
        // Publishing needs a connected session, so it happens here rather than when the publisher
        // is built.
        mSession.publish(mPublisher);

    }

    @Override
    public void onDisconnected(Session session) {
        Log.e(TAG, "======= onDisconnected ======= ");
        // A disconnect that the activity did not start itself ends the screen.
        if(!isFinishing()){
            finish();
            mSession= null;
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.d(TAG, "=============onError==============");
        // Session errors only trigger a fresh entry into the Ably channel; the OpenTok session is
        // not rebuilt here.
        enterVideoChannel();
    }

    /**
     * Maps a list position to a view id from the subscriber_view_ids array; index 1 gives the
     * second id, and an index past the end gives 0.
     */
    private int getResIdForSubscriberIndex(int index) {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.subscriber_view_ids);
        int viewId = typedArray.getResourceId(index, 0);
        typedArray.recycle();
        return viewId;
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.e("=onStreamReceived=", "======= onStreamReceived ======= ");
        // New remote streams are appended, so the first remote participant becomes index 0 and
        // therefore the main view when a subscriber is main.
        Subscriber subscriber = new Subscriber.Builder(this, stream)
                .build();
        mSession.subscribe(subscriber);

        mSubscribers.add(subscriber);

            subscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mSubscriberStreams.put(stream, subscriber);
        fixUI();
    }
    /**
     * Rebuilds view placement from scratch. Each view is first removed from its old parent,
     * because a view can have only one parent. When a subscriber is main, the publisher and
     * subscribers 1 and up become thumbnails and subscriber 0 fills mContainer; when the publisher
     * is main, it fills mContainer and every subscriber is a thumbnail. Each thumbnail gets a
     * matching hidden placeholder at the same position.
     */
    void fixUI() {
        thumbsplaceholder.removeAllViews();
        Log.e(TAG, "======= fixUI ======= ");
        if (!userIsVisible) {
            if(mPublisher!=null) {
                ViewGroup vg = (ViewGroup) mPublisher.getView().getParent();
                if (vg != null)
                    vg.removeView(mPublisher.getView());
                // setZOrderOnTop places a thumbnail surface above the window, while
                // setZOrderMediaOverlay keeps the main surface above other media but below
                // thumbnails and controls.
                thumbscontainer.addView(mPublisher.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View placeholder = this.getLayoutInflater().inflate(R.layout.list_video_item, null);
                placeholder.setVisibility(View.INVISIBLE);
                thumbsplaceholder.addView(placeholder, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
            }
        } else {
            
            if(mPublisher!=null) {
                ViewGroup vg = (ViewGroup) mPublisher.getView().getParent();
                if (vg != null)
                    vg.removeView(mPublisher.getView());

                mContainer.addView(mPublisher.getView());
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(true);
            }

            
        }
        // Privacy covers are reapplied because the publisher view has just been moved.
        if(isPrivacyEnabled){
            setAudioMode();
        }
        for (int index = 0; index < mSubscribers.size(); index++) {
            Subscriber subscriber = mSubscribers.get(index);
            ViewGroup vg = (ViewGroup) subscriber.getView().getParent();
            if(vg!=null)
                vg.removeView(subscriber.getView());


            // Ids are reassigned on every pass so that the per-index lookups in calculateLayout
            // match the current list order after swaps.
            subscriber.getView().setId(getResIdForSubscriberIndex(index));
            if (userIsVisible) {
                // Inserting at 0 reverses the order on screen: the last subscriber in the list
                // appears first in the row.
                thumbscontainer.addView(subscriber.getView(),0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View placeholder = this.getLayoutInflater().inflate(R.layout.list_video_item, null);
                placeholder.setVisibility(View.INVISIBLE);
                thumbsplaceholder.addView(placeholder, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((GLSurfaceView) subscriber.getView()).setZOrderMediaOverlay(false);
                ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(true);
                
            } else {
                if (index == 0) {
                    mContainer.addView(subscriber.getView());
                    ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(false);
                    ((GLSurfaceView) subscriber.getView()).setZOrderMediaOverlay(true);
                } else {
                    if (mSubscribers.size() != 1) {
                        thumbscontainer.addView(subscriber.getView(),0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        View placeholder = this.getLayoutInflater().inflate(R.layout.list_video_item, null);
                        placeholder.setVisibility(View.INVISIBLE);
                        thumbsplaceholder.addView(placeholder, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((GLSurfaceView) subscriber.getView()).setZOrderMediaOverlay(false);
                        ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(true);
                    }
                }
            }


        }



        // Layout and curtain sync are queued for the UI thread because fixUI is also reached from
        // OpenTok and Ably callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calculateLayout();
                syncVideo();
            }
        });
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.e("=onStreamDropped=", "======= onStreamDropped ======= ");
        Log.e(TAG, "=======onStreamDropped: Stream======= " + stream.getStreamId() + " dropped from session " + session.getSessionId());

        // Streams with no tracked subscriber are ignored.
        Subscriber subscriber = mSubscriberStreams.get(stream);
        if (subscriber == null) {
            return;
        }
        ViewGroup vg = (ViewGroup) subscriber.getView().getParent();
        if(vg!=null)
        vg.removeView(subscriber.getView());

        mSubscribers.remove(subscriber);
        mSubscriberStreams.remove(stream);
        fixUI();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no remote participant left, a dialog tells the user to wait.
                if(mSubscribers.size() ==0) {
                    simpleDialog(getString(R.string.user_disconnected_wait));
                }
            }
        });
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {

        // Subscribes to the own published stream as a loopback, video only and without audio, so
        // the received bitrate can be measured. This subscriber is never added to mSubscribers, so
        // it is not laid out and curtain mode does not affect it.
        final Subscriber subscriber = new Subscriber.Builder(this, stream)
                .build();

        if(subscriber.getStream().getStreamId().equalsIgnoreCase(mPublisher.getStream().getStreamId())){
            setupBandwidthCheck = true;
            // sentConnected makes sure the connected signal is sent at most once, and only when an
            // invite token exists.
            if(!sentConnected) {
                if(!TextUtils.isEmpty(invite_token))
                    dataSingleton.getInstance().sendConnectedOnCall(uid, invite_token, channel);
                sentConnected = true;
            }
            subscriber.setSubscribeToVideo(true);
            subscriber.setSubscribeToAudio(false);
            mSession.subscribe(subscriber);
            
            subscriber.setVideoStatsListener(new SubscriberKit.VideoStatsListener() {
                @Override
                public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
                    // Example: if the first callback arrives at 100 s, callbacks at 106 s give a
                    // difference of 6, which is not above 6, and keep the thumbnails hidden; a
                    // callback at 107 s runs checkVideoQuality.
                    if (mStartTestTime == 0) {
                        mStartTestTime = System.currentTimeMillis() / 1000;
                    }
                    // check for initial sampling
                    checkVideoStats(subscriberVideoStats);
                    double elapsedTest =   TIME_VIDEO_TEST;
                    if (System.currentTimeMillis() / 1000 - mStartTestTime > elapsedTest) {
                        // check video quality
                        checkVideoQuality();
                    } else {
                        thumbscontainer.setVisibility(View.INVISIBLE);
                        thumbsplaceholder.setVisibility(View.INVISIBLE);
                    }
                    // Every loopback stats callback also updates the bandwidth label and possible
                    // audio-only fallback, and polls the server for an end-call status.
                    setVideoBandwidthToUI(mVideoBw);
                    getCallStatus();
                }

            });
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

    }

    private void fadeButtons(){
    }
    /**
     * Android delivers this only for configuration changes the activity declares it handles;
     * placement, curtain state and privacy covers are then reapplied to the new size.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        
        fixUI();
        syncVideo();
        if(isPrivacyEnabled){
            setAudioMode();
        }
    }
    public Handler getmHandler() {
        return mHandler;
    }


    @Override
    public void onAudioStats(PublisherKit publisherKit, PublisherKit.PublisherAudioStats[] publisherAudioStats) {
        // Each audio stats entry is fed in turn into the shared audio sample state.
        for(PublisherKit.PublisherAudioStats stats: publisherAudioStats)
        {
            checkAudioStats(stats);
        }
    }

    /**
     * Outgoing video stats are not used; video bitrate comes from the loopback subscriber instead.
     */
    @Override
    public void onVideoStats(PublisherKit publisherKit, PublisherKit.PublisherVideoStats[] publisherVideoStats) {

    }

    /**
     * Sizes the square thumbnails, constrains the main view to the full container, sets surface
     * z-order, and (re)binds tap handlers. The thumbnail edge starts at 330 px and shrinks to the
     * row width divided by the number of subscribers when that many 330 px squares would not fit.
     * Example: a 900 px row with 3 subscribers needs 990, so each thumbnail is 300. With no
     * subscribers the product is 0 and no division happens.
     */
    private void calculateLayout(){
        ConstraintSetHelper csh = new ConstraintSetHelper(R.id.main_container);
        int totalWidth = thumbscontainer.getWidth();
        int primaryheight = 330;
        int subwidth_calculated = mSubscribers.size() * primaryheight;
        if(subwidth_calculated > totalWidth)
        primaryheight = totalWidth / mSubscribers.size();

        if(userIsVisible){
            
            if (mPublisher != null) {

                if (mPublisher.getStream() != null && mPublisher.getStream().getName() != null)
                    ((TextView) (findViewById(R.id.header_title))).setText(mPublisher.getStream().getName());

                // Through ConstraintSetHelper the main view is stretched to the container's full
                // width and height; the constraints take effect when applied at the end.
                csh.layoutViewAllContainerWide(R.id.publisher_view_id, R.id.main_container);
                csh.layoutViewAllContainerHeight(R.id.publisher_view_id, R.id.main_container);

                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
            }
            
            for (int index = 0; index < mSubscribers.size(); index++) {
                ((GLSurfaceView)findViewById(getResIdForSubscriberIndex(index))).setZOrderOnTop(true);
                ((GLSurfaceView)findViewById(getResIdForSubscriberIndex(index))).setZOrderMediaOverlay(false);
            }
            
        }else{
            
            if (mSubscribers.size() > 0) {

                ((TextView) (findViewById(R.id.header_title))).setText(mSubscribers.get(activePublisher).getStream().getName());
                csh.layoutViewAllContainerWide(getResIdForSubscriberIndex(activePublisher), R.id.main_container);
                csh.layoutViewAllContainerHeight(getResIdForSubscriberIndex(activePublisher), R.id.main_container);
            }
            if(mPublisher!=null) {

            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
            }

            for (int index = 0; index < mSubscribers.size(); index++) {
                if(index==0){
                    ((GLSurfaceView)findViewById(getResIdForSubscriberIndex(index))).setZOrderOnTop(false);
                    ((GLSurfaceView)findViewById(getResIdForSubscriberIndex(index))).setZOrderMediaOverlay(true);
                }else {
                    ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(index))).setZOrderOnTop(true);
                    ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(index))).setZOrderMediaOverlay(false);
                }
            }

        }
        setupLayoutParams(primaryheight);

        for (int index = 0; index < mSubscribers.size(); index++) {
            final int finalIndex = index;
            Subscriber subscriber = mSubscribers.get(index);
            // Handlers are rebound on every call so finalIndex matches the current order. Tapping
            // the main subscriber only brings back hidden buttons; tapping any other subscriber
            // swaps it to index 0 and makes it main. Example: with [A,B,C], tapping C gives
            // [C,B,A] with C main. While the publisher is main, tapping index 0 swaps it with
            // itself and simply makes it main.
            subscriber.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(finalIndex==0 && !userIsVisible){
                        if(!buttonsAreHidden)
                            fadeButtons();
                        else
                            checkIfHidden();
                    }else {

                        Collections.swap(mSubscribers, 0, finalIndex);
                        userIsVisible = false;
                        fixUI();
                    }

                }
            });
        }
        if(mPublisher!=null) {
            // Tapping the own thumbnail makes the publisher the main view; tapping it while it is
            // already main only brings back hidden buttons.
            mPublisher.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userIsVisible) {
                        if(!buttonsAreHidden)
                            fadeButtons();
                        else
                        checkIfHidden();
                    } else {
                        userIsVisible = true;
                        fixUI();
                    }

                }
            });
        }
        // Placeholders get the same square size as the thumbnails so they cover them exactly.
        for(int ii=0; ii<thumbsplaceholder.getChildCount(); ii++){
            View v = thumbsplaceholder.getChildAt(ii);
            v.setLayoutParams(new LinearLayout.LayoutParams(primaryheight, primaryheight));
        }

        csh.applyToLayout(mContainer, false);

        mContainer.requestLayout();
    }

    /**
     * Gives each thumbnail a square LinearLayout size and sets its z-order; the main view's size
     * is left to the constraint set from calculateLayout.
     */
    private void setupLayoutParams(int primaryheight) {

        if(mPublisher!=null) {
            if (userIsVisible) {
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(true);
            } else {
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
                mPublisher.getView().setLayoutParams(new LinearLayout.LayoutParams(primaryheight, primaryheight));
            }
        }
        for (int index = 0; index < mSubscribers.size(); index++) {
            Subscriber subscriber = mSubscribers.get(index);
            if (userIsVisible) {
                ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(true);
                ((GLSurfaceView) subscriber.getView()).setZOrderMediaOverlay(false);
                subscriber.getView().setLayoutParams(new LinearLayout.LayoutParams(primaryheight, primaryheight));
            } else {
                if (index == 0) {
                    ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(false);
                    ((GLSurfaceView) subscriber.getView()).setZOrderMediaOverlay(true);
                } else {
                    ((GLSurfaceView) subscriber.getView()).setZOrderMediaOverlay(false);
                    ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(true);
                    subscriber.getView().setLayoutParams(new LinearLayout.LayoutParams(primaryheight, primaryheight));
                }
            }
        }
    }

    /**
     * Unsubscribes and destroys each subscriber, unpublishes and destroys the publisher, then
     * disconnects. It does nothing when no session was ever built, for example while permissions
     * are still pending. mPublisher is nulled so later calls skip it, but the subscriber list is
     * kept.
     */
    private void disconnectSession() {
        printNetworkSpeed();
        if (mSession == null) {
            return;
        }

        if (mSubscribers.size() > 0) {
            for (Subscriber subscriber : mSubscribers) {
                if (subscriber != null) {
                    mSession.unsubscribe(subscriber);
                    subscriber.destroy();
                }
            }
        }

        if (mPublisher != null) {
            mSession.unpublish(mPublisher);
            mPublisher.destroy();
            mPublisher = null;
        }
        mSession.disconnect();
    }

    /**
     * Public hook that re-enters the Ably channel once the singleton's banner status is Connected.
     */
    public void updateBanner(){
        if(dataSingleton.getInstance().currentBannerStatus == dataSingleton.BannerStatus.Connected){
            enterVideoChannel();
        }
    }

    private void showReconnectionDialog(boolean show) {

        if(show)
            findViewById(R.id.tvReconnect).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.tvReconnect).setVisibility(View.GONE);
        printNetworkSpeed();
        // Besides the banner toggle, the session is resumed and the layout recomputed whenever a
        // session exists.
        if (mSession != null) {
            mSession.onResume();
            calculateLayout();
        }
    }

    /**
     * Runs a location check 20 seconds later. The getCall callback schedules the next check, which
     * makes it repeat, and the handler is kept so onDestroy can cancel pending runs.
     */
    private void getUserLocation() {
        handlerLocation= new Handler();

        handlerLocation.postDelayed(new Runnable() {
            @Override
            public void run() {

                checkLocation(new GetCurrentLocationData() {
                    @Override
                    public void getLocation(Location location) {
                        // Locations are compared by reference, so any new Location object counts
                        // as a change even with the same coordinates; the first change sends a PUT
                        // and every change sends a POST.
                        if (mLocation == null || (mLocation != null && mLocation != location)) {
                            mLocation = location;
                            if (!locUpdated) {
                                sendUserLocation();
                            }
                            sendUserLocationContinue();
                            printNetworkSpeed();
                        }
                    }

                    @Override
                    public void getCall(boolean iscall) {
                        getUserLocation();
                        printNetworkSpeed();
                    }
                });
            }
        }, 20000);
    }

    /**
     * Sends the inherited currentLocation, not the callback's object, with address parts 1 to 5
     * resolved by getAddressFromLatLng. Any successful HTTP response sets locUpdated, so later
     * changes skip this PUT.
     */
    private void sendUserLocation(){

        try{
            JSONObject postData = new JSONObject();
            postData.put("latitude", currentLocation.getLatitude());
            postData.put("longitude",currentLocation.getLongitude());
            postData.put("user_id", dataSingleton.getInstance().currentPatient.getId());
            postData.put("uid", uid);
            postData.put("address", getAddressFromLatLng(currentLocation, 1));
            postData.put("city", getAddressFromLatLng(currentLocation, 2));
            postData.put("location_state", getAddressFromLatLng(currentLocation, 3));
            postData.put("country", getAddressFromLatLng(currentLocation, 4));
            postData.put("zip", getAddressFromLatLng(currentLocation, 5));
            ARHTTPClient.put("patient/geolocation", postData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        locUpdated = true;
                        if(response.getString("result").equalsIgnoreCase("success")){
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as sendUserLocation, but sent as a POST on every location change; the response
     * result is ignored.
     */
    private void sendUserLocationContinue(){

        try{
            JSONObject postData = new JSONObject();
            postData.put("latitude", currentLocation.getLatitude());
            postData.put("longitude",currentLocation.getLongitude());
            postData.put("user_id", dataSingleton.getInstance().currentPatient.getId());
            postData.put("uid", uid);
            postData.put("address", getAddressFromLatLng(currentLocation, 1));
            postData.put("city", getAddressFromLatLng(currentLocation, 2));
            postData.put("location_state", getAddressFromLatLng(currentLocation, 3));
            postData.put("country", getAddressFromLatLng(currentLocation, 4));
            postData.put("zip", getAddressFromLatLng(currentLocation, 5));
            ARHTTPClient.post("patient/geolocation", postData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        if(response.getString("result").equalsIgnoreCase("success")){
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the platform permission dialog directly with request code 1101, and only when camera or
     * microphone is still missing.
     */
    private void requestAppPermissions() {
        String[] permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        if(hasCameraPermissions() && hasAudioPermissions())
            return;
        else
        {
            ActivityCompat.requestPermissions(this, permissions,1101);
        }
    }

    private boolean hasCameraPermissions() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAudioPermissions() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports the call as "left" for this uid over HTTP and finishes once the server answers
     * "success"; failures are ignored.
     */
    private void endCallWithoutAbly() {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("status", "left");
            Log.e("===endCall Params===", "==========endCallWithoutAbly VideoChat==========" + params.toString());
            ARHTTPClient.put("video-session/invite-call", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                    try {
                        Log.e("====endCall====", "==========endCallWithoutAbly VideoChat==========" +response.toString());
                        if (response.getString("result").equalsIgnoreCase("success")) {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    boolean forceLeaving = false;


    /**
     * Polls the call status over HTTP. Only a "success" result whose data says the call ended
     * triggers a toast, the teardown and finish; a missing "result" leaves it empty and changes
     * nothing.
     */
    private void getCallStatus(){
        RequestParams params = new RequestParams();
        ARHTTPClient.get("video-session/video-call-status?uid=" + uid, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==getCallStatus===", "======= getCallStatus =========" +response.toString());
                Gson gson = new Gson();

                GetUserCallStatusResponse getUserCallStatusResponse = gson.fromJson(String.valueOf(response), GetUserCallStatusResponse.class);
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success") && getUserCallStatusResponse.getData().getEndCall())
                {
                    if (!isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.call_ended, Toast.LENGTH_LONG).show();
                    disconnectAndEndCall();
                    finish();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
            }

        });
    }

    /**
     * For video channels the end is signalled twice, through the singleton's deny and through the
     * HTTP "left" status; other channels use only the HTTP call.
     */
    private void disconnectAndEndCall() {
        disconnectSession();
        dataSingleton.getInstance().inCall = false;
        dataSingleton.getInstance().videoChatActivity = null;
        if(channel.contains("video"))
            dataSingleton.getInstance().denyCall(uid, invite_token, channel);
        endCallWithoutAbly();
    }

    private void printNetworkSpeed(){
    }

    Runnable runnable;

    /**
     * Cancels any pending hide runnable and shows the buttons if they are hidden; it returns early
     * while a hide is in progress.
     */
    private void checkIfHidden() {
        if(isDissapearing)
            return;

        if (runnable != null)
            handler.removeCallbacks(runnable);

        if (buttonsAreHidden || isDissapearing) {
            isDissapearing = false;
            showButtons();
        }
    }

    /**
     * The hidden flag is cleared only 300 ms after the fade-in starts, so taps during the fade
     * still see the buttons as hidden.
     */
    private void showButtons() {
        if(buttonsAreHidden) {
            (findViewById(R.id.headeractions)).setVisibility(View.VISIBLE);
            Animation startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
            (findViewById(R.id.headeractions)).startAnimation(startAnimation);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                buttonsAreHidden = false;
                }
            }, 300);
        }
    }

    Handler handlerLocation;
    Handler handler = new Handler();
    boolean isDissapearing = false;
    boolean buttonsAreHidden = false;

    /**
     * The empty body does not call the default back handling, so the back key does not close the
     * call; leaving goes through the hang-up button or the teardown paths.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Guards the one-time connected signal sent from onStreamCreated.
     */
    boolean sentConnected = false;
}
