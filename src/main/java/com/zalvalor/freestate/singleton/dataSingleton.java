/*
 * Holds the patient app's shared state in one eagerly created instance that activities, HTTP
 * callbacks and realtime listeners all read and write: booking selections, registration and
 * insurance fields, references to live screens, and lists cached with TinyDB. It also runs the
 * Ably realtime connection. connectAbly posts to the "ably" endpoint for a token,
 * connectABlyWithToken builds the client, and its state listener maps each connection state onto
 * BannerStatus, which connectionUpdated pushes to every registered screen. Once connected, it
 * enters presence on the patient's two channels and listens for "invite" and "start_chat"
 * messages, which start CallActivity or ChatActivity from main. checkConnection and
 * checkAblyStatus form a five-second polling loop that reconnects while a login token exists.
 */
package com.zalvalor.freestate.singleton;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.activities.CallActivity;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.VideoChatActivity;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.MyVitalsFragment;
import com.zalvalor.freestate.fragments.WaitingRoomFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stripe.android.model.Token;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.realtime.ConnectionStateListener;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance. Its fields are public and have no locking, so every caller
 * shares and mutates the same values.
 */
public class dataSingleton {
    /**
     * Boxed Boolean, so it stays null until a booking screen sets it.
     */
    public Boolean appointmentsIsVirtual;
    public HCP appointmentsSelectedHcp;
    public Date appointmentsSelectedDate;
    public JSONObject appointmentsSelectedSlot;
    public JSONObject appointmentsSelectedSlotEdited;
    public JSONArray appointmentsSelectedSlots;
    public HCP hcpToDelete;
    public HCP selectedAppointmentHCP;
    public JSONObject newPrimaryHCP;
    /**
     * A live screen reference; null means that screen is not registered. Every method here that
     * starts an activity uses main as the Context and does nothing while it is null.
     */
    public MainActivity main = null;
    /**
     * getPendingCall treats a null value here and in videoChatActivity as "no call screen open"
     * and clears inCall on that basis.
     */
    public CallActivity callActivity = null;
    public ChatActivity chatActivity = null;
    public VideoChatActivity videoChatActivity = null;
    public AppointmentsActivity appointmentsActivity = null;
    public WaitingRoomActivity waitingRoomActivity = null;
    public ArrayList<DataPoint> heartRatePoints = new ArrayList<>();
    public ArrayList<DataPoint> bloodPressurePoints = new ArrayList<>();
    public MyVitalsFragment myVitals = null;
    /**
     * Set on the first "start_chat" message so later ones do not open another ChatActivity;
     * nothing in this class sets it back to false.
     */
    public boolean startedChatFromWaitingRoom = false;
    /**
     * Read by handleNotification and handleNotificationFirebase. It starts as an empty object, so
     * their logging of toString works before any payload is stored.
     */
    public JSONObject notificationPayload = new JSONObject();
    public boolean showedNotification = false;
    public String fName = "";
    public String lName = "";
    public String password = "";
    public String email = "";
    public String couponapplied = "";
    public JSONObject selectedPlan = new JSONObject();
    public Token CCToken = null;
    public String plaidToken = "";
    public String plaidId = "";
    public Patient currentPatient = null;
    public JSONObject currentEnvelope = new JSONObject();
    public ArrayList<String> terms = new ArrayList<>();
    public String termsId = "";
    public  String docusignEvent = "";
    public boolean showTimeZoneAlert = true;
    boolean skipShowConnected = false;
    public ArrayList<String> chatHCPSOnline = new ArrayList<>();
    public ArrayList<String> chatPATSOnline = new ArrayList<>();
    public ArrayList<JSONObject> chatUsers = new ArrayList<>();
    /**
     * The connection listener calls connected() on the connected state and disconnected() on
     * failed, disconnected, closed and suspended, each time only when ablyInterface is non-null.
     */
    public interface AblyInterface{
        void connected();
        void disconnected();
    }
    /**
     * Holds a single listener, so assigning a new one replaces the previous one.
     */
    public AblyInterface ablyInterface;
    /**
     * Created when the class initialises. The private constructor keeps this the only instance.
     */
    private static dataSingleton Instance = new dataSingleton();
    public String insuranceProviderType = "";
    public String insuranceGroupNumber = "";
    public String insuranceAddress = "";
    public String insuranceDOB = "";
    public String insuranceExpiryDate ="";
    public String insuranceProvider = "";
    public String insuranceNumber = "";
    public String insuranceHolder = "";
    public String insuranceHolderLastName = "";
    public ArrayList<Attachment> insuranceCards = new ArrayList<>();
    public ArrayList<Attachment> insuranceSecondCards = new ArrayList<>();
    /**
     * Blocks a second incoming-call screen. An invite message or a pending invite sets it to true
     * when it starts CallActivity.
     */
    public boolean inCall = false;
    public boolean isCallClosed = false;
    public String ActiveUid = "";
    public String ActiveToken = "";
    public String ActiveChannel = "";
    public boolean hideBanner = false;
    public WaitingRoomFragment waitingRoomFragment =null;
    /**
     * Set to true when a notification arrives while main is null, and set to false once a handler
     * gets past the login check. Nothing in this class replays the payload, so the flag only
     * records that it is still waiting.
     */
    public boolean handlePendingNotification =false;
    /**
     * Set to true when a call notification arrives before Ably is connected. connectABlyWithToken
     * consumes it and runs getPendingCall before it builds the new client.
     */
    boolean getPendingCall = false;
    boolean getPendingChats = false;
    public static dataSingleton getInstance() {
        return Instance;
    }
    /**
     * Set by setupHCPs to the entry flagged is_primary, or to the first entry when none is
     * flagged.
     */
    public HCP primaryHCP;
    /**
     * These key names are shared between the save methods, setupHCPs and getInfoFromCache.
     * Changing one orphans the value already cached under the old name.
     */
    private static String APPOINTMENTSKEY = "appointments";
    private static String HCPSKEY = "hcps";
    private static String PATIENTKEY = "patient";
    private static String LANGUAGESKEY = "languages";
    private static String SPECIALTIESKEY = "specialties";
    private static String TIMEZONESKEY = "timezones";
    /**
     * Becomes true the first time a connected state is reached. After that, checkAblyStatus calls
     * client.connect on the existing client instead of fetching a new token.
     */
    public boolean ablyIsSetup = false;
    /**
     * Stored when the connection reaches connected and cleared on disconnected.
     */
    String ablyRecoveryKey = "";
    public Timer globalTimer = null;
    public ArrayList<String> appointmentDates = new ArrayList<>();
    /**
     * Set when a notification starts ChatActivity. On the next connected state,
     * chatActivity.setupChannel runs without its setupChannels flag being cleared first.
     */
    boolean setupChatRooms = false;
    boolean setupConnectionListeners = false;
    /**
     * Replaced on each successful token fetch; connectAbly closes the previous client before it
     * requests a new token.
     */
    public AblyRealtime client;
    public ArrayList<JSONObject> myChats = null;
    /**
     * Named "patient-pub:<id>" and "patient-sub:<id>" by setupChannels and null until the first
     * connection. Only sendConnectedOnCall checks channelPublish for null before it publishes.
     */
    public Channel channelPublish;
    public Channel channelSusbcribe;
    public Channel channelVideo;
    public Channel channelWaitingRoom;
    /**
     * True only from the connected state until the next failed, disconnected, closed or suspended
     * state, or until an offline state change.
     */
    public boolean isAblyConnected = false;
    public boolean receivedToken = false;
    /**
     * Guard that keeps connectAbly from starting a second token request. It is set just before the
     * POST and cleared on a failed request, a non-success result, a JSON error and every terminal
     * connection state.
     */
    public boolean connecting = false;
    public Channel channelRoom;
    public boolean hasActiveSubscription = true;
    public String videoId = "";
    public String videoTimestamp = "";
    /**
     * Filled by getExistingCall from the existing-session response; each successful response
     * blanks them all first.
     */
    public String existingCalluid = "", existingCallinviteToken = "", existingCalltoken = "", existingCallroom = "", existingCallsessionID = "", existingCalltimestamp = "", existingCallvideoID = "";
    /**
     * Starts as None, which has an empty title and message and the same colour as Connected.
     */
    public BannerStatus currentBannerStatus = BannerStatus.None;
    public boolean isOtherPolicyApproved = false;
    private dataSingleton() {
    }

