/*
 * Runs the patient's waiting-room screen. It enters the patient into the realtime "waiting-room"
 * presence channel, registers the visit with the server by POST, and shows the patient's queue
 * place and an estimated wait. The channel object is kept in dataSingleton, and the fragment
 * registers itself there, so enter, publish, count and leave calls all go through that shared
 * state. Presence changes call updateUsersCount, which orders patient entries by their join
 * timestamp and writes the place and minutes to the view on the main thread. After the server
 * accepts the visit, a one-second clock reveals a resend button that sends PUT reminders; closing
 * sends a DELETE, leaves presence and finishes the activity.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.WaitingRoomMember;
import com.zalvalor.freestate.models.waitingroom.WaitingRoomDTO;
import com.zalvalor.freestate.models.waitingroom.WaitingRoomData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.realtime.ChannelStateListener;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingRoomFragment extends Fragment
{
    /**
     * Root view inflated in onCreateView. updateUsersCount, the resend clock and the countdown
     * look up views through it, so they rely on onCreateView having run first.
     */
    View _view;

    /**
     * Recomputed from the presence set on each counting pass. Entries whose client id contains
     * "patient" (any case) count as patients, and all others count as HCPs.
     */
    int numberHCPInRoom = 0;
    int numberPatsInRoom = 0;

    /**
     * Set true only once presence enter succeeds, and nothing in this class sets it back to false.
     * updateUsersCount, refreshWaitingRoom and leaveChannel all branch on it.
     */
    boolean connected = false;
    /**
     * Host activity, cast in onCreateView. It supplies the reason text, dialogs, the progress
     * indicator and finish().
     */
    WaitingRoomActivity parent;

    /**
     * Mirrors the channel state listener: true only while the channel's latest reported state is
     * attached.
     */
    public boolean channelAttached = false;

    /**
     * Automatic-resend countdown, kept in a field so cancelResendTimer can stop it from onDestroy.
     */
    private CountDownTimer cTimer = null;

    /**
     * Created in onCreateView; startTimer schedules refresh tasks on it.
     */
    Timer mTimer;
    /**
     * TimerTask runs on the Timer's own background thread, so it hops to the activity's UI thread
     * before refreshing. getActivity() returns null once the fragment is detached.
     */
    TimerTask timerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            (getActivity()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    timerRefresh();
                }
            });
        }
    };

    /**
     * The periodic refresh only recounts the presence set; it does not re-enter or contact the
     * server.
     */
    private void timerRefresh()
    {
        updateUsersCount();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels only the current task so no more periodic refreshes fire after stop. The Timer
        // thread itself is left alive.
        if (timerTask != null)
        {
            timerTask.cancel();
        }
    }


    /**
     * Re-registers the patient's presence. When already entered, it leaves first and enters again
     * only after the leave succeeds, so the new entry carries a fresh join timestamp, which the
     * queue is sorted by. A failed leave keeps the old entry and does not re-enter. When not yet
     * entered, it enters directly.
     */
    public void refreshWaitingRoom()
    {
        if (connected)
        {
            try
            {
                dataSingleton.getInstance().channelWaitingRoom.presence.leave(new CompletionListener()
                {
                    @Override
                    public void onSuccess() {
                        enterWaitingRoom();
                    }

                    @Override
                    public void onError(ErrorInfo reason) {

                    }
                });
            }
            catch (AblyException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            enterWaitingRoom();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_waiting_room, container, false);
        // The hosting activity must be a WaitingRoomActivity, or this cast throws
        // ClassCastException.
        parent = (WaitingRoomActivity)getActivity();

        mTimer = new Timer();

        tvCountTime = _view.findViewById(R.id.tvCountTime);

        ((TextView)_view.findViewById(R.id.title1)).setVisibility(View.GONE);
        ((TextView)_view.findViewById(R.id.title2)).setVisibility(View.GONE);
        ((TextView)_view.findViewById(R.id.title3)).setVisibility(View.GONE);
        ((TextView)_view.findViewById(R.id.title4)).setVisibility(View.GONE);
        ((TextView)_view.findViewById(R.id.minutes)).setVisibility(View.GONE);

        ((TextView)_view.findViewById(R.id.place)).setText("Loading...");

        // Back only pops this fragment; it neither leaves presence nor deletes the server record.
        _view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        // Close asks for confirmation first; only the dialog's yes button tears the visit down.
        _view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePrompt();
            }
        });


        // Makes this instance reachable from outside the fragment through the singleton; onDestroy
        // clears the reference again.
        dataSingleton.getInstance().waitingRoomFragment = WaitingRoomFragment.this;


        // Presence entry and the server POST start one after the other but run independently;
        // neither waits for the other's result.
        enterWaitingRoom();

        sendWaitingDataToServer();

        _view.findViewById(R.id.btnResend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once pressed, a 60 s countdown starts whose finish presses this button again.
                // Reminders therefore repeat every minute until onDestroy cancels the countdown.
                // The button is hidden on every press; callOnClick still runs this listener while
                // it is hidden.
                startResendTimer();

                resendWaitingDataToServerForReminder();
                _view.findViewById(R.id.btnResend).setVisibility(View.GONE);

            }
        });

        return _view;


    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        dataSingleton.getInstance().waitingRoomFragment = null;
        cancelResendTimer();
    }


    /**
     * Does nothing unless the shared client reports a connection; in that case connected stays
     * false and no counts are shown. Each call adds another message, presence and state listener
     * to the same channel object.
     */
    public void enterWaitingRoom()
    {
        if (dataSingleton.getInstance().isAblyConnected)
        {
            // Stored in the singleton so updateUsersCount, channelHasCurrentUser and leaveChannel
            // reach the same channel.
            dataSingleton.getInstance().channelWaitingRoom = dataSingleton.getInstance().client.channels.get("waiting-room");

            try
            {
                // Channel messages are only logged; nothing on screen reacts to them.
                dataSingleton.getInstance().channelWaitingRoom.subscribe(new Channel.MessageListener() {
                    @Override
                    public void onMessage(Message messages) {
                        Log.w("new Message", messages.name);
                        String resultMessage = messages.name;

                    }
                });

                // The presence data is the join map passed through encodeHash. updateUsersCount
                // later parses each member's data as JSON, reading "id" and
                // "waiting_room.timestamp" from it.
                dataSingleton.getInstance().channelWaitingRoom.presence.enter(dataSingleton.getInstance().encodeHash(getJoinMessage()), new CompletionListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.w("connected", "a");
                        // Must be set before updateUsersCount runs, because that method returns
                        // early while connected is false.
                        connected = true;
                        publishJoinedMessage();
                        updateUsersCount();
                    }

                    @Override
                    public void onError(ErrorInfo reason)
                    {
                        // A failed enter is only logged; connected stays false, so counts never
                        // update for this entry.
                        Log.w("connected", "a");
                    }
                });

                // The subscription receives all presence actions, so enter, leave and update
                // each refresh the count.
                dataSingleton.getInstance().channelWaitingRoom.presence.subscribe(new Presence.PresenceListener() {
                    @Override
                    public void onPresenceMessage(PresenceMessage messages) {
                        Log.w("connected", "");

                        if (messages.action == PresenceMessage.Action.enter)
                            updateUsersCount();
                        else if (messages.action == PresenceMessage.Action.leave)
                            updateUsersCount();
                        else if (messages.action == PresenceMessage.Action.update)
                            updateUsersCount();
                    }
                });

                // Listens for every channel state change, not only attach and detach, so any other
                // state clears the flag.
                dataSingleton.getInstance().channelWaitingRoom.on(new ChannelStateListener() {
                    @Override
                    public void onChannelStateChanged(ChannelStateChange stateChange) {
                        if (stateChange.current == ChannelState.attached) {
                            channelAttached = true;
                        } else {
                            channelAttached = false;
                        }
                    }
                });

            }
            catch (AblyException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the presence payload. The timestamp is whole seconds (12 345 ms becomes 12), and each
     * call takes a new one. Ascending order of these timestamps is the queue order in
     * updateUsersCount.
     */
    public Map<String, Object> getJoinMessage()
    {
        Map<String, Object> waitingRoomAblyInfo = new HashMap<String, Object>();
        long millis = System.currentTimeMillis();
        // The same reason text is sent to the server in sendWaitingDataToServer.
        waitingRoomAblyInfo.put("message", parent.reason);
        waitingRoomAblyInfo.put("timestamp", millis/1000);

        Map<String, Object> waitingRoomData = new HashMap<String, Object>();
        waitingRoomData.put("waiting_room", waitingRoomAblyInfo);
        waitingRoomData.put("name", dataSingleton.getInstance().currentPatient.getName());
        // "id" and "patient_id" carry the same value; only "id" is read back when matching the
        // current patient.
        waitingRoomData.put("id", dataSingleton.getInstance().currentPatient.getId());
        waitingRoomData.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
        waitingRoomData.put("type", "patient");
        waitingRoomData.put("hcps", dataSingleton.getInstance().hcpsArray);
        waitingRoomData.put("pcp", dataSingleton.getInstance().primaryHCP);
        waitingRoomData.put("version", dataSingleton.getInstance().getAppVersion());
        waitingRoomData.put("deviceVersion", android.os.Build.VERSION.RELEASE);
        waitingRoomData.put("model", dataSingleton.getInstance().getDeviceName());
        waitingRoomData.put("device", "android");

        return waitingRoomData;
    }

    /**
     * Announces the join on the separate channelPublish channel as event "joined". The body wraps
     * a fresh join map together with the patient's id and name, and the envelope is tagged with
     * type and room "waiting-room". A publish exception is only logged.
     */
    private void publishJoinedMessage()
    {
        Map<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("id", dataSingleton.getInstance().currentPatient.getId());
        userInfo.put("name", dataSingleton.getInstance().currentPatient.getName());

        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("type", "joined");
        eventData.put("data", getJoinMessage());
        eventData.put("user", userInfo);

        Map<String, Object> privatePostData = new HashMap<String, Object>();
        privatePostData.put("type", "waiting-room");
        privatePostData.put("body", eventData);
        privatePostData.put("room", "waiting-room");

        try {
            dataSingleton.getInstance().channelPublish.publish("joined", dataSingleton.getInstance().encodeHash(privatePostData));
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }
    /**
     * A cancelled TimerTask cannot be scheduled again, so a new task replaces the old one. It runs
     * immediately and then every 10 000 ms, which needs mTimer from onCreateView.
     */
    private void startTimer() {
        if (timerTask != null)
        {
            timerTask.cancel();
        }

        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                (getActivity()).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timerRefresh();
                    }
                });
            }
        };
        mTimer.scheduleAtFixedRate(timerTask, 0, 10000);
    }

    /**
     * Returns without touching the counts or the view when the channel is null, presence is not
     * entered, or the presence set is null or empty. Otherwise it recounts HCPs and patients,
     * orders patients by join time and finds the current patient's place.
     */
    private void updateUsersCount() {


            if (dataSingleton.getInstance().channelWaitingRoom != null )
            {
                try
                {
                    if (connected == false)
                        return;

                    // Reads the current members of the channel's presence set.
                    PresenceMessage[] messages = dataSingleton.getInstance().channelWaitingRoom.presence.get();

                    if (messages == null)
                        return;


                    if (messages.length == 0)
                        return;

                    numberHCPInRoom = 0;
                    numberPatsInRoom = 0;
                    ArrayList<WaitingRoomMember> roomMembers = new ArrayList<>();

                    for (int i = 0; i < messages.length; i++)
                    {
                        PresenceMessage message = messages[i];

                        // Patients are told apart from HCPs by their client id
                        if (message.clientId.toLowerCase().contains("patient"))
                        {
                            numberPatsInRoom++;

                            try
                            {
                                // A patient entry whose data lacks "id" or
                                // "waiting_room.timestamp" is still counted as a patient, but it
                                // is left out of the queue order.
                                JSONObject data = new JSONObject(message.data.toString());

                                String userId = data.getString("id");
                                JSONObject waitingRoom = data.getJSONObject("waiting_room");
                                Double timestamp = waitingRoom.getDouble("timestamp");

                                WaitingRoomMember member = new WaitingRoomMember();
                                member.userId = userId;
                                member.timestamp = timestamp;
                                roomMembers.add(member);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else {
                            numberHCPInRoom++;
                        }
                    }

                    // Ascending timestamps put the earliest joiner first, so position 1 is the
                    // longest-waiting patient.
                    Collections.sort(roomMembers, new Comparator<WaitingRoomMember>() {
                        @Override
                        public int compare(WaitingRoomMember s1, WaitingRoomMember s2) {
                            return s1.timestamp.compareTo(s2.timestamp);
                        }
                    });

                    // index2 ends as the current patient's 1-based position. It stays 0 when the
                    // patient is absent from the parsed entries, and with duplicate ids the last
                    // match wins.
                    int index = 0;
                    int index2 = 0;

                    for(WaitingRoomMember member : roomMembers)
                    {
                        if (member.userId.equalsIgnoreCase(dataSingleton.getInstance().currentPatient.getId()))
                            index2=index+1;

                        index++;
                    }

                    // Minutes allowed per queue position, shared among the HCPs present.
                    int averageWaitTime = 15;

                    // The division is integer division and happens before multiplying. With 2 HCPs
                    // at position 3: 15/2 = 7, then 7 × 3 = 21 minutes. Zero HCPs count as one,
                    // and position 0 gives 0.
                    double estimatedWaitTime = Math.round(averageWaitTime/Math.max(1, numberHCPInRoom) * index2);
                    int estimateWaitTime = (int)estimatedWaitTime;

                    // Position 3 shows "3rd"; a patient not found shows "0th".
                    String currentQueueText = ordinal(index2);

                    final String waitText = estimateWaitTime+"";

                    // Posted to the main looper because this method is reached from presence and
                    // completion callbacks as well as from UI code. The post also reveals the
                    // titles and minutes that onCreateView hid.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((TextView)_view.findViewById(R.id.place)).setText(currentQueueText);
                            ((TextView)_view.findViewById(R.id.minutes)).setText(waitText);
                            for (int id : new int[]{R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.minutes})
                                _view.findViewById(id).setVisibility(View.VISIBLE);
                        }
                    });
                }
                catch (AblyException e)
                {
                    e.printStackTrace();
                }
            }


    }

    /**
     * Requires channelWaitingRoom to have been set by enterWaitingRoom. Returns true when any
     * patient entry with parseable data has an id equal, ignoring case, to the current patient's.
     * Returns false when none match or the presence read throws AblyException.
     */
    public boolean channelHasCurrentUser()
    {
        try
        {
            PresenceMessage[] messages = dataSingleton.getInstance().channelWaitingRoom.presence.get();
            ArrayList<WaitingRoomMember> roomMembers = new ArrayList<>();

            for (int i = 0; i < messages.length; i++)
            {
                PresenceMessage message = messages[i];

                if (message.clientId.toLowerCase().contains("patient"))
                {
                    try
                    {
                        JSONObject data = new JSONObject(message.data.toString());

                        String userId = data.getString("id");
                        JSONObject waitingRoom = data.getJSONObject("waiting_room");
                        Double timestamp = waitingRoom.getDouble("timestamp");

                        WaitingRoomMember member = new WaitingRoomMember();
                        member.userId = userId;
                        member.timestamp = timestamp;
                        roomMembers.add(member);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            for(WaitingRoomMember member : roomMembers)
            {
                if (member.userId.equalsIgnoreCase(dataSingleton.getInstance().currentPatient.getId()))
                    return true;
            }
        }
        catch (AblyException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Numbers ending 11–13 (checked through i % 100) take "th": 112 gives "112th". Other numbers
     * follow the last digit: 22 gives "22nd", 101 gives "101st", 0 gives "0th".
     */
    String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];

        }
    }

    /**
     * Acts only when presence was entered; otherwise it neither leaves nor finishes. The leave
     * request is asynchronous with empty callbacks, and the activity is finished straight away
     * without waiting for it. connected is not reset.
     */
    public void leaveChannel()
    {
        if (connected == true)
        {
            try
            {
                dataSingleton.getInstance().channelWaitingRoom.presence.leave(new CompletionListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(ErrorInfo reason) {

                    }
                });

            }
            catch (AblyException e)
            {
                e.printStackTrace();
            }

            parent.finish();


        }
    }

    /**
     * Set only when the POST result is "success". Its id builds the resend and delete URLs, and
     * while it is null, closing skips the server call.
     */
    private WaitingRoomData waitingRoomData;
    /**
     * Shows the elapsed time since the server accepted the visit.
     */
    TextView tvCountTime;

    /**
     * POSTs the patient id and reason to "patient/waiting-room". The JSON response drives three
     * outcomes: store the record and start the resend clock; show the server's error and pop; or,
     * for any other result, do nothing.
     */
    private void sendWaitingDataToServer()
    {
        try
        {

            JSONObject jsonParams = new JSONObject();

            jsonParams.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            jsonParams.put("message", parent.reason);

            Log.e("===Params===","==========sendWaitingDataToServer=========="+ jsonParams.toString());

            ARHTTPClient.post("patient/waiting-room", jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        Log.e("====WaitingData====","==========WaitingData=========="+ response.toString());


                        // The whole response is mapped to the DTO before the result is checked.
                        // Any exception in this block, such as a missing data section, is caught
                        // and logged, so nothing is stored.
                        WaitingRoomDTO waitingRoomDTO = new Gson().fromJson(String.valueOf(response), WaitingRoomDTO.class);

                        String result = response.getString("result");

                        if (result.equalsIgnoreCase("success"))
                        {
                            waitingRoomData = waitingRoomDTO.getData().getWaitingRoom();
                            scheduleServiceForResend();
                            // The success dialog is skipped when the fragment is already being
                            // removed.
                            if (!isRemoving())
                            {
                                parent.simpleDialog(getString(R.string.waiting_room_success_info));
                            }

                        }
                        else if (result.equalsIgnoreCase("error"))
                        {
                            // On a server error, the server's message is shown and the fragment is
                            // popped. The presence entry made in onCreateView is not left here.
                            JSONObject dataObj = response.getJSONObject("data");
                            String messageFromServer = dataObj.getString("message");

                            parent.simpleDialog(messageFromServer);
                            parent.getSupportFragmentManager().popBackStack();


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    // A transport failure is only logged. The resend clock never starts, so the
                    // resend button stays hidden.
                    Log.e("====WaitingData====","==========WaitingData=========="+ throwable.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built non-cancelable and becomes cancelable once shown. The window's layout
     * params are copied and applied after show() so the dialog spans the full width. No just
     * dismisses; yes dismisses and starts removeWaitingRoomData.
     */
    public void closePrompt()
    {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView titleText = dialog.findViewById(R.id.txt_dia);
        titleText.setText("ARE YOU SURE YOU WANT TO CLOSE WAITING ROOM.ONCE YOU CLOSE, THEN DR IS NOT ABLE TO CONNECT WITH YOU.");
        Button dialogButton1 =  dialog.findViewById(R.id.btn_no);
        dialogButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button dialogButton =  dialog.findViewById(R.id.btn_yes);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                removeWaitingRoomData();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }



    // Shows the resend button once 5 seconds have passed

    ScheduledExecutorService mResendService;
    /**
     * Ticks once per second on a single-thread executor; each call creates a new executor. Each
     * tick switches to the UI thread to update the elapsed label, then stops itself once the
     * resend button is shown.
     */
    Runnable mRunnableResendLog;
    long startTime;
    private void scheduleServiceForResend()
    {
        startTime = System.currentTimeMillis();
        mResendService = Executors.newSingleThreadScheduledExecutor();
        mRunnableResendLog = new Runnable()
        {
            @Override
            public void run()
            {
                parent.runOnUiThread(this::showElapsed);
            }

            private void showElapsed()
            {
                Log.e("==Resend==","============scheduleServiceForResend==================");
                tvCountTime.setText("Time :");

                long minutes = TimeUnit.MILLISECONDS.toMinutes(startTime);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(startTime);

                // Elapsed seconds are the difference of two truncated second values. With start
                // 100 900 ms and now 105 100 ms, 105 − 100 = 5, so the button appears after only
                // 4.2 real seconds.
                long liveSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - seconds ;

                tvCountTime.setText("Time :" + GlobalMethods.getTimeFormatFromTime(String.valueOf(liveSeconds),GlobalMethods.DATE_FORMAT_MM_SS));

                if (liveSeconds >= 5)
                {
                    _view.findViewById(R.id.btnResend).setVisibility(View.VISIBLE);
                    // shutdownNow stops all later ticks, so the label stops at the value where the
                    // button appeared.
                    mResendService.shutdownNow();
                }
            }
        };
        // The first run comes after 1 second and then once per second; the views change on the UI
        // thread.
        mResendService.scheduleAtFixedRate(mRunnableResendLog, 1, 1, TimeUnit.SECONDS);
    }

    void startResendTimer() {
        // Counts down 60 000 ms with 1 000 ms ticks. Each tick posts an empty runnable, so nothing
        // visible changes until the countdown finishes.
        cTimer = new CountDownTimer(60 * 1000 , 1000) {
            public void onTick(long millisUntilFinished) {
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            public void onFinish() {
                // Cancels the finished countdown, then simulates a resend press. The press starts
                // a fresh countdown and sends another reminder.
                cancelResendTimer();
                _view.findViewById(R.id.btnResend).callOnClick();
            }
        };
        cTimer.start();
    }

    /**
     * Null-safe, and it stops only the countdown most recently stored in cTimer.
     */
    void cancelResendTimer() {
        if(cTimer!=null)
            cTimer.cancel();
    }

    /**
     * Splits into whole minutes and leftover seconds without zero padding: 125 000 ms gives "2:5".
     */
    private String getTimeInMinSec(long millisUntilFinished) {
        return  (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) + ":"
                + (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
    }

    /**
     * PUTs an empty body to "patient/waiting-room/resend/{id}". If waitingRoomData is null, the
     * NullPointerException is caught by the outer catch and no request is sent. Only a "success"
     * result shows the reminder dialog; other results and failures are only logged.
     */
    private void resendWaitingDataToServerForReminder()
    {
        try
        {
            JSONObject jsonParams = new JSONObject();
            ARHTTPClient.put("patient/waiting-room/resend/" + waitingRoomData.getId(), jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        Log.e("==resendWaitingData==","==========resendWaitingData=========="+ response.toString());
                        String result = response.getString("result");

                        if (result.equalsIgnoreCase("success"))
                        {
                            parent.simpleDialog(getString(R.string.waiting_room_success_info_resend));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    Log.e("==resendWaitingData==","==========resendWaitingData=========="+ throwable.getMessage());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeWaitingRoomData()
    {
        try
        {
            // Without a server record there is nothing to delete, so it only leaves presence and
            // finishes.
            if (waitingRoomData == null)
            {
                leaveChannel();
                parent.finish();
                return;
            }
            // The indicator is hidden on every later path: success, failure and a thrown
            // exception. A non-success result hides it but keeps the screen open.
            parent.showIndicator();
            RequestParams jsonParams = new RequestParams();

            jsonParams.put("patient_id", dataSingleton.getInstance().currentPatient.getId());

            // Deletes by record id and also sends the patient id as a request parameter.
            ARHTTPClient.delete("patient/waiting-room/" + waitingRoomData.getId(), jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    parent.hideIndicator();
                    try {
                        Log.e("==removeWaitingRoom==","==========removeWaitingRoomData=========="+ response.toString());

                        String result = response.getString("result");
                        if (result.equalsIgnoreCase("success"))
                        {
                            // Presence is left before finishing, so other channel members see the
                            // patient leave.
                            leaveChannel();

                            parent.finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    parent.hideIndicator();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }
}
