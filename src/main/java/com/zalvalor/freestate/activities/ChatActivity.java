/*
 * Runs one chat room screen: it loads paged message history over REST, merges it with unsent
 * messages kept in the local database, sorts it by timestamp and renders it through the inner
 * Adapter. onCreate wires up the input and calls setupViews, then baseInit, which fetches room
 * details, users and history. When the shared realtime connection is already up, baseInit also
 * joins an Ably channel for messages, typing and presence. Sent text and images go out on the
 * realtime channels and as REST posts, and a successful post reloads page one. While the screen is
 * resumed, a single-thread scheduler re-fetches the log every 20 seconds; channels and
 * subscription status are shared through dataSingleton.
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.localdb.AppDatabase;
import com.zalvalor.freestate.localdb.ChatMessage;
import com.zalvalor.freestate.localdb.ChatMessageDao;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements  IPickResult {


    /**
     * Time of the latest text change. afterTextChanged compares it with lastTypedEnd, which
     * personTypingIdle resets, to decide when to publish a typing=true event. Both start at
     * construction time, so an edit within the first second after the screen is created publishes
     * nothing.
     */
    Date lastTyped = new Date();
    Date lastTypedEnd = new Date();
    /**
     * Created on the thread that constructs the activity, the main thread, so its callbacks run
     * there. It carries only the 2-second typing-idle callback, and
     * removeCallbacksAndMessages(null) clears everything on it, which is why checkOnlineMembers
     * uses its own Handler.
     */
    Handler handler = new Handler();
    String strTitleName = "";
    /**
     * Room key from the intent's "room" extra. REST paths drop its "room:" prefix, so "room:42"
     * becomes "chat/42". The Ably channel name, the published "room" field and the network-speed
     * "uid" use it unchanged.
     */
    String chatRoom = "";
    /**
     * Merged list of message JSON objects: server records plus local rows. sortArray replaces it
     * with a new list, and the adapter keeps a separate list that reloadAll refills from this one.
     */
    ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
    /**
     * Server id of the room, read from data.chat_room.id in getChatRoom. sendMessageAPI and
     * sendFileAPI build their paths from it, so it stays empty until that response arrives.
     */
    String chatID = "";
    EditText messageField;
    /**
     * True only between onResume and onPause.
     */
    boolean isVisible = false;

    /**
     * Called when the user leaves through a user action such as the home button; it only logs,
     * then runs the normal handling.
     */
    @Override
    protected void onUserLeaveHint() {
        Log.d("onUserLeaveHint", "Home button pressed");
        super.onUserLeaveHint();
    }

    /**
     * Returns true when the most recent task reported by ActivityManager has a top activity from
     * another package. Returns false when the task list is empty or the top activity belongs to
     * this app's package.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recreated in every onResume by scheduleServiceForData and stopped in onPause; the two fields
     * hold the scheduler and the polling task it runs.
     */
    ScheduledExecutorService mChatService;
    Runnable mRunnableChatLog;

    /**
     * Handles the picker's result. On success, a camera bitmap is first mirrored and then
     * orientation-fixed using the picked file's path. The bitmap is written as a JPEG at quality
     * 60 into the app's private files directory and then uploaded. A picker error skips all of
     * this. The file name uses only hour, minute and second, so a pick at 14:05:09 is saved as
     * image140509.jpg.
     */
    @Override
    public void onPickResult(final PickResult r) {
        if (r.getError() == null) {
            Bitmap bitmapToDisplay = r.getBitmap();
            if (r.getPickType() == EPickType.CAMERA) {
                Bitmap mirroredBitmap = GlobalMethods.mirrorFlipBitmap(bitmapToDisplay);
                bitmapToDisplay = GlobalMethods.fixImageOrientation(mirroredBitmap, r.getPath());
            }
            File directory = getFilesDir();
            String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
            File path = new File(directory, "image" + timeStamp + ".jpg");
            OutputStream fOut;
            try {
                fOut = new FileOutputStream(path);

                bitmapToDisplay.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
            }
            uploadImage(path.getPath());

        }


    }

    /**
     * Paging state for getChatLog. pageCount is the 1-based page last requested, with 50 records
     * per page. totalCount and totalPageCount come from the response metadata. For example,
     * metadata pages=3 lets pull-to-refresh request pages 2 and 3, then stop.
     */
    private int pageCount = 1;
    private final int perPageCount = 50;
    private int totalCount = 0;
    private int totalPageCount = 1;

    /**
     * Calendar dates (pattern "MMMM dd, yyyy" in the patient's time zone) that already carry a
     * date header. A message gets a non-empty timeformatted only when its date is not yet in this
     * list. sortArray rebuilds the list from empty on each pass.
     */
    ArrayList<String> dates = new ArrayList<String>();

    SwipeRefreshLayout swipeRefresh;

    /**
     * Set when typing=true is published and cleared by personTypingIdle, so one burst of typing
     * publishes a single start event.
     */
    boolean personAlreadyTyping = false;

    /**
     * Set by confirmChannelSetup before it tries anything, so setupChannel joins the room at most
     * once per activity instance, even if that attempt fails.
     */
    public boolean setupChannels = false;

    /**
     * This activity's own realtime client, separate from the connection the singleton reports
     * through isAblyConnected. It is closed before being replaced, and again in onDestroy.
     */
    private AblyRealtime ablyRealtimeChat;

    /**
     * Requires a "room" string extra in the launching intent, because getExtras() is dereferenced
     * directly. The local database load starts first and runs in the background, so localList may
     * still be null when the first history response is merged. setupViews creates the adapter that
     * the callbacks started by baseInit later use through sortArray and reloadAll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle bundle = getIntent().getExtras();
        chatRoom = bundle.getString("room");


            // Published in the singleton while the activity exists; onDestroy sets it back to
            // null.
            dataSingleton.getInstance().chatActivity = this;
            initLocalDB();

        messageField = (EditText) findViewById(R.id.chat);
        messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        messageField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Sees every key event for the field, both down and up. The offline and subscription
        // checks return true, which consumes the event, so while either applies, key events stop
        // here. Only Enter on ACTION_DOWN sends; the matching ACTION_UP falls through to return
        // false. Network speed is reported at the start of each call and again at the end, unless
        // the call sent a message or stopped early.
        messageField.setOnKeyListener((v, keyCode, event) -> {
            printNetworkSpeed();
            if (!GlobalMethods.isNetworkAvailable()) {
                simpleDialog(getString(R.string.no_network_try_again));
                return true;
            }
            // The statuses noSubscription, canceled and error block sending; the same three-way
            // check guards the upload and send buttons.
            if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
                simpleDialog(getString(R.string.please_subscribe_plan));
                return true;
            } else {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Both branches read the text before clearing the field and skip empty input.
                    // They then publish to the realtime channels with a local echo and post
                    // through REST. Only the connected branch also refreshes the unavailable-HCP
                    // notice through checkOnlineMembers.
                    if (dataSingleton.getInstance().isAblyConnected) {
                        String typedMessage = messageField.getText().toString();
                        messageField.setText("");
                        hideKeyboard();
                        if (!typedMessage.isEmpty()) {
                            publishMessage(typedMessage);
                            checkOnlineMembers();
                           sendMessageAPI(typedMessage);
                        }
                    } else {
                        hideKeyboard();
                        String typedMessage = messageField.getText().toString();
                        messageField.setText("");
                        if (!typedMessage.isEmpty()) {
                            publishMessage(typedMessage);
                            sendMessageAPI(typedMessage);
                        }
                    }
                    return true;
                }
            }
            printNetworkSpeed();
            return false;
        });

        // Publishes typing=true when a change comes at least one whole second after the last idle
        // point and no start event is pending. For example, with idle at t=0 ms, a change at 800
        // ms gives 0 seconds and publishes nothing, while one at 1200 ms gives 1 and publishes.
        // Every change then restarts a 2-second timer, so personTypingIdle runs 2 seconds after
        // the last change. Clearing the field after sending also lands here.
        messageField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                lastTyped = new Date();

                long localDiff = lastTyped.getTime() - lastTypedEnd.getTime();
                int diffSec = (int) TimeUnit.MILLISECONDS.toSeconds(localDiff);
                if (diffSec >= 1 && personAlreadyTyping == false) {
                    personAlreadyTyping = true;
                    publishPersonIsTyping(true);
                    lastTyped = new Date();
                }

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                handler.postDelayed(new Runnable() {
                    public void run() {
                        personTypingIdle();
                    }
                }, 2000);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        findViewById(R.id.head_back).setOnClickListener(v -> {
            finish();
        });

        listView = (ListView) findViewById(R.id.listView);

        // Opens the image picker with flipping on and a maximum size of 1000. The chosen image
        // comes back through onPickResult because this activity implements IPickResult, and
        // cancelling does nothing.
        findViewById(R.id.upload).setOnClickListener(v -> {
            if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
                simpleDialog(getString(R.string.please_subscribe_plan));
            } else {
                PickSetup  setup = new PickSetup();
                setup.setFlip(true);
                setup.setMaxSize(1000);

                PickImageDialog  pickDialog = PickImageDialog.build(setup);
                pickDialog.setOnPickCancel(new IPickCancel() {
                    public void onCancelClick() {
                    }
                });
                pickDialog.show(this);
            }
        });

        // Single reusable attachment slot. uploadImage and its callback only ever work on index 0,
        // so each upload overwrites this entry's file id and name.
        Attachment attachment = new Attachment();
        attachment.setFileTitle("");
        attachment.setFileSubtitle("");
        attachment.setType(Attachment.Type.CHAT);
        attachments.add(attachment);

        setupViews();
        baseInit();

        // Replaces the singleton's connection listener with one whose connected and disconnected
        // callbacks both do nothing.
        dataSingleton.getInstance().ablyInterface = new dataSingleton.AblyInterface() {
            @Override
            public void connected() {
            }

            @Override
            public void disconnected() {
            }
        };

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Set the colors used in the progress animation
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Pull-to-refresh requests the next page while one remains. Clearing isGetChatLog stops
        // the 20-second poll from re-requesting the raised pageCount. A realtime message or a
        // successful send turns polling back on and resets to page 1. The spinner stops right
        // away, not when the response arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (pageCount < totalPageCount) {
                    isGetChatLog = false;
                    pageCount++;
                    getChatLog();
                }
                swipeRefresh.setRefreshing(false);
            }
        });

        // Send button path: the same subscription gate as the keyboard, then sendMessageToUser,
        // which adds the network check.
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error) {
                simpleDialog(getString(R.string.please_subscribe_plan));
            } else {
                sendMessageToUser();
            }
        });
    }

    /**
     * Same sequence as the Enter key handler. It checks connectivity and takes and clears the
     * text. For non-empty input it publishes with a local echo and posts through REST.
     * checkOnlineMembers runs only while the singleton reports the realtime connection up, and
     * network speed is reported before and after.
     */
    private void sendMessageToUser(){
        printNetworkSpeed();
        if (!GlobalMethods.isNetworkAvailable()) {
            simpleDialog(getString(R.string.no_network_try_again));
            return;
        }
        if (dataSingleton.getInstance().isAblyConnected) {
            String typedMessage = messageField.getText().toString();
            messageField.setText("");
            hideKeyboard();
            if (!typedMessage.isEmpty()) {
                publishMessage(typedMessage);
                checkOnlineMembers();
                sendMessageAPI(typedMessage);

            }
        } else {
            hideKeyboard();
            String typedMessage = messageField.getText().toString();
            messageField.setText("");
            if (!typedMessage.isEmpty()) {
                publishMessage(typedMessage);
                sendMessageAPI(typedMessage);
            }
        }
        printNetworkSpeed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches room details, whose success handler loads history, marks the room read and loads
     * users. It then joins the realtime room only if the shared connection is already up; nothing
     * here retries the join later.
     */
    public  void baseInit() {
        getChatRoom();
        setupChannel();
    }

    /**
     * GETs chat/<id> for the room. A "success" result starts the history load, mark-read and user
     * load, and stores chatID from data.chat_room.id. Any other result shows a toast and closes
     * the screen; this includes a missing "result" field, which leaves status empty. HTTP failures
     * only log.
     */
    private void getChatRoom() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("chat/" + chatRoom.replaceAll("room:", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                   getChatLog();
                    markRead();
                    getChatUsers();
                    if(response.has("data")) {
                        try {
                            chatID = response.getJSONObject("data").getJSONObject("chat_room").getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(ChatActivity.this,"You do not have access to this chat room", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.w("rsp", "");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.w("rsp", "");
            }
        });

    }

    /**
     * Shows a notice naming unavailable HCPs for 5 seconds: one name gives "A is currently
     * unavailable…", two give "A, B are…". getChatUsers is asynchronous, so nameUserList here
     * still holds the previous response's names. The clearing timer uses its own main-looper
     * Handler, so the typing timer's removeCallbacksAndMessages cannot cancel it.
     */
    private void checkOnlineMembers() {
        getChatUsers();
        if (nameUserList.size() > 0)
        {
            String result = TextUtils.join(", ", nameUserList);
            if(nameUserList.size() == 1){
                ((TextView) findViewById(R.id.typing)).setText(result + " is currently unavailable and will respond as soon as possible");
            } else {
                ((TextView) findViewById(R.id.typing)).setText(result + " are currently unavailable and will respond as soon as possible");
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    ((TextView) findViewById(R.id.typing)).setText("");
                }
            }, 5000);
        } else {
            ((TextView) findViewById(R.id.typing)).setText("");
        }
    }

    /**
     * Ends a typing burst. It cancels pending callbacks, records the idle time that the next
     * burst's one-second check measures from, and publishes typing=false.
     */
    private void personTypingIdle() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        lastTypedEnd = new Date();
        personAlreadyTyping = false;
        publishPersonIsTyping(false);
    }

    /**
     * Publishes an event named "typing" on both the room channel and the singleton's publish
     * channel. The payload is {type:"chat", room, body:{timestamp in seconds, type:"typing",
     * user:{id, name, type:"patient"}, value}}. The patient id must be a numeric string because
     * parseInt runs outside the try. Publish errors, such as a channel that is still null, are
     * caught and printed.
     */
    private void publishPersonIsTyping(boolean typing) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("id", Integer.parseInt(dataSingleton.getInstance().currentPatient.getId()));
        user.put("name", dataSingleton.getInstance().currentPatient.getName());
        user.put("type", "patient");

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("timestamp", System.currentTimeMillis() / 1000);
        body.put("type", "typing");
        body.put("user", user);
        body.put("value", typing);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "chat");
        data.put("room", chatRoom);
        data.put("body", body);

        try {
            dataSingleton.getInstance().channelRoom.publish("typing", dataSingleton.getInstance().encodeHash(data));
            dataSingleton.getInstance().channelPublish.publish("typing", dataSingleton.getInstance().encodeHash(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gate for the 20-second poll. Pull-to-refresh clears it; reloadChatListData and incoming
     * realtime messages set it again.
     */
    boolean isGetChatLog = true;
    /**
     * Reloads the room's users from the same endpoint as getChatRoom. It rebuilds nameUserList
     * with unavailable HCP names and the singleton's chatUsers list, and runs an availability
     * check for each HCP owner. The title comes from the last HCP in the array, with a suffix when
     * there are more than two users: [patient, A, B] gives "Chat-B..(View More)". A JSON error
     * stops the loop, but the title still updates.
     */
    private void getChatUsers() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("chat/" + chatRoom.replaceAll("room:", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                nameUserList.clear();
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    try {
                        JSONArray records = response.getJSONObject("data").getJSONObject("chat_room").getJSONArray("users");
                        dataSingleton.getInstance().chatUsers.clear();
                        for (int i = 0; i < records.length(); i++) {
                            dataSingleton.getInstance().chatUsers.add(records.getJSONObject(i));
                            if (records.getJSONObject(i).getString("user_type").equalsIgnoreCase("hcp")) {
                                if (records.getJSONObject(i).getJSONObject("record").getString("availability").equalsIgnoreCase("unavailable")) {
                                    nameUserList.add(records.getJSONObject(i).getJSONObject("record").getString("name"));
                                }
                            }
                            if(records.getJSONObject(i).getString("owner").equalsIgnoreCase("1")){
                                if (records.getJSONObject(i).getString("user_type").equalsIgnoreCase("hcp")) {
                                    checkHCPAvailability(records.getJSONObject(i).getString("user_id"));
                                }
                            }
                            if (records.getJSONObject(i).getString("user_type").equalsIgnoreCase("hcp")) {
                                if(records.length() > 2){
                                    strTitleName = "Chat-" + records.getJSONObject(i).getJSONObject("record").getString("name") + "..(View More)";
                                } else {
                                    strTitleName = "Chat-" + records.getJSONObject(i).getJSONObject("record").getString("name");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleNavTitle();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

    }

    /**
     * POSTs an empty body to the room's mark-read endpoint; the response is only logged.
     */
    private  void markRead() {
        RequestParams params3 = new RequestParams();
        ARHTTPClient.post("chat/" + chatRoom.replaceAll("room:", "") + "/messages/mark-read", params3, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

     /**
      * Shows strTitleName in the header and makes it open ChatPeopleActivity for the same room. It
      * touches views, which is why updateMembers posts it with runOnUiThread.
      */
     void handleNavTitle() {
         TextView txtTitle = findViewById(R.id.head_text);
         txtTitle.setText(strTitleName);
         txtTitle.setOnClickListener(v -> {
             Intent intent = new Intent(this, ChatPeopleActivity.class);
             intent.putExtra("room", chatRoom);
             startActivity(intent);
        });

     }

    /**
     * shutdownNow stops further polling runs; requests already sent still complete. onResume
     * always runs before this, so mChatService is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        mChatService.shutdownNow();
    }
    /**
     * Called from the scheduler's background thread. It hops to the main thread and, only while
     * isGetChatLog is true, refetches the current page and marks the room read.
     */
    private void getChatLogFromServer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGetChatLog) {
                    getChatLog();
                    markRead();
                }
            }
        });
    }

    /**
     * Creates a fresh single-thread scheduler on each resume. It runs the poll at once, then every
     * 20 seconds at a fixed rate until onPause shuts it down.
     */
    private void scheduleServiceForData() {
        mChatService = Executors.newSingleThreadScheduledExecutor();
        mRunnableChatLog = new Runnable() {
            @Override
            public void run() {
                getChatLogFromServer();
            }
        };
        mChatService.scheduleAtFixedRate(mRunnableChatLog, 0, 20, TimeUnit.SECONDS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        updateBanner();
        scheduleServiceForData();
    }

    /**
     * Uploads the saved JPEG as multipart field "file" with is_temp=false. On success, the
     * server's data.file.id becomes the slot's file path and the name becomes chat_file_<epoch
     * seconds>.jpeg; publishAttachment then posts and publishes it. A malformed response blanks
     * both fields. A failure with a JSON body hides the progress indicator and shows a toast.
     */
    public void uploadImage(final String imagePath) {
        if (!GlobalMethods.isNetworkAvailable()) {
            simpleDialog(getString(R.string.no_network_try_again));
            return;
        }
        GlobalMethods.checkNetworkSpeed(true);
        showIndicator();
        final RequestParams params = new RequestParams();
        try {
            File file = new File(imagePath);
            // If the file cannot be found, the exception is printed and the request goes out
            // without the file field.
            params.put("file", file, "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        attachments.get(0).setUploading(true);
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                attachments.get(0).setUploading(false);
                attachments.get(0).setHasAttachment(true);
                try {
                    long timestamp = System.currentTimeMillis() / 1000L;
                    attachments.get(0).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                    attachments.get(0).setFileName("chat_file_" + timestamp + ".jpeg");
                    publishAttachment(attachments.get(0).getFilePath(),attachments.get(0).getFileName());
                } catch (JSONException e) {
                    e.printStackTrace();
                    attachments.get(0).setFilePath("");
                    attachments.get(0).setFileName("");
                }
                Log.w("rsp", response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                Toast.makeText(getApplicationContext(), "File Upload error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces the activity's realtime client, gets the channel named by chatRoom and stores it in
     * the singleton. It then subscribes to the channel's messages, enters presence and subscribes
     * to enter and leave events. setupChannels is set before the try, so a failure anywhere here
     * is only printed and setupChannel will not attempt it again.
     */
    void confirmChannelSetup() {
        setUpAblyClientForChatRoom();
        setupChannels = true;
        try {
            dataSingleton.getInstance().channelRoom = ablyRealtimeChat.channels.get(chatRoom);
            dataSingleton.getInstance().channelRoom.subscribe(new Channel.MessageListener() {
                // Realtime callbacks may arrive off the main thread, so every view change below
                // goes through runOnUiThread. Event names are matched with contains, so a name
                // containing "typing" is handled as a typing event before the "message" check
                // runs.
                @Override
                public void onMessage(Message messages) {
                    Log.w("new Message", messages.name);
                    String name = messages.name;

                    if (name.contains("typing")) {
                        try {
                            JSONObject obj = new JSONObject(messages.data.toString());
                            JSONObject body = obj.getJSONObject("body");
                            JSONObject userObj = body.getJSONObject("user");
                            String user = userObj.getString("name");
                            boolean state = body.getBoolean("value");
                            int userId = userObj.getInt("id");

                            // Drops the patient's own typing events, matched by numeric id, so the
                            // patient never sees their own typing indicator.
                            if ((Integer.parseInt(dataSingleton.getInstance().currentPatient.getId()) == userId))
                                return;

                            if (state)
                                runOnUiThread(() -> ((TextView) findViewById(R.id.typing)).setText(user + " is typing..."));
                            else
                                runOnUiThread(() -> ((TextView) findViewById(R.id.typing)).setText(""));

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else if (name.contains("message")) {
                        Log.w("MSG", messages.data.toString());
                        JSONObject obj = new JSONObject();
                        JSONObject body = new JSONObject();
                        JSONObject user = new JSONObject();
                        JSONObject file = new JSONObject();

                        try {
                            obj = new JSONObject(messages.data.toString());
                            body = obj.getJSONObject("body");
                            user = body.getJSONObject("user");
                            file = body.getJSONObject("file");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        String fileId = "";
                        String fileType = "";
                        try {
                            Long timestamp = body.getLong("timestamp");
                            int id = body.getInt("message_id");
                            int userId = user.getInt("id");
                            String type = body.getString("type");
                            String userName = user.getString("name");
                            String userType = user.getString("type");
                            String value = body.getString("value");
                            com.zalvalor.freestate.models.ChatMessage c = new com.zalvalor.freestate.models.ChatMessage();
                            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

                            Date d = new Date(timestamp * 1000L);
                            SimpleDateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                            df2.setTimeZone(tz);
                            String monthFormatted = df2.format(d);

                            SimpleDateFormat df3 = new SimpleDateFormat("h:mma z", Locale.US);
                            df3.setTimeZone(tz);
                            String hourFormatted = df3.format(d);

                            if (dates.contains(monthFormatted)) {
                                monthFormatted = "";
                            } else {
                                dates.add(monthFormatted);
                            }
                            c.setTimeformatted(monthFormatted);
                            if(file.length() > 0) {
                                fileId = file.getString("id");
                                fileType = file.getString("type");
                            }
                            c.setValue(value);
                            c.setTimestamp(timestamp + "");
                            c.setHourformatted(hourFormatted);
                            c.setUserId(userId + "");
                            c.setUserName(userName);
                            c.setUserType(userType);
                            c.setFileId(fileId);
                            c.setFileType(fileType);
                            c.setId(id + "");
                            c.setRoom(chatRoom);
                            c.setType(type);
                            c.setActive(1);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // The list is updated from the server, not from this payload. On the main
                        // thread, polling is re-enabled, paging resets to page 1, the log is
                        // reloaded and the room is marked read.
                        try {
                            runOnUiThread(new Runnable() {
                                 public void run() {
                                    isGetChatLog = true;
                                    pageCount = 1;
                                    getChatLog();
                                    markRead();
                                }
                            });
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                }
            });

            // Enters presence with the singleton's presence payload; once entered, updateMembers
            // rebuilds the online lists. Errors are ignored.
            dataSingleton.getInstance().channelRoom.presence.enter(dataSingleton.getInstance().encodeHash(dataSingleton.getInstance().presenseMessage()), new CompletionListener() {
                @Override
                public void onSuccess() {
                    updateMembers();
                }

                @Override
                public void onError(ErrorInfo reason) {
                }
            });

            // Enter and leave events each rebuild the online lists from the full presence set
            // rather than applying the single change.
            dataSingleton.getInstance().channelRoom.presence.subscribe(PresenceMessage.Action.enter, new Presence.PresenceListener() {
                @Override
                public void onPresenceMessage(PresenceMessage message) {
                    if (message.action == PresenceMessage.Action.enter) {
                        updateMembers();
                    }
                }
            });

            dataSingleton.getInstance().channelRoom.presence.subscribe(PresenceMessage.Action.leave, new Presence.PresenceListener() {
                @Override
                public void onPresenceMessage(PresenceMessage message) {
                    if (message.action == PresenceMessage.Action.leave) {
                        updateMembers();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a realtime client with the key stored under "ABLY_API_KEY" and clientId
     * "patient-<id>": id 17 gives "patient-17", which updateMembers later strips back to "17".
     * autoConnect opens the connection at construction, and queueMessages holds publishes until it
     * is up. Any existing client is closed first. If an exception occurs, the field keeps its
     * earlier value or null, and the channel lookup in confirmChannelSetup then fails inside its
     * own try.
     */
    private void setUpAblyClientForChatRoom() {
        try {
            TinyDB tinydb = new TinyDB(Global.getInstance());
            String api = tinydb.getString("ABLY_API_KEY");
            final ClientOptions options = new ClientOptions();
            options.key = api;
            options.clientId = "patient-" + dataSingleton.getInstance().currentPatient.getId();
            options.queueMessages = true;
            options.autoConnect = true;
            if (ablyRealtimeChat != null) {
                ablyRealtimeChat.close();
            }
            ablyRealtimeChat = new AblyRealtime(options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the room once per instance, and only when the singleton says the shared connection is
     * up; otherwise it returns without scheduling a retry.
     */
    public void setupChannel() {

        if (setupChannels) {
            return;
        }
        if (dataSingleton.getInstance().isAblyConnected) {
            confirmChannelSetup();
        }

    }

    /**
     * Marks the room read, unregisters from the singleton, cancels the typing timer and clears
     * startedChatFromWaitingRoom. Presence leave is asynchronous: its callback nulls the
     * singleton's channelRoom on success or error, while the client is closed right after the
     * request is made. Finally it sets Global.mIsAppForground to false.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        markRead();
        dataSingleton.getInstance().chatActivity = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dataSingleton.getInstance().startedChatFromWaitingRoom) {
            dataSingleton.getInstance().startedChatFromWaitingRoom = false;
        }
        if (dataSingleton.getInstance().channelRoom != null) {
            try {
                dataSingleton.getInstance().channelRoom.presence.leave(new CompletionListener() {
                    @Override
                    public void onSuccess() {
                        dataSingleton.getInstance().channelRoom = null;
                    }

                    @Override
                    public void onError(ErrorInfo reason) {
                        dataSingleton.getInstance().channelRoom = null;
                    }
                });
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
        if (ablyRealtimeChat != null) {
            ablyRealtimeChat.close();
        }
        Global.mIsAppForground = false;
    }

    /**
     * Holds exactly one Attachment, added in onCreate; every use reads index 0.
     */
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Always posts the file message through sendFileAPI. The realtime publish happens only while
     * the shared connection is up: event "message", body type "file" with file {id, type:"image"},
     * and the file name as value. fileId must parse as an int ("305" becomes 305), and so must the
     * patient id, since both parses sit outside the try.
     */
    private void publishAttachment(String fileId, String filename) {
        sendFileAPI(fileId,filename);
        if (dataSingleton.getInstance().isAblyConnected) {

            Map<String, Object> user = new HashMap<String, Object>();
            user.put("id", Integer.parseInt(dataSingleton.getInstance().currentPatient.getId()));
            user.put("name", dataSingleton.getInstance().currentPatient.getName());
            user.put("type", "patient");

            Map<String, Object> file = new HashMap<String, Object>();
            file.put("id", Integer.parseInt(fileId));
            file.put("type", "image");

            Map<String, Object> body = new HashMap<String, Object>();
            body.put("timestamp", System.currentTimeMillis() / 1000);
            body.put("type", "file");
            body.put("file", file);
            body.put("value", filename);
            body.put("user", user);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", "chat");
            data.put("room", chatRoom);
            data.put("body", body);

            try {
                dataSingleton.getInstance().channelRoom.publish("message", dataSingleton.getInstance().encodeHash(data));
                dataSingleton.getInstance().channelPublish.publish("message", dataSingleton.getInstance().encodeHash(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the singleton's online patient and HCP id lists from the room's presence set. Each
     * clientId is lowercased. One containing "patient" loses "patient-" ("patient-17" gives "17");
     * any other loses "hcp-" ("HCP-5" gives "5"). A null or empty set returns early with both
     * lists cleared and no title refresh.
     */
    private void updateMembers() {
        if (dataSingleton.getInstance().channelRoom != null) {
            try {
                dataSingleton.getInstance().chatHCPSOnline.clear();
                dataSingleton.getInstance().chatPATSOnline.clear();

                PresenceMessage[] members = dataSingleton.getInstance().channelRoom.presence.get();
                if (members == null)
                    return;

                if (members.length == 0)
                    return;

                for (int i = 0; i < members.length; i++) {
                    String text = members[i].clientId;
                    String name;
                    if (text.toLowerCase().contains("patient")) {
                        name = text.toLowerCase().replaceAll("patient-", "");
                        dataSingleton.getInstance().chatPATSOnline.add(name);
                    } else {
                        name = text.toLowerCase().replaceAll("hcp-", "");
                        dataSingleton.getInstance().chatHCPSOnline.add(name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> handleNavTitle());
        }
    }

    private void addItem(final JSONObject c) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(c);
            }
        });
    }

    /**
     * Sends one text message. The realtime publish needs the connection up and the banner status
     * Connected, but the local echo is always added. The echo is a models.ChatMessage with an
     * empty id, converted to JSON through Gson and appended to the adapter. Because its id is
     * empty, Adapter.addItem never treats it as a duplicate, and the next reloadAll swaps it for
     * the server's rows.
     */
    private void publishMessage(String message) {

        Map<String, Object> user = new HashMap<String, Object>();
        user.put("id", Integer.parseInt(dataSingleton.getInstance().currentPatient.getId()));
        user.put("name", dataSingleton.getInstance().currentPatient.getName());
        user.put("type", "patient");

        Map<String, Object> body = new HashMap<String, Object>();
        long currentTime_ms = System.currentTimeMillis();
        long currentTime_s = currentTime_ms / 1000L;
        body.put("timestamp", currentTime_s);
        // Both calls remove newline characters: "\n" is a literal newline pattern and "\\n" is the
        // regex escape for one, so "a\nb" becomes "ab".
        String value = message.replaceAll("\n", "").replaceAll("\\n", "");
        body.put("type", "message");
        body.put("value", value);
        body.put("user", user);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "chat");
        data.put("room", chatRoom);
        data.put("body", body);

        // Without both flags the message is only echoed locally here, and the caller's
        // sendMessageAPI still posts it.
        if(dataSingleton.getInstance().isAblyConnected && dataSingleton.getInstance().currentBannerStatus == dataSingleton.BannerStatus.Connected){
        try {
            dataSingleton.getInstance().channelRoom.publish("message", dataSingleton.getInstance().encodeHash(data));
            dataSingleton.getInstance().channelPublish.publish("message", dataSingleton.getInstance().encodeHash(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        com.zalvalor.freestate.models.ChatMessage c = new com.zalvalor.freestate.models.ChatMessage();
        // An unrecognised time zone id gives GMT, per TimeZone.getTimeZone.
        TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
        Date d = new Date(currentTime_ms);
        SimpleDateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        df2.setTimeZone(tz);
        String monthFormatted = df2.format(d);

        SimpleDateFormat df3 = new SimpleDateFormat("h:mma z", Locale.US);
        df3.setTimeZone(tz);
        String hourFormatted = df3.format(d);

        if (dates.contains(monthFormatted)) {
            monthFormatted = ""; }
        c.setTimeformatted(monthFormatted);
        c.setValue(value);
        c.setTimestamp(currentTime_s + "");
        c.setHourformatted(hourFormatted);
        c.setUserId(dataSingleton.getInstance().currentPatient.getId());
        c.setUserName(dataSingleton.getInstance().currentPatient.getName());
        c.setUserType("patient");
        c.setUserId(dataSingleton.getInstance().currentPatient.getId());
        c.setFileId("");
        c.setFileType("");
        c.setId("");
        c.setRoom(chatRoom);
        c.setType("message");
        c.setActive(1);
        Gson gson = new Gson();
        try {
            JSONObject obj = new JSONObject(gson.toJson(c));
            adapter.addItem(obj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * GETs one page of the room's messages with page=pageCount and per_page=50. Page 1 clears
     * dataList; later pages append. tempDataList is set to the server-merged list before local
     * rows are added, so refreshChatList can re-add local rows without doubling them. Metadata,
     * when present, updates the totals, e.g. total 120 and pages 3. sortArray then formats and
     * shows the result; failures are ignored.
     */
    private void getChatLog() {
        RequestParams params = new RequestParams();
        params.put("page", pageCount);
        params.put("per_page", perPageCount);
        ARHTTPClient.get("chat/" + chatRoom.replaceAll("room:", "") + "/messages", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    try {
                        JSONArray records = response.getJSONObject("data").getJSONArray("chat_message");

                        if (pageCount <= 1) {
                            dataList.clear();
                        }
                        for (int i = 0; i < records.length(); i++) {
                            dataList.add(records.getJSONObject(i));
                        }
                        tempDataList.clear();
                        tempDataList.addAll(dataList);
                        addLocalDatabaseMessage();

                        if (response.has("metadata")) {
                            JSONObject metadata = response.getJSONObject("metadata");
                            totalCount = metadata.getInt("total");
                            totalPageCount = metadata.getInt("pages");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sortArray();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Sorts dataList by timestamp ascending, then stamps each object in place. hourformatted uses
     * "h:mma z"; timeformatted holds the "MMMM dd, yyyy" date only on the first message of each
     * day in the patient's time zone, and is empty after it. dataList is then replaced by the new
     * list before the adapter reload on the main thread. After an extra page the list scrolls to
     * row 50, because pageCount*50-(pageCount-1)*50 is 50 for any page (page 3: 150-100); on page
     * 1 it scrolls to the end.
     */
    private void sortArray() {
        ArrayList<JSONObject> tempdata = new ArrayList<>();
        dates = new ArrayList<String>();

        sortDataByTimestamp();
        for (JSONObject c : dataList) {
            Long timestamp;
            try {
                timestamp = c.getLong("timestamp");
                TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
                Date d = new Date(timestamp * 1000L);
                SimpleDateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                df2.setTimeZone(tz);
                String monthFormatted = df2.format(d);

                SimpleDateFormat df3 = new SimpleDateFormat("h:mma z", Locale.US);
                df3.setTimeZone(tz);
                String hourFormatted = df3.format(d);

                c.put("hourformatted", hourFormatted);

                if (dates.contains(monthFormatted)) {
                    c.put("timeformatted", "");
                } else {
                    dates.add(monthFormatted);
                    c.put("timeformatted", monthFormatted);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tempdata.add(c);
        }
        dataList = tempdata;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.reloadAll();
                if (pageCount > 1) {
                    listView.smoothScrollToPosition(pageCount * perPageCount - ((pageCount - 1) * perPageCount));
                } else {
                    listView.smoothScrollToPosition(adapter.getCount());
                }
            }
        });
    }

    ListView listView;
    Adapter adapter;

    /**
     * Binds the adapter to dataList's current list object; once sortArray swaps dataList for a new
     * list, reloadAll copies between the two. Tapping a row whose fileId is non-empty opens
     * PdfActivity with that id as the "file" extra.
     */
    void setupViews() {
        adapter = new Adapter(this, R.layout.list_doctors_item, dataList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            final JSONObject data = adapter.getItem(position);
            com.zalvalor.freestate.models.ChatMessage c = new Gson().fromJson(data.toString(), com.zalvalor.freestate.models.ChatMessage.class);
            String fileId = c.getFileId();
            if (fileId != null) {
                if (fileId.length() > 0) {
                    Intent intent = new Intent(ChatActivity.this, PdfActivity.class);
                    intent.putExtra("file", c.getFileId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Local rows for this room, loaded on the database executor; null until initLocalDB's task
     * finishes.
     */
    ArrayList<ChatMessage> localList;
    /**
     * Appends each local row to dataList after converting it to JSON through Gson; a null or empty
     * localList adds nothing. It runs after server records are merged, so local rows take part in
     * the timestamp sort.
     */
    private void addLocalDatabaseMessage() {
        try {
            if (localList != null) {
                if (localList.size() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < localList.size(); i++) {
                        String json = gson.toJson(localList.get(i));
                        JSONObject localObj = new JSONObject(json);
                        dataList.add(localObj);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads this room's rows on AppDatabase.databaseWriteExecutor; the cast needs getAllChatData
     * to return an ArrayList.
     */
    private void initLocalDB() {
        ChatMessageDao mDao = AppDatabase.getInstance(Global.getInstance()).chatMessageDao();
        AppDatabase.databaseWriteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                localList = (ArrayList<ChatMessage>) mDao.getAllChatData(chatRoom);
            }
        });
    }

    private void saveChatLocalDatabase(long timestamp, String str) {
        ChatMessageDao mDao = AppDatabase.getInstance(Global.getInstance()).chatMessageDao();
        AppDatabase.databaseWriteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage c = new ChatMessage(0L, str, 0, "", "", chatRoom, timestamp + "", "message", dataSingleton.getInstance().currentPatient.getId(), dataSingleton.getInstance().currentPatient.getName(), "patient");
                mDao.insert(c);
                localList.clear();
                localList = (ArrayList<ChatMessage>) mDao.getAllChatData(chatRoom);
                refreshChatList();
            }
        });
    }

    /**
     * Deletes a local row by id on the database executor, reloads localList and rebuilds the list
     * on that thread. localId must be a numeric string for Long.parseLong.
     */
    private void deleteChatLocalDB(String localId) {
        ChatMessageDao mDao = AppDatabase.getInstance(Global.getInstance()).chatMessageDao();
        AppDatabase.databaseWriteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long id = Long.parseLong(localId);
                mDao.deleteChat(id);
                localList.clear();
                localList = (ArrayList<ChatMessage>) mDao.getAllChatData(chatRoom);
                refreshChatList();
            }
        });
    }
    /**
     * Resends an unsent local row: publishes it again (realtime only, with a fresh local echo) and
     * then deletes the local copy. No REST post is made here.
     */
    private void sendLocalChatToServer(com.zalvalor.freestate.models.ChatMessage c) {
        publishMessage(c.getValue());
        deleteChatLocalDB(c.getId());
    }

    /**
     * Rebuilds dataList from the last server snapshot in tempDataList plus the current local rows,
     * then re-sorts and reloads. When called from the database executor, it runs on that thread
     * until sortArray posts the view update.
     */
    private void refreshChatList() {
        dataList.clear();
        dataList.addAll(tempDataList);
        addLocalDatabaseMessage();
        sortArray();
    }


/**
 * List adapter over message JSON objects. data is the same list object passed to ArrayAdapter, so
 * getItem and getCount see every change made through data.
 */
public class Adapter extends ArrayAdapter<JSONObject> {

        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data;

        public Adapter(Context context, int LayoutResourceId, ArrayList<JSONObject> data) {
            super(context, LayoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        /**
         * Appends unless an existing row has the same non-empty id, compared ignoring case. Rows
         * with an empty id are skipped in the comparison, and a row or new item without an id
         * throws inside the loop and is skipped too, so such items are always added. After adding
         * it notifies and scrolls to the bottom; it touches views, so call it on the main thread.
         */
        public void addItem(JSONObject aData) {
            boolean isDuplicate = false;
            for (JSONObject local : data) {
                try {
                    String id = local.getString("id");
                    String newId = aData.getString("id");
                    // Items without an id never count as duplicates
                    if (id.isEmpty()) {
                        continue;
                    }
                    if (id.equalsIgnoreCase(newId)) {
                        isDuplicate = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(!isDuplicate) {
                data.add(aData);
                notifyDataSetChanged();
                listView.smoothScrollToPosition(data.size());
            }
        }

        public int getTotal() {
            return data.size();
        }

        /**
         * Copies dataList into the adapter's list. It relies on dataList being a different list
         * object, which sortArray ensures; if they were the same, clear() would empty the source
         * before addAll.
         */
        public void reloadAll() {
            data.clear();
            data.addAll(dataList);
            notifyDataSetChanged();
        }

        /**
         * Inflates a new row every time, ignoring convertView: the attachment layout when fileId
         * is non-empty, the text layout otherwise. A non-empty timeformatted shows the date
         * header. Rows whose userType contains "hcp" go on the left with a title of hour and name,
         * prefixed "Dr. " unless the type also contains "patient"; all others go on the right.
         * Hour and name are HTML-escaped before being wrapped in bold markup.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject c = data.get(position);
            com.zalvalor.freestate.models.ChatMessage chatMessage = new Gson().fromJson(c.toString(), com.zalvalor.freestate.models.ChatMessage.class);
            String fileId = chatMessage.getFileId();
            if (fileId != null && fileId.length() > 0) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_chat_attachment_item, parent, false);

                LinearLayout chat1view = (LinearLayout) convertView.findViewById(R.id.chat1view);
                LinearLayout chat2view = (LinearLayout) convertView.findViewById(R.id.chat2view);

                TextView chat1title = (TextView) convertView.findViewById(R.id.chat1title);
                TextView chat2title = (TextView) convertView.findViewById(R.id.chat2title);

                TextView leftFile1 = (TextView) convertView.findViewById(R.id.leftfile1);
                TextView leftFile2 = (TextView) convertView.findViewById(R.id.leftfile2);


                TextView rightFile1 = (TextView) convertView.findViewById(R.id.rightfile1);

                TextView rightFile2 = (TextView) convertView.findViewById(R.id.rightfile2);


                TextView date = (TextView) convertView.findViewById(R.id.date);

                boolean needHCP = false;
                String month = chatMessage.getTimeformatted();
                String hour = chatMessage.getHourformatted();
                if (!month.isEmpty()) {
                    date.setText(month);
                    date.setVisibility(View.VISIBLE);
                } else {
                    date.setVisibility(View.GONE);
                }
                String userType = chatMessage.getUserType();
                if (userType.contains("hcp")) {
                    needHCP = true;
                }

                chat1title.setVisibility(View.GONE);
                chat2title.setVisibility(View.GONE);

                if (needHCP) {
                    chat2view.setVisibility(View.GONE);
                    chat1view.setVisibility(View.GONE);
                    convertView.findViewById(R.id.chat1view).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.chat2view).setVisibility(View.GONE);

                    leftFile1.setText(chatMessage.getValue());
                    if (userType.contains("patient")) {
                        leftFile2.setText(Html.fromHtml(TextUtils.htmlEncode(hour) + " <b><strong><font color='#474747'>" + TextUtils.htmlEncode(String.valueOf(chatMessage.getUserName())) + "</font></strong></b>"));
                    } else {
                        leftFile2.setText(Html.fromHtml(TextUtils.htmlEncode(hour) + " <b><strong><font color='#474747'>Dr. " + TextUtils.htmlEncode(String.valueOf(chatMessage.getUserName())) + "</font></strong></b>"));
                    }
                } else {
                    chat1view.setVisibility(View.GONE);
                    chat2view.setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.chat1view).setVisibility(View.GONE);
                    convertView.findViewById(R.id.chat2view).setVisibility(View.VISIBLE);

                    rightFile1.setText(chatMessage.getValue());
                    rightFile2.setText(hour);
                }
            } else {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_chat_item, parent, false);

                TextView chat1 = (TextView) convertView.findViewById(R.id.chat1);
                TextView chat2 = (TextView) convertView.findViewById(R.id.chat2);

                TextView chat1title = (TextView) convertView.findViewById(R.id.chat1title);
                TextView chat2title = (TextView) convertView.findViewById(R.id.chat2title);

                TextView dateView = (TextView) convertView.findViewById(R.id.date);

                ImageView ivResend = (ImageView) convertView.findViewById(R.id.ivResend);
                ImageView ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
                ImageView imgReadStatus = (ImageView) convertView.findViewById(R.id.imgReadStatus);


                String month = chatMessage.getTimeformatted();
                String hour = chatMessage.getHourformatted();
                if (!month.isEmpty()) {
                    dateView.setText(month);
                    dateView.setVisibility(View.VISIBLE);
                } else {
                    dateView.setVisibility(View.GONE);
                }

                String userType = chatMessage.getUserType();
                if (userType.contains("hcp")) {
                    chat2.setVisibility(View.INVISIBLE);
                    chat2title.setVisibility(View.GONE);
                    imgReadStatus.setVisibility(View.GONE);


                    chat1.setVisibility(View.VISIBLE);
                    chat1title.setVisibility(View.VISIBLE);

                    convertView.findViewById(R.id.chat1view).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.chat2view).setVisibility(View.INVISIBLE);
                    // The message text goes to Html.fromHtml unescaped, so markup in it is
                    // rendered: "<b>hi</b>" shows a bold hi.
                    chat1.setText(Html.fromHtml(chatMessage.getValue()));
                    if (userType.contains("patient")) {
                        chat1title.setText(Html.fromHtml(TextUtils.htmlEncode(hour) + " <b><strong><font color='#474747'>" + TextUtils.htmlEncode(String.valueOf(chatMessage.getUserName())) + "</font></strong></b>"));
                    } else {
                        chat1title.setText(Html.fromHtml(TextUtils.htmlEncode(hour) + " <b><strong><font color='#474747'>Dr. " + TextUtils.htmlEncode(String.valueOf(chatMessage.getUserName())) + "</font></strong></b>"));
                    }

                } else {
                    chat1.setVisibility(View.INVISIBLE);
                    chat1title.setVisibility(View.GONE);

                    chat2.setVisibility(View.VISIBLE);
                    chat2title.setVisibility(View.VISIBLE);
                    imgReadStatus.setVisibility(View.VISIBLE);

                    chat2.setText(Html.fromHtml(chatMessage.getValue()));
                    chat2title.setText(chatMessage.getHourformatted());
                    // Only a read status of "0" swaps in the green check; other or null values
                    // keep the layout's default image.
                    if(chatMessage.getReadStatus()!= null){
                        if (chatMessage.getReadStatus().equalsIgnoreCase("0")) {
                            imgReadStatus.setImageResource(R.drawable.check_mark_green);
                        }
                    }
                    convertView.findViewById(R.id.chat1view).setVisibility(View.INVISIBLE);
                    convertView.findViewById(R.id.chat2view).setVisibility(View.VISIBLE);

                    // active 0 shows the resend and delete icons. Rows built by publishMessage and
                    // the realtime handler set active to 1.
                    if (chatMessage.getActive() == 0) {
                        ivResend.setVisibility(View.VISIBLE);
                        ivDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivResend.setVisibility(View.GONE);
                        ivDelete.setVisibility(View.GONE);
                    }
                    ivDelete.setOnClickListener(v -> {
                        deleteChatLocalDB(chatMessage.getId());
                    });

                    // Resend does nothing while the singleton reports the shared connection down.
                    ivResend.setOnClickListener(v -> {
                        if (dataSingleton.getInstance().isAblyConnected) {
                            sendLocalChatToServer(chatMessage);
                        }
                    });
                }

            }

            return convertView;
        }
    }

    /**
     * GETs availability for one HCP. When data.record.hcp_availability is false, it shows a dialog
     * naming the HCP and its suggested_hcp. getChatUsers calls this for every HCP owner on each
     * response, so the dialog can appear again each time users reload.
     */
    private void checkHCPAvailability(String hcpId) {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("chat/hcpavailability/" + hcpId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    try {
                        JSONObject rec =response.getJSONObject("data").getJSONObject("record");
                        if(!rec.getBoolean("hcp_availability")){

                            String msg = rec.getString("name")+" is currently not available,\n Please contact HCP "+rec.getString("suggested_hcp");

                            simpleDialog(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

    }

    /**
     * Sorts ascending by the "timestamp" field read as a long. When reading throws, any value not
     * yet read stays 0 for that comparison.
     */
    private void sortDataByTimestamp() {
        Collections.sort(dataList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject s1, JSONObject s2) {
                Long t1 = 0L;
                Long t2 = 0L;
                try {
                    t1 = s1.getLong("timestamp");
                    t2 = s2.getLong("timestamp");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return t1.compareTo(t2);
            }
        });
    }

    /**
     * POSTs the text as form fields to chat/<chatID>/messages, with a timestamp in seconds and the
     * patient's id and name. The result of checkNetworkSpeed(true) is not used here. Success
     * reloads from page 1 through reloadChatListData; failure is ignored, so the local echo stays
     * until the next reload.
     */
    private void sendMessageAPI(String message) {
        GlobalMethods.checkNetworkSpeed(true);
        long currentTime_s = System.currentTimeMillis() / 1000L;
        final RequestParams params = new RequestParams();
        params.put("type","message");
        params.put("value",message);
        params.put("timestamp",currentTime_s);
        params.put("user_type","patient");
        params.put("user_id",dataSingleton.getInstance().currentPatient.getId());
        params.put("user_name",dataSingleton.getInstance().currentPatient.getName());
        ARHTTPClient.post("chat/"+chatID+"/messages", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reloadChatListData();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Same as sendMessageAPI but for an uploaded image: value is the generated file name, with
     * file_id and file_type "image". Success reloads page 1, and failure is only logged.
     */
    private void sendFileAPI(String fileID, String filename) {
        long currentTime_s = System.currentTimeMillis() / 1000L;
        final RequestParams params = new RequestParams();
        params.put("type","file");
        params.put("value",filename);
        params.put("file_id",fileID);
        params.put("file_type","image");
        params.put("timestamp",currentTime_s);
        params.put("user_type","patient");
        params.put("user_id",dataSingleton.getInstance().currentPatient.getId());
        params.put("user_name",dataSingleton.getInstance().currentPatient.getName());
        ARHTTPClient.post("chat/"+chatID+"/messages", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reloadChatListData();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("===sendFileAPI==","==========sendFileAPI========");
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Printing Network Speed API
    private void printNetworkSpeed() {
        // Reports the current network speed as a JSON POST, with the patient id, the full chatRoom
        // string as uid and device type "android"; the response is ignored.
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", dataSingleton.getInstance().currentPatient.getId());
            obj.put("user_type", "patient");
            obj.put("uid", chatRoom);
            obj.put("network_speed", GlobalMethods.checkNetworkSpeed(false));
            obj.put("device_type", "android");
            ARHTTPClient.post("patient/network-speed", obj, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Server records as last merged by getChatLog, without local rows; refreshChatList starts from
     * it.
     */
    ArrayList<JSONObject> tempDataList = new ArrayList<>();
    /**
     * Names of HCPs marked unavailable in the last successful getChatUsers response.
     */
    List<String> nameUserList = new ArrayList<>();

    /**
     * Re-enables polling and returns to page 1. getChatLog then clears dataList, so any extra
     * pages loaded by pull-to-refresh are dropped until pulled again.
     */
    private void reloadChatListData() {
        isGetChatLog = true;
        pageCount = 1;
        getChatLog();
    }

}