    /**
     * Closing the client leads to the closed state, which clears isAblyConnected and connecting.
     * The client reference is kept, so a later checkAblyStatus while online will call
     * client.connect on it.
     */
    public void disconnectAbly() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Does nothing when main is null. The receiving activity must read the extras under exactly
     * these six key names.
     */
    public void startVideoChat(String channel, String callerName, String uid, String invite_token, String sessionId, String sessionToken) {
        if (main != null) {
            Intent newChatActivity = new Intent(main, VideoChatActivity.class);

            newChatActivity.putExtra("channel", channel);
            newChatActivity.putExtra("callerName", callerName);
            newChatActivity.putExtra("uid", uid);
            newChatActivity.putExtra("invite_token", invite_token);
            newChatActivity.putExtra("sessionId", sessionId);
            newChatActivity.putExtra("sessionToken", sessionToken);

            main.startActivity(newChatActivity);
        }
    }

    /**
     * Called after each banner status change. Every registered screen redraws its banner from
     * currentBannerStatus, and main also re-runs its fragment's onStart, so main.mFragment must be
     * non-null whenever main is set.
     */
    public void connectionUpdated() {
        if(main != null){
            main.updateBanner();
            main.mFragment.onStart();
        }
        if(chatActivity != null){
            chatActivity.updateBanner();
        }

        if (appointmentsActivity != null) {
            appointmentsActivity.updateBanner();
        }

        if (waitingRoomActivity != null) {
            waitingRoomActivity.updateBanner();
        }

        if (videoChatActivity != null) {
            videoChatActivity.updateBanner();
        }
        }

    public void updateChat() {
        if (chatActivity != null) {
            chatActivity.baseInit();
        }
    }

    /**
     * Each BannerStatus constant is handled explicitly, so the final empty return is reached only
     * if a new constant is added without a branch here.
     */
    public String getBannerStatusTitle()
    {
        if (currentBannerStatus == BannerStatus.NoNetwork) {
            return "No Network Detected";
        }
        else if (currentBannerStatus == BannerStatus.Connecting) {
            return "Connecting";
        }
        else if (currentBannerStatus == BannerStatus.Reconnecting) {
            return "Reconnecting";
        }
        else if (currentBannerStatus == BannerStatus.Disconnected) {
            return "Disconnected";
        }
        else if (currentBannerStatus == BannerStatus.None) {
            return "";
        }
        else if (currentBannerStatus == BannerStatus.Connected) {
            return "Connected";
        }

        return "";
    }

