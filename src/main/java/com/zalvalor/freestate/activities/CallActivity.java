/*
 * Runs the incoming-call screen. It plays a looping ringtone and lets the user accept or deny, and
 * it closes itself when the call times out or the server reports that the other side has ended it.
 * Intent extras are copied into fields that every callback reads, and the activity registers
 * itself and an inCall flag in dataSingleton. Channel names containing "video" are handled through
 * dataSingleton's accept, deny and start calls. Other calls report their status with a PUT to
 * video-session/invite-call. Two GET requests poll for changes by re-issuing themselves from their
 * own success callbacks, and a session lookup subscribes to the realtime channel.
 */
package com.zalvalor.freestate.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.videoinvite.GetVideoCallUserStatusDTO;
import com.zalvalor.freestate.models.videoinvite.VideoCallUserStatusData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled from the launching Intent in onCreate and then read or overwritten by the
 * anonymous callbacks below.
 */
public class CallActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * The substring "video" in this name chooses between the dataSingleton path and the plain HTTP
     * status path in every accept, deny and timeout branch.
     */
    String channel = "";
    String callerName = "";
    String uid = "";
    String invite_token = "";
    /**
     * Starts as the session_id extra and is replaced by getSession when the server returns a
     * session, so it only differs from the extra after that request succeeds.
     */
    String sessionId = "";
    String sessionToken = "";
    String tokboxKey = "";
    /**
     * Used only by getSessionStatus as the session_id query value.
     */
    String video_session_id = "";
    /**
     * Set by the accept button so that getPendingCall neither re-polls nor closes the screen after
     * the user has answered.
     */
    boolean isAccepted = false;

    /**
     * The ringtone player. playBeep creates it and stopBeep stops and releases it.
     */
    MediaPlayer m;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // Marks a call screen as showing; it is set back to false on deny, timeout, back press and
        // server-side end.
        dataSingleton.getInstance().inCall = true;
        // onDestroy clears this reference only while it still points at this instance.
        dataSingleton.getInstance().callActivity = this;

        // The Intent must carry extras, because getExtras returning null would make the next line
        // throw.
        final Bundle extras = getIntent().getExtras();
        channel = extras.getString("channel");
        callerName = extras.getString("callerName");
        uid = extras.getString("uid");
        invite_token = extras.getString("invite_token");
        sessionId = extras.getString("session_id");
        sessionToken = extras.getString("recipient_token");
        uid = extras.getString("recipient_uid");
        video_session_id = extras.getString("video_session_id");

        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tokboxKey = tinyDB.getString("tokbox_api_key");

        // Publishes the active call's identity in the singleton for code outside this activity.
        dataSingleton.getInstance().ActiveUid = uid;
        dataSingleton.getInstance().ActiveToken = invite_token;
        dataSingleton.getInstance().ActiveChannel = channel;

        ((TextView) findViewById(R.id.callername)).setText("Dr. " + callerName);
        // Accepting marks the call first and then waits 600 ms before starting the chat, with the
        // progress indicator covering the gap.
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIndicator();
                // Set before any request so a getPendingCall response arriving meanwhile cannot
                // close the screen.
                isAccepted = true;
                if (channel.contains("video")) {
                    // On the video path the acceptance is sent immediately, while the chat itself
                    // starts after the delay.
                    dataSingleton.getInstance().acceptCall(uid, invite_token);
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator();
                        if (channel.contains("video")) {
                            dataSingleton.getInstance().startVideoChat(channel, callerName, uid, invite_token, sessionId, sessionToken);
                        } else {
                            joinCallWithoutAbly();
                        }

                        // The ringtone is stopped before finish so it does not keep looping after
                        // the screen is gone.
                        stopBeep();
                        finish();
                    }
                }, 600);

            }
        });

        // Thirty-second ring timeout. isFinishing is true once accept, deny or a poll has already
        // called finish, so the timeout only reports a miss for a screen that is still open.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (channel.contains("video")) {
                        dataSingleton.getInstance().denyCall(uid, invite_token, channel);
                    } else {
                        endCallWithoutAblyTimeOut();
                    }

                    stopBeep();
                    finish();
                    dataSingleton.getInstance().inCall = false;
                }
            }
        }, 30000);

        // Denying closes the screen at once; the non-video status request completes in the
        // background.
        findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (channel.contains("video")) {
                    dataSingleton.getInstance().denyCall(uid, invite_token, channel);
                } else {
                    endCallWithoutAbly("declined");
                }

                stopBeep();
                dataSingleton.getInstance().inCall = false;
                finish();
            }
        });

        getSupportActionBar().hide();
        setTitle("");

        // After 500 ms it shows the indicator and starts both the pending-invite poll and the
        // session lookup. Any exception from showIndicator is caught so the two requests are still
        // issued.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showIndicator();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getPendingCall();
                getSession();
            }
        }, 500);

        // Ringing and the invite-status poll start immediately, ahead of the delayed requests
        // above.
        playBeep();
        getSessionStatus();
    }

    /**
     * Does nothing unless the realtime client reports a connection. Otherwise it stores the
     * channel in the singleton, subscribes to its messages and enters presence. An AblyException
     * is only logged.
     */
    void enterVideoChannel() {
        if (dataSingleton.getInstance().isAblyConnected) {
            dataSingleton.getInstance().channelVideo = dataSingleton.getInstance().client.channels.get(channel);

            try {
                dataSingleton.getInstance().channelVideo.subscribe(new Channel.MessageListener() {
                    @Override
                    public void onMessage(Message messages) {
                        Log.w("new Message", messages.name);
                        if (!isFinishing()) {
                            // Message names are matched by substring, so a name like "declined"
                            // also takes this branch. Both "decline" and "leave" end the ringing
                            // exactly like the deny button.
                            if (messages.name.contains("decline")) {
                                dataSingleton.getInstance().denyCall(uid, invite_token, channel);
                                stopBeep();
                                finish();
                                dataSingleton.getInstance().inCall = false;
                            } else if (messages.name.contains("leave")) {
                                dataSingleton.getInstance().denyCall(uid, invite_token, channel);
                                stopBeep();
                                finish();
                                dataSingleton.getInstance().inCall = false;
                            } else if (messages.name.contains("enter")) {
                                Log.w("enter", messages.data.toString());
                            }
                        }
                    }
                });
                // Announces this device on the channel with the singleton's encoded presence
                // payload. A presence error is ignored.
                dataSingleton.getInstance().channelVideo.presence.enter(
                        dataSingleton.getInstance().encodeHash(dataSingleton.getInstance().presenseMessage()), new CompletionListener() {
                            @Override
                            public void onSuccess() {
                                Log.w("connected", "a");
                            }

                            @Override
                            public void onError(ErrorInfo reason) {

                            }
                        });
            } catch (AblyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any player that is still playing is stopped and released before a new one is created. The
     * new one loops at full volume until stopBeep.
     */
    public void playBeep() {
        Log.e("===playBeep 1===", "==========playBeep 1==========");
        try {
            if (m != null && m.isPlaying()) {
                m.stop();
                m.release();
            }

            m = MediaPlayer.create(this, R.raw.call);
            m.setVolume(1.0f, 1.0f);
            m.setLooping(true);
            m.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is released only if it is playing. If m is still null, the resulting exception is
     * absorbed by the catch.
     */
    public void stopBeep() {
        try {
            if (m.isPlaying()) {
                m.stop();
                m.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * super.onBackPressed already finishes the activity. The status report that follows treats
     * leaving by back as a deny on the video path and as "timedout" otherwise.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (channel.contains("video")) {
            dataSingleton.getInstance().denyCall(uid, invite_token, channel);
        } else {
            endCallWithoutAblyTimeOut();
        }
        dataSingleton.getInstance().inCall = false;
        stopBeep();
        finish();
    }

    /**
     * Looks up the video session for uid. On success it records the session id, the server id and
     * the timestamp, picks this user's token, and then joins the realtime channel.
     */
    private void getSession() {
        RequestParams params = new RequestParams();

        ARHTTPClient.get("video-session?uid=" + uid, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                // Hides the indicator 200 ms after the response, whether or not the result is a
                // success.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator();
                    }
                }, 200);

                Log.w("rsp", rsp.toString());
                String resp = "";
                try {
                    resp = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If "result" is missing, resp stays empty and the session is not parsed.
                if (resp.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = rsp.getJSONObject("data");
                        JSONObject video_session = data.getJSONObject("video_session");
                        sessionId = video_session.getString("session_id");
                        dataSingleton.getInstance().videoId = video_session.getString("id");
                        dataSingleton.getInstance().videoTimestamp = video_session.getString("timestamp");
                        JSONArray users = video_session.getJSONArray("users");

                        // Users are compared by uid ignoring case, and the last match wins. For
                        // example, with uid "B" and users [{uid "A", token "t1"}, {uid "b", token
                        // "t2"}], sessionToken becomes "t2".
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            String uid_new = user.getString("uid");
                            String video_token = user.getString("token");

                            if (uid_new.equalsIgnoreCase(uid)) {
                                sessionToken = video_token;
                            }
                        }

                        // The channel is joined only after every field above parsed; a missing key
                        // skips this through the catch.
                        enterVideoChannel();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed lookup only hides the indicator, so the call keeps ringing without a
                // channel subscription.
                hideIndicator();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog so it does not outlive the activity.
        Log.d(TAG, "onDestroy");
        if (prog != null) {
            prog.dismiss();
        }
        // The identity check keeps a newer call screen that has already replaced this one in the
        // singleton from being unregistered.
        if (dataSingleton.getInstance().callActivity == this) {
            dataSingleton.getInstance().callActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Reports "joined" and, once the server answers "success", opens VideoChatActivity. A failure
     * shows a toast, as the ringing screen has already been finished by the accept handler.
     */
    private void joinCallWithoutAbly() {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", uid);
            object.put("status", "joined");

            // Uses the same endpoint as the decline and timeout reports; only the status value
            // differs.
            ARHTTPClient.put("video-session/invite-call", object, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String result = "";
                    try {
                        result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            stopBeep();

                            //After joining call
                            videoCallJoin();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getBaseContext(), "Please try again later", Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the chat with an empty channel and caller name. The session id and token come from
     * getSession if it succeeded, otherwise from the extras.
     */
    private void videoCallJoin() {
        Intent i = new Intent(CallActivity.this, VideoChatActivity.class);
        i.putExtra("channel", "");
        i.putExtra("callerName", "");
        i.putExtra("uid", uid);
        i.putExtra("invite_token", invite_token);
        i.putExtra("sessionId", sessionId);
        i.putExtra("sessionToken", sessionToken);
        startActivity(i);
        // Finishing removes the ringing screen from the back stack behind the chat.
        finish();
    }

    /**
     * Reports the given status, such as "declined" or "left", for uid. It finishes on a "success"
     * result and ignores a failure. Its callers also call finish right away, so the screen closes
     * either way.
     */
    private void endCallWithoutAbly(final String status) {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", uid);
            object.put("status", status);

            Log.e("===endCall Params===", "==========endCallWithoutAbly VideoChat==========" + object.toString());
            ARHTTPClient.put("video-session/invite-call", object, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String result = "";
                    try {
                        Log.e("====endCall====", "==========endCallWithoutAbly VideoChat==========" + response.toString());
                        result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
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

    /**
     * Same request as endCallWithoutAbly with the status fixed to "timedout". It is used by the
     * 30-second timer, back press and getSessionStatus when the call ended without a "left"
     * status.
     */
    private void endCallWithoutAblyTimeOut() {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", uid);
            object.put("status", "timedout");

            Log.e("===endCall Params===", "==========endCallWithoutAbly VideoChat==========" + object.toString());
            ARHTTPClient.put("video-session/invite-call", object, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String result = "";
                    try {
                        Log.e("====endCall====", "==========endCallWithoutAbly VideoChat==========" + response.toString());
                        result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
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

    /**
     * Polls the pending invites for the current patient. While the list is non-empty and the call
     * is not accepted, it requests again straight from the callback with no delay. An empty list
     * closes the unanswered screen.
     */
    public void getPendingCall() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("video-session/pending-invites" + "?patient=" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                String resp = "";
                Log.e("==callActivity===", "==========callActivity getPendingCall==========" + rsp.toString());
                try {
                    // The result value is read but not checked; a missing "data" or
                    // "video_session" key throws and ends the polling.
                    resp = rsp.getString("result");
                    JSONObject jsonObjectData = rsp.getJSONObject("data");
                    JSONArray arrVideoSession = jsonObjectData.getJSONArray("video_session");
                    if (arrVideoSession != null && arrVideoSession.length() > 0) {
                        if (!isAccepted)
                            getPendingCall();
                    } else {
                        Log.e("==callActivity===", "==========callActivity getPendingCall finish==========");
                        if (!isAccepted) {
                            stopBeep();
                            finish();
                            dataSingleton.getInstance().inCall = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("==callActivity===", "==========callActivity getPendingCall JSONException==========");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request is only logged, and no further poll is issued.
                Log.e("==callActivity===", "==========callActivity getPendingCall errorResponse==========");
            }
        });
    }

    /**
     * Polls the invite status of video_session_id and decides from the users' types and statuses
     * whether to keep ringing, stay silent or end the call.
     */
    private void getSessionStatus() {
        RequestParams params = new RequestParams();

        ARHTTPClient.get("video-session/invite-call?session_id=" + video_session_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                String resp = "";

                Log.e("==OutgoingCallNew===", "======= OutgoingCallNew =========" + rsp.toString());

                String pending = "", joined = "", left = "";

                // This is parsed before the result check. A missing "data" object leaves the user
                // list null.
                GetVideoCallUserStatusDTO sessionStatusDTO = new Gson().fromJson(String.valueOf(rsp), GetVideoCallUserStatusDTO.class);
                List<VideoCallUserStatusData> videoCallUsers = sessionStatusDTO.getData() != null ? sessionStatusDTO.getData().getUsers() : null;

                try {
                    resp = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Any result other than "success" ends the polling without closing the screen.
                if (resp.equalsIgnoreCase("success")) {
                    // A user with a null status throws inside the loop, and the outer catch ends
                    // the polling.
                    try {
                        String message = "";
                        if (videoCallUsers != null && !videoCallUsers.isEmpty()) {
                            // For example, [hcp "declined" named N] sets a declined message with N
                            // and leaves left empty, so a toast is shown and a "timedout" report
                            // is sent. [hcp "left"] shows the call-ended text and reports "left".
                            for (int i = 0; i < videoCallUsers.size(); i++) {

                                if (videoCallUsers.get(i).getType() != null && videoCallUsers.get(i).getType().equalsIgnoreCase("hcp")) {
                                    if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("pending")) {
                                        pending = "true";
                                    } else if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("joined")) {
                                        joined = "true";
                                    } else if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("declined")) {
                                        message = getString(R.string.declined_call_dynamic_text, videoCallUsers.get(i).getUserName());
                                    } else if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("left")) {
                                        message = getString(R.string.hcp_call_ended);
                                        left = "true";
                                    }
                                } else if (videoCallUsers.get(i).getType() != null && videoCallUsers.get(i).getType().equalsIgnoreCase("patient")) {
                                    // When the patient side has ended the call, no message is shown
                                    if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("declined")) {
                                        message = "";
                                        break;
                                    } else if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("timeout")) {
                                        message = "";
                                        break;
                                    } else if (videoCallUsers.get(i).getStatus().equalsIgnoreCase("left")) {
                                        message = "";
                                        left = "true";
                                        break;
                                    }
                                }
                            }
                        }

                        // Once an hcp has joined, nothing is done and polling stops.
                        if (joined.equalsIgnoreCase("true")) {
                        } else {
                            // Only when no hcp is pending or joined is the call treated as over.
                            if (!pending.equalsIgnoreCase("true")) {
                                if (!TextUtils.isEmpty(message)) {
                                    if (!isFinishing()) {
                                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (left.equalsIgnoreCase("true")) {
                                    endCallWithoutAbly("left");
                                } else {
                                    endCallWithoutAblyTimeOut();
                                }
                                stopBeep();
                                finish();
                                dataSingleton.getInstance().inCall = false;
                            } else {
                                // The re-poll is issued straight from the callback with no delay,
                                // as long as an hcp is still pending.
                                getSessionStatus();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request hides the indicator and ends this poll.
                hideIndicator();
            }
        });
    }
}