    /**
     * Returns a hex colour string for the banner background. None and Connected share one value,
     * and any constant without a branch falls back to the same value as Connecting.
     */
    public String getStatusBannerBackgroundHex() {
        if (currentBannerStatus == BannerStatus.NoNetwork) {
            return "#f29805";
        }
        else if (currentBannerStatus == BannerStatus.Connecting) {
            return "#00B2F4";
        }
        else if (currentBannerStatus == BannerStatus.Reconnecting) {
            return "#FDB937";
        }
        else if (currentBannerStatus == BannerStatus.Disconnected) {
            return "#f24841";
        }
        else if (currentBannerStatus == BannerStatus.None) {
            return "#49BB7B";
        }
        else if (currentBannerStatus == BannerStatus.Connected) {
            return "#49BB7B";
        }

        return "#00B2F4";
    }

    /**
     * Body text under the banner title. None gives an empty message, like getBannerStatusTitle.
     */
    public String getBannerStatusMessage() {
        if (currentBannerStatus == BannerStatus.NoNetwork) {
            return "Please try again after a connection is established.";
        }
        else if (currentBannerStatus ==  BannerStatus.Connecting) {
            return "App is now connecting.";
        }
        else if (currentBannerStatus == BannerStatus.Reconnecting) {
            return "App is reconnecting.";
        }
        else if (currentBannerStatus == BannerStatus.Disconnected) {
            return "App is disconnected.";
        }
        else if (currentBannerStatus == BannerStatus.None) {
            return "";
        }
        else if (currentBannerStatus == BannerStatus.Connected) {
            return "App is now connected.";
        }

        return "";
    }

    /**
     * connectAbly and the connection listener set this. The three getters above turn the current
     * value into title, message and colour.
     */
    public enum BannerStatus {
        Connecting,
        Reconnecting,
        Disconnected,
        NoNetwork,
        None,
        Connected
    }

    /**
     * Publishes {"type":"video","body":{"type":"loading","session":{"uid","invite_token"}}} under
     * the event name "loading". The room argument is not put into the payload, and channelPublish
     * must already be set up by a connection.
     */
    public void sendLoadingOnCall(String uid, String inviteToken, String room) {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("uid", uid);
        session.put("invite_token", inviteToken);
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", "loading");
        body.put("session", session);
        Map<String, Object> video = new HashMap<String, Object>();
        video.put("type", "video");
        video.put("body", body);

        try {
            getInstance().channelPublish.publish("loading", getInstance().encodeHash(video));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same message shape as sendLoadingOnCall with body type "connected". Nothing is sent when the
     * invite token is empty or the publish channel has not been created yet.
     */
    public void sendConnectedOnCall(String uid, String inviteToken, String room) {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("uid", uid);
        session.put("invite_token", inviteToken);
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", "connected");
        body.put("session", session);
        Map<String, Object> video = new HashMap<String, Object>();
        video.put("type", "video");
        video.put("body", body);

        try {
            if (!TextUtils.isEmpty(inviteToken) && getInstance().channelPublish != null) {
                getInstance().channelPublish.publish("connected", getInstance().encodeHash(video));
            }
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "room" and "call" from the top level of notificationPayload, unlike
     * handleNotification, which reads them under "additionalData". A missing key throws a
     * JSONException, which is caught and leaves that value as "". For example, {"room":"room:5"}
     * opens ChatActivity only, while {"call":"1"} only fetches the pending invite.
     */
    public void handleNotificationFirebase() {
        Log.e("notificatonhandled", (main == null ? "main not loaded" : "main loaded") + " " + notificationPayload.toString());
        if (main == null) {
            handlePendingNotification = true;
        } else {
            // An empty "token" entry means no logged-in session. The method then returns with
            // handlePendingNotification left as it was.
            String token = new TinyDB(Global.getInstance()).getString("token");
            if(token.isEmpty())
                return;
            handlePendingNotification = false;
            String room = "";
            if (notificationPayload != null) {
                try {
                    room = notificationPayload.getString("room");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String call = "";
                try {
                    call = notificationPayload.getString("call");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A non-empty "call" value fetches the pending invite now if Ably is connected.
                // Otherwise the request is deferred through the getPendingCall flag, which
                // connectABlyWithToken consumes.
                if (!call.isEmpty()) {
                    Log.w("call", room);
                    if(isAblyConnected){
                        getPendingCall();
                    }
                    else{
                        getPendingCall = true;
                    }
                }

                if (!room.isEmpty()) {
                    Log.w("room", room);
                    if (main != null) {
                        String finalRoom = room;
                        // Starting an activity is posted to the main looper because this can run
                        // off the UI thread. main is checked again inside run because it may be
                        // cleared before the runnable executes.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(main!=null) {
                                    Intent go = new Intent(main, ChatActivity.class);
                                    go.putExtra("room", finalRoom);
                                    main.startActivity(go);
                                    setupChatRooms = true;
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Same flow as handleNotificationFirebase, but the keys are nested under "additionalData".
     * When that object is missing, the pending flag has already been cleared and nothing else
     * happens. For example, {"additionalData":{"room":"room:9","call":"1"}} both requests the
     * pending call and opens ChatActivity for "room:9".
     */
    public void handleNotification() {
        Log.w("notificatonhandled", (main == null ? "main not loaded" : "main loaded") + " " + notificationPayload.toString());
        if (main == null) {
            handlePendingNotification = true;
        } else {
            String token = new TinyDB(Global.getInstance()).getString("token");
            if(token.isEmpty())
                return;
            handlePendingNotification = false;
            JSONObject additionData = null;
            try {
                additionData = notificationPayload.getJSONObject("additionalData");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (additionData != null) {
                String room = "";
                try {
                    room = additionData.getString("room");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String call = "";
                try {
                    call = additionData.getString("call");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!call.isEmpty()) {
                    Log.w("call", room);
                    if(isAblyConnected){
                        getPendingCall();
                    }
                    else{
                        getPendingCall = true;
                    }
                }

                if (!room.isEmpty()) {
                    Log.w("room", room);
                    if (main != null) {
                        String finalRoom = room;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(main!=null){
                                    Intent go = new Intent(main, ChatActivity.class);
                                    go.putExtra("room", finalRoom);
                                    main.startActivity(go);
                                    setupChatRooms = true;
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only main and chatActivity show the existing-call banner; the other screens are not told.
     */
    public void existingCallUpdated(boolean isTrue){
        if(main != null){
            main.updateExistingCallBanner(isTrue);
        }
        if (chatActivity != null) {
            chatActivity.updateExistingCallBanner(isTrue);
        }
    }

    /**
     * GETs "video-session/existing-session". Fields are filled in order, so a missing key leaves
     * the later ones blank. For example, when session_id is absent, uid, invite token, token and
     * room are set and the rest stay "". isExisting is computed only after every field parses, so
     * it is false in that case. A failed request reports false but leaves the previous field
     * values untouched.
     */
    public void getExistingCall() {
        final RequestParams params = new RequestParams();

        ARHTTPClient.get("video-session/existing-session", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.w("existing", response.toString());
                        existingCalluid = "";
                        existingCallinviteToken = "";
                        existingCalltoken = "";
                        existingCallroom = "";
                        existingCallsessionID = "";
                        existingCalltimestamp = "";
                        existingCallvideoID = "";
                        boolean isExisting = false;
                        try {
                            // Throws when "result" is missing, sending the whole parse to the
                            // catch with every field still blank.
                            response.getString("result");
                            JSONObject data = response.getJSONObject("data");
                            JSONObject userInfo = data.getJSONObject("video_session_user");
                            JSONObject sessionInfo = data.getJSONObject("video_session");
                            existingCalluid = userInfo.getString("uid");
                            existingCallinviteToken = userInfo.getString("invite_token");
                            existingCalltoken = userInfo.getString("token");
                            existingCallroom = sessionInfo.getString("room");
                            existingCallsessionID = sessionInfo.getString("session_id");
                            existingCalltimestamp = sessionInfo.getString("timestamp");
                            existingCallvideoID = sessionInfo.getString("id");
                            isExisting = !existingCalluid.isEmpty();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        existingCallUpdated(isExisting);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                        existingCallUpdated(false);
                    }
                });
    }

    /**
     * Needs currentPatient to be non-null. It uses only the first session in "video_session". An
     * empty list or any parse error falls back to getExistingCall, so the screens can still show
     * an ongoing-call banner. A failed request does nothing.
     */
    public void getPendingCall() {
        final RequestParams params = new RequestParams();

        ARHTTPClient.get("video-session/pending-invites?patient=" + currentPatient.getId(), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.w("pendinginvites", response.toString());
                        try {
                            response.getString("result");
                            JSONObject data = response.getJSONObject("data");
                            JSONArray sessions = data.getJSONArray("video_session");

                            if(sessions != null && sessions.length()>0) {
                                JSONObject sessionInfo = sessions.getJSONObject(0);
                                String room = sessionInfo.getString("room");
                                String recipient_token = sessionInfo.getString("recipient_token");
                                String recipient_uid = sessionInfo.getString("recipient_uid");
                                String session_id = sessionInfo.getString("session_id");
                                String video_session_id = sessionInfo.getString("id");
                                JSONArray users = sessionInfo.getJSONArray("users");
                                String callerName = "";
                                String uid = "";
                                String inviteToken = "";
                                // The user whose user_id matches the patient (case-insensitive)
                                // supplies uid and invite_token, and the user with is_caller "1"
                                // supplies the caller name; if several match, the last one wins.
                                // Example: users [{user_id "7", is_caller "1", name "A"}, {user_id
                                // "12", is_caller "0", uid "u12", invite_token "t"}] with patient
                                // id "12" gives callerName "A" and uid "u12".
                                for (int i = 0; i < users.length(); i++) {
                                    JSONObject userObject = users.getJSONObject(i);
                                    String user_id = userObject.getString("user_id");
                                    String is_caller = userObject.getString("is_caller");
                                    if (user_id.equalsIgnoreCase(currentPatient.getId())) {
                                        uid = userObject.getString("uid");
                                        inviteToken = userObject.getString("invite_token");
                                    }
                                    if (is_caller.equalsIgnoreCase("1")) {
                                        callerName = userObject.getString("name");
                                    }
                                }

                                if (main != null) {
                                    String finalCallerName = callerName;
                                    String finalUid = uid;
                                    String finalInviteToken = inviteToken;
                                    // new Handler() binds to the calling thread's looper, so this
                                    // callback must arrive on a thread that has one. The 500 ms
                                    // delay gives call screens time to register before the inCall
                                    // check.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clears a leftover inCall when neither call screen is
                                            // registered, so a closed call cannot block the next
                                            // invite.
                                            if (getInstance().callActivity == null && getInstance().videoChatActivity == null) {
                                                inCall = false;
                                            }
                                            if (main != null && !inCall) {
                                                inCall = true;
                                                Intent videoChatActivity = new Intent(main, CallActivity.class);

                                                videoChatActivity.putExtra("channel", room);
                                                videoChatActivity.putExtra("callerName", finalCallerName);
                                                videoChatActivity.putExtra("uid", finalUid);
                                                videoChatActivity.putExtra("invite_token", finalInviteToken);
                                                videoChatActivity.putExtra("session_id", session_id);
                                                videoChatActivity.putExtra("recipient_uid", recipient_uid);
                                                videoChatActivity.putExtra("recipient_token", recipient_token);
                                                videoChatActivity.putExtra("video_session_id", video_session_id);

                                                main.startActivity(videoChatActivity);
                                            }
                                        }
                                    }, 500);
                                }
                            }
                            else{
                                getExistingCall();
                            }
                        } catch (JSONException e) {
                            getExistingCall();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                    }
                });
    }

    /**
     * One polling step. With no login token it returns before checkConnection, which ends the
     * polling chain. Before the first successful connection it starts a full connectAbly and also
     * returns without rescheduling. Otherwise, while disconnected and online, it clears connecting
     * and asks the existing client to reconnect.
     */
    void checkAblyStatus() {
        String token = new TinyDB(Global.getInstance()).getString("token");
        if(token.isEmpty()){
            return;
        }
        if (token.length() == 0){
            return;
        }

        if(!ablyIsSetup){
            connectAbly();
            return;
        }
        if(!isAblyConnected){
            if(!isOnline()) {
                Log.e("==idleX==", "====user offline====");
            }
            else{
                connecting = false;
                if(client != null){
                    client.connect();
                }
            }
        }
        // Refreshes the banners while disconnected; this is how a Disconnected status set by the
        // listener reaches the screens.
        if(!isAblyConnected){
            connectionUpdated();
        }
        // Clears the guard so checkConnection below always schedules the next round, even when
        // this call did not come from the timer.
        checkingConnection = false;
        checkConnection();
    }

    /**
     * True while a delayed check is pending, so repeated checkConnection calls do not stack
     * timers.
     */
    boolean checkingConnection = false;

    /**
     * Runs checkAblyStatus after 5000 ms, which then reschedules itself. new Handler() uses the
     * calling thread's looper.
     */
    public void checkConnection() {
        if(checkingConnection){
            return;
        }
        checkingConnection = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkingConnection = false;
                checkAblyStatus();
            }
        }, 5000);
    }

    /**
     * Shows a short toast with the value from GlobalMethods.checkNetworkSpeed(false), followed by
     * "/kbps".
     */
    private void printNetworkSpeed() {
        Toast.makeText(Global.getInstance().getApplicationContext(), "Network Speed: " + GlobalMethods.checkNetworkSpeed(false) + "/kbps", Toast.LENGTH_SHORT).show();
    }

    /**
     * Round-trips the map through a JSON string so that nested maps come back as a Gson
     * JsonElement tree, which is the form passed to publish and presence.enter. For example,
     * {"type":"video","body":{"type":"accept"}} becomes a JsonObject containing a nested
     * JsonObject.
     */
    public JsonElement encodeHash(Map<String, Object> message) {
        String jsonMessage = new Gson().toJson(message);
        return new Gson().fromJson(jsonMessage, JsonElement.class);
    }

    /**
     * The connecting flag makes repeat calls return early until the token request settles. When
     * offline it closes any client and shows NoNetwork without making a request. If currentPatient
     * is null, getId throws before connecting is set, the outer catch logs it, and the banner
     * keeps its previous value.
     */
    public void connectAbly() {
        try {
            if (connecting) {
                return;
            }
            if (!isOnline()) {
                connecting = false;
                if (client != null) {
                    client.close();
                }

                currentBannerStatus = BannerStatus.NoNetwork;
                connectionUpdated();

                return;
            }
            if (client != null) {
                client.close();
            }

            RequestParams params = new RequestParams();
            // The client id is the patient id with a "patient-" prefix; for example, id "42" gives
            // "patient-42".
            params.put("client_id", "patient-" + currentPatient.getId());
            currentBannerStatus = BannerStatus.Connecting;
            connectionUpdated();
            connecting = true;
            ARHTTPClient.post("ably", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.w("rsp", "ably token response received");
                    // Set on any HTTP success, even when the result is not "success"; nothing here
                    // resets it.
                    receivedToken = true;
                    String result = "";
                    try {
                        result = response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    TinyDB db = new TinyDB(Global.getInstance());

                    // When the result is not "success" no client is created and connecting is
                    // cleared so a later connectAbly call can try again.
                    if (result.equalsIgnoreCase("success")) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            String token = data.getString("token");
                            // Both keys must be present in "data". If either is missing, a
                            // JSONException skips connectABlyWithToken and clears connecting.
                            db.putString("tokbox_api_key", data.getString("tokbox_api_key"));
                            db.putString("ABLY_API_KEY", data.getString("ably_api_key"));

                            connectABlyWithToken(token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connecting = false;
                        }
                    } else {
                        connecting = false;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                    connecting = false;
                    if (client != null) {
                        client.close();
                    }
                    currentBannerStatus = BannerStatus.NoNetwork;
                    connectionUpdated();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public int getVersionCode() {
        int v = 0;
        try {
            v = Global.getInstance().getPackageManager().getPackageInfo(Global.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    /**
     * Presence data entered on both patient channels. It needs currentPatient to be non-null and
     * reports the device as "android" with type "patient".
     */
    public Map<String, Object> presenseMessage() {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("name", getInstance().currentPatient.getName());
        message.put("id", getInstance().currentPatient.getId());
        message.put("version", getAppVersion());
        message.put("device", "android");
        message.put("model", getDeviceName());
        message.put("type", "patient");
        message.put("deviceVersion", Build.VERSION.RELEASE);
        return message;
    }

    /**
     * Uppercases only the first character and returns "" for null or empty input. For example,
     * "acme" gives "Acme", and "Phone 5" is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reads versionName for the app's own package; it is sent as "version" in the presence data.
     */
    public String getAppVersion() {
        PackageManager manager = Global.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(Global. getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;
        return version;
    }

    /**
     * Drops a repeated manufacturer prefix by comparing case-insensitively. For example,
     * manufacturer "acme" with model "Acme X1" gives "Acme X1", while manufacturer "acme" with
     * model "X1" gives "Acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * The deferred pending-call fetch goes over HTTP, so it runs before the realtime client
     * exists. The client queues messages published before it connects, and autoConnect makes it
     * start connecting at once.
     */
    private void connectABlyWithToken(String token) {

        if(getPendingCall){
            getPendingCall = false;
            getPendingCall();
        }
        try {
            ClientOptions options = new ClientOptions();
            options.token = token;
            options.queueMessages = true;
            options.autoConnect = true;
            client = new AblyRealtime(options);

            // once with no state filter fires on the first state change of any kind. That is
            // enough here, because setupChannels only needs client.channels, not a live
            // connection.
            client.connection.once(new ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(ConnectionStateListener.ConnectionStateChange state) {
                    setupChannels();
                }
            });
            currentBannerStatus = BannerStatus.Connecting;
            connectionUpdated();

            client.connection.on(new ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(ConnectionStateListener.ConnectionStateChange state) {
                    System.out.println("New state is " + state.current.name());
                    // After logout, every state change is ignored, so isAblyConnected and the
                    // banner keep their last values.
                    String token = new TinyDB(Global.getInstance()).getString("token");
                    if (token.isEmpty()) {
                        Log.e("==idleX===", "====user not logged in====");
                        return;
                    }
                    if (token.length() == 0) {
                        return;
                    }

                    // When offline, any state other than connected or connecting becomes NoNetwork
                    // and skips the switch below. A disconnected state then does not call
                    // client.connect; the polling loop handles recovery.
                    if (!isOnline() && state.current != ConnectionState.connected && state.current != ConnectionState.connecting) {
                        isAblyConnected = false;
                        currentBannerStatus = BannerStatus.NoNetwork;
                        connectionUpdated();

                        return;
                    }
                    switch (state.current) {
                        // Connected state: flags are set before connectToChannels so listeners see
                        // a consistent state. getPendingCall is posted to the main looper to pick
                        // up invites sent while the app was disconnected.
                        case connected:
                            isAblyConnected = true;
                            ablyIsSetup = true;

                            connectToChannels();
                            if (ablyInterface != null)
                                ablyInterface.connected();
                            connecting = false;
                            ablyRecoveryKey = client.connection.recoveryKey;
                            currentBannerStatus = BannerStatus.Connected;
                            connectionUpdated();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    getPendingCall();
                                }
                            });

                            // After a notification has just opened ChatActivity, setupChannel runs
                            // as is. Otherwise the activity's setupChannels flag is cleared first
                            // so it sets its channels up again after a reconnect.
                            if (setupChatRooms) {
                                setupChatRooms = false;

                                if (chatActivity != null) {
                                    chatActivity.setupChannel();
                                }
                            } else {
                                if (chatActivity != null) {
                                    chatActivity.setupChannels = false;
                                    chatActivity.setupChannel();
                                }
                            }

                            break;
                        case connecting:
                            currentBannerStatus = BannerStatus.Connecting;
                            connectionUpdated();
                            break;
                        // Failed state: connecting is cleared first so the connectAbly guard
                        // passes. The app then gets a fresh token and replaces this client rather
                        // than retrying it.
                        case failed:
                            isAblyConnected = false;
                            if (ablyInterface != null)
                                ablyInterface.disconnected();
                            connecting = false;
                            currentBannerStatus = BannerStatus.Disconnected;

                            skipShowConnected = true;

                            if (token.isEmpty()) {
                                Log.e("==idleX==", "===user not logged in===");
                                return;
                            }

                            if (token.length() == 0) {
                                return;
                            }
                            connectAbly();
                            break;
                        // Disconnected state: the same client retries. The Disconnected status
                        // reaches the screens only through a later connectionUpdated, such as the
                        // next connecting state or a poll in checkAblyStatus.
                        case disconnected:
                            isAblyConnected = false;
                            if(ablyInterface != null)
                                ablyInterface.disconnected();
                            connecting = false;
                            ablyRecoveryKey = "";
                            currentBannerStatus = BannerStatus.Disconnected;
                            skipShowConnected = true;

                            if(client != null){
                                client.connect();
                            }
                            break;

                        // Closed state: no reconnect is attempted here. This state also arrives
                        // from disconnectAbly, and from connectAbly closing the previous client.
                        case closed:
                            isAblyConnected = false;
                            if(ablyInterface != null)
                                ablyInterface.disconnected();
                            connecting = false;

                            Log.e("==ABLY==", "===DISCONNECTED3===");
                            break;

                        // Suspended state: the same client is asked to reconnect immediately.
                        case suspended:
                            isAblyConnected = false;
                            if(ablyInterface != null) {
                                ablyInterface.disconnected();
                                Log.e("==ABLY==", "===DISCONNECTED2===");
                            }
                            connecting = false;

                            if (client != null) {
                                client.connect();
                            }

                            Log.e("===ABLY===", "====DISCONNECTED1====");
                            break;
                        default:
                            break;

                    }
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh token fetch; it returns early if one is already in flight.
     */
    private void retryConnection() {
        connectAbly();
    }

    /**
     * Publishes a decline for the call. When publishing throws, the error is only printed.
     */
    public void denyCall(String uid, String inviteToken, String room) {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("uid", uid);
        session.put("invite_token", inviteToken);
        // Unlike accept, a decline carries the patient's id and name, a fixed reason and the room.
        // It therefore needs currentPatient and channelPublish to be set.
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("type", "patient");
        user.put("id", currentPatient.getId());
        user.put("name", currentPatient.getName());
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", "decline");
        body.put("session", session);
        body.put("user", user);
        body.put("reason", "decline");
        Map<String, Object> video = new HashMap<String, Object>();
        video.put("type", "video");
        video.put("body", body);
        video.put("room", room);

        try {
            getInstance().channelPublish.publish("decline", getInstance().encodeHash(video));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent when the invite token is empty. The catch covers any Exception, so a null
     * channelPublish is logged rather than thrown.
     */
    public void acceptCall(String uid, String inviteToken) {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("uid", uid);
        session.put("invite_token", inviteToken);
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", "accept");
        body.put("session", session);
        Map<String, Object> video = new HashMap<String, Object>();
        video.put("type", "video");
        video.put("body", body);

        try {
            if (!TextUtils.isEmpty(inviteToken)) {
                getInstance().channelPublish.publish("accept", getInstance().encodeHash(video));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * client.channels.get returns the channel for that name. Both names depend on currentPatient,
     * which must be set, as must client.
     */
    private void setupChannels() {

        channelPublish = client.channels.get("patient-pub:" + currentPatient.getId());
        channelSusbcribe = client.channels.get("patient-sub:" + currentPatient.getId());
    }

    /**
     * Creates the channels if the once listener has not run yet. Presence errors are swallowed by
     * the empty completion listeners. Only the subscribe channel gets a message listener.
     */
    private void connectToChannels() {
        if (channelSusbcribe == null || channelPublish == null) {
            setupChannels();
        }

        try {
            channelSusbcribe.presence.enter(encodeHash(presenseMessage()), new CompletionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(ErrorInfo reason) {
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }

        try {
            channelPublish.presence.enter(encodeHash(presenseMessage()), new CompletionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(ErrorInfo reason) {
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }

        try {
            channelSusbcribe.subscribe(new Channel.MessageListener() {
                @Override
                public void onMessage(Message message) {
                    System.out.println("Received `" + message.name + "` message with data: " + message.data);
                    String message_name = message.name;
                    if (message_name.equalsIgnoreCase("invite")) {
                        // The message data is parsed from its toString form, so it must be JSON
                        // text with "channel", "caller.name" and "session" fields.
                        String data = message.data.toString();
                        try {
                            JSONObject dataObj = new JSONObject(data);
                            String channel = dataObj.getString("channel");
                            JSONObject callerObj = dataObj.getJSONObject("caller");
                            String callerName = callerObj.getString("name");
                            JSONObject sessionObj = dataObj.getJSONObject("session");
                            String uid = sessionObj.getString("uid");
                            String inviteToken = sessionObj.getString("invite_token");
                            // The same uid is passed as both "uid" and "recipient_uid". inCall
                            // blocks a second screen until getPendingCall finds no call screen
                            // registered.
                            if (main != null && !inCall) {
                                inCall = true;
                                Intent videoChatActivity = new Intent(main, CallActivity.class);
                                videoChatActivity.putExtra("channel", channel);
                                videoChatActivity.putExtra("callerName", callerName);
                                videoChatActivity.putExtra("uid", uid);
                                videoChatActivity.putExtra("recipient_uid", uid);
                                videoChatActivity.putExtra("invite_token", inviteToken);

                                main.startActivity(videoChatActivity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (message_name.equalsIgnoreCase("start_chat")) {
                        String data = message.data.toString();
                        try {
                            JSONObject bodyObj = new JSONObject(data);
                            String redirectRoom = bodyObj.getString("redirect");
                            // Turns a chat path into a room name; for example, "/chat-rooms/abc"
                            // becomes "room:abc". The pattern has no regex metacharacters, so
                            // replaceAll matches it literally.
                            redirectRoom = redirectRoom.replaceAll("/chat-rooms/", "room:");

                            if (main != null && !startedChatFromWaitingRoom) {
                                startedChatFromWaitingRoom = true;
                                Intent chatActivity = new Intent(main, ChatActivity.class);
                                chatActivity.putExtra("room", redirectRoom);
                                main.startActivity(chatActivity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }

    /**
     * setSubStatus only produces active, canceling, canceled and noSubscription; loading is the
     * initial value of currentStatus.
     */
    public enum SubStatus {
        active,
        canceling,
        canceled,
        noSubscription,
        error,
        loading,
        empty
    }

    public boolean isPolicy = false;
    public boolean isParentCardAccess = false;
    public boolean isDisputeOpen = false;
    public boolean isRegisterNow = false;
    public String profileImage = "";
    public Bitmap profileAvatar = null;
    public String hcpImage = "";
    /**
     * hcps is the raw JSON that setupHCPs turns into hcpsArray; hcpsArray stays null until that
     * runs.
     */
    public JSONArray hcps = new JSONArray();
    public ArrayList<HCP> hcpsArray = null;
    public JSONArray appointments = new JSONArray();
    public JSONArray allHcps = new JSONArray();
    public JSONArray languages = new JSONArray();
    public JSONArray timezones = new JSONArray();
    public JSONArray specialties = new JSONArray();
    /**
     * setSubStatus reads this, so it must be non-null before that call.
     */
    public JSONObject currentSubcription = null;
    public JSONObject currentSubcriptionPlan = null;
    public JSONObject currentSubscriptionSource = null;
    public SubStatus currentStatus = SubStatus.loading;
    public boolean subscribingFromMyAccount = false;

    /**
     * Each save method writes its array's JSON text with TinyDB.putString under its key;
     * getInfoFromCache parses the same keys back.
     */
    public void saveAppointments() {
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tinyDB.putString(APPOINTMENTSKEY, appointments.toString());
    }

    public void saveTimezones() {
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tinyDB.putString(TIMEZONESKEY, timezones.toString());
    }

    public void saveLanguages() {
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tinyDB.putString(LANGUAGESKEY, languages.toString());
    }

    public void saveSpecialties() {
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tinyDB.putString(SPECIALTIESKEY, specialties.toString());
    }

    /**
     * Linear scan with a case-insensitive id match. Entries that fail to parse are skipped, and ""
     * is returned when no id matches or the array is empty.
     */
    public String getSpecialtyName(String id) {
        for (int i = 0; i < specialties.length(); i++) {
            try {
                JSONObject specialty = specialties.getJSONObject(i);
                if (specialty.getString("id").equalsIgnoreCase(id)) {
                    return specialty.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Counts a network that is still connecting as online, which is why the connection listener
     * accepts the connected and connecting states while offline checks run.
     */
    public boolean isOnline() {
        Boolean isOnline;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Global.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        return isOnline;
    }

    /**
     * expires_at is compared in seconds since the epoch. canceled_at counts as set unless it is
     * empty or the text "null", which getString returns for a JSON null. Example with now 1000 and
     * expires_at 1500: status "active" with canceled_at "null" gives active; canceled_at "900"
     * gives canceling; stripe_status "canceled" gives canceled whatever the dates; expires_at 500
     * gives noSubscription.
     */
    public void setSubStatus() {
        String stripeStatus = "";
        try {
            stripeStatus = currentSubcription.getString("stripe_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("substatus", stripeStatus);

        String expires_at = "";
        String canceled_at = "";
        try {
            // Both values are read in one try, so a missing expires_at also leaves canceled_at as
            // "".
            expires_at = currentSubcription.getString("expires_at");
            canceled_at = currentSubcription.getString("canceled_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Long expiredLong = Long.parseLong(expires_at);

        long currentTimeMillis = System.currentTimeMillis() / 1000;
        boolean canceled = false;
        if (!TextUtils.isEmpty(canceled_at) && !canceled_at.equalsIgnoreCase("null")) {
            canceled = true;
        }
        if (!stripeStatus.equalsIgnoreCase("canceled") && expiredLong >= currentTimeMillis && !canceled) {
            currentStatus = SubStatus.active;
        } else if (!stripeStatus.equalsIgnoreCase("canceled") && expiredLong >= currentTimeMillis && canceled) {
            currentStatus = SubStatus.canceling;
        } else if (stripeStatus.equalsIgnoreCase("canceled")) {
            currentStatus = SubStatus.canceled;
        } else {
            currentStatus = SubStatus.noSubscription;
        }
    }

    /**
     * Rebuilds hcpsArray from hcps with Gson, skipping entries that fail to parse. primaryHCP
     * becomes the first entry with is_primary set, else the first entry, else null for an empty
     * list. For example, three entries with only the second primary give the second. The raw JSON
     * is then written under the hcps key.
     */
    public void setupHCPs() {
        hcpsArray = new ArrayList<>();
        hcpsArray.clear();
        for (int i = 0; i < hcps.length(); i++) {
            try {
                JSONObject hcpObj = hcps.getJSONObject(i);
                HCP entityObj = new Gson().fromJson(hcpObj.toString(), HCP.class);
                hcpsArray.add(entityObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        primaryHCP = null;
        for (HCP hcp : hcpsArray) {
            if (hcp.is_primary) {
                primaryHCP = hcp;
                break;
            }
        }

        if (primaryHCP == null && !hcpsArray.isEmpty()) {
            primaryHCP = hcpsArray.get(0);
        }

        TinyDB tinyDB = new TinyDB(Global.getInstance());
        tinyDB.putString(HCPSKEY, hcps.toString());
    }

    /**
     * Restores each cached value only when its stored string is non-empty. Missing keys and
     * unparsable JSON keep the current in-memory values. Restoring hcps also runs setupHCPs, which
     * writes the same string back.
     */
    public void getInfoFromCache() {
        TinyDB tinyDB = new TinyDB(Global.getInstance());

        String patientString = tinyDB.getString(PATIENTKEY);
        if (patientString != null && !patientString.isEmpty()) {
            Gson gson = new Gson();
            currentPatient = gson.fromJson(patientString, Patient.class);
        }

        String hcpsString = tinyDB.getString(HCPSKEY);
        if (hcpsString != null && !hcpsString.isEmpty()) {
            try {
                hcps = new JSONArray(hcpsString);
                setupHCPs();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String appointmentsString = tinyDB.getString(APPOINTMENTSKEY);
        if (appointmentsString != null && !appointmentsString.isEmpty()) {
            try {
                appointments = new JSONArray(appointmentsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String languagesString = tinyDB.getString(LANGUAGESKEY);
        if (languagesString != null && !languagesString.isEmpty()) {
            try {
                languages = new JSONArray(languagesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String specialtiesString = tinyDB.getString(SPECIALTIESKEY);
        if (specialtiesString != null && !specialtiesString.isEmpty()) {
            try {
                specialties = new JSONArray(specialtiesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String timezonesString = tinyDB.getString(TIMEZONESKEY);
        if (timezonesString != null && !timezonesString.isEmpty()) {
            try {
                timezones = new JSONArray(timezonesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * PUTs {"uid": uid, "status": "left"} to "video-session/invite-call" over HTTP, without using
     * Ably. The response is only logged, and failures are ignored.
     */
    public void endCallWithoutAbly(String uid) {

        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("status", "left");
            Log.e("===endCall Params===", "==========endCallWithoutAbly VideoChat==========" + params.toString());
            ARHTTPClient.put("video-session/invite-call", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Log.e("====endCall====", "==========endCallWithoutAbly VideoChat==========" + response.toString());
                        response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
