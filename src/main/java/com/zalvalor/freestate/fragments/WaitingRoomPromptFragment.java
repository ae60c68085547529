/*
 * Collects a patient's short description of a medical issue before they enter the waiting room,
 * or, if the server already holds a pending entry, shows that entry read-only and offers to cancel
 * it. onStart fetches the current patient's pending entries. A non-empty success result fills
 * mList and switches the form into cancel mode by relabeling the continue button. The click
 * handler branches on that label. In cancel mode it confirms, deletes entry 0 on the server,
 * leaves the realtime presence channel and finishes the host. Otherwise it stores the reason on
 * the WaitingRoomActivity host and pushes WaitingRoomFragment.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.waitingroom.GetWaitingRoomData;
import com.zalvalor.freestate.models.waitingroom.GetWaitingRoomResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingRoomPromptFragment extends Fragment {
    View _view;
    WaitingRoomActivity parent;
    ListView listView;
    Button continuebtn;
    Adapter adapter;

    /**
     * Holds the pending entries from the last successful fetch. Index 0 is both the entry shown in
     * the form and the one deleted on cancel. A later fetch replaces the reference, possibly with
     * null.
     */
    private List<GetWaitingRoomData> mList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_waiting_room_prompt, container, false);
        // The cast requires the host to be a WaitingRoomActivity. Any other host throws
        // ClassCastException here.
        parent = (WaitingRoomActivity)getActivity();

        listView = (ListView)_view.findViewById(R.id.listView);

        continuebtn = _view.findViewById(R.id.continuebtn);
        _view.findViewById(R.id.continuebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button label acts as the mode flag. setWaitingDataToView sets it to the
                // cancel string, and the comparison ignores case, so relabeling is what routes a
                // click to closePrompt.
                if (continuebtn.getText().toString().equalsIgnoreCase(getString(R.string.cancel))) {
                    closePrompt();
                } else {
                    String reason = ((TextView) _view.findViewById(R.id.field1)).getText().toString();

                    // isEmpty checks only length, so a reason that is just a newline or spaces
                    // passes. For example, pressing Enter once gives "\n", which is accepted and
                    // submitted.
                    if (reason.isEmpty()) {
                        parent.simpleDialog("Please briefly describe your medical issue.");
                    } else {
                        // The reason is kept on the host activity, which stays alive across the
                        // fragment replacement.
                        parent.reason = reason;
                        parent.replaceFragmentAddBackstack(new WaitingRoomFragment());
                    }
                }
            }
        });

        // hide the keyboard once the text contains a line break
        ((EditText)_view.findViewById(R.id.field1)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String newStr = s.toString();
                // The field is multi-line, so Enter inserts a newline instead of closing the
                // keyboard. A newline just typed at the end hides it. The newline itself stays in
                // the text and is submitted with the reason.
                if(newStr.endsWith("\n")){
                    parent.hideKeyboard();
                }
            }
        });

        _view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back ends the whole activity rather than popping a fragment off the back stack.
                parent.finish();
            }
        });

        return _view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible, including on return from
        // WaitingRoomFragment. The pending state is therefore re-fetched each time and can switch
        // the form into cancel mode then.
        getWaitingRoomData();
    }

    private void getWaitingRoomData() {
        RequestParams params = new RequestParams();
        // Filters the request to the current patient and to status "pending". currentPatient must
        // already be set on the singleton or this throws before any request is made.
        params.put("patient", dataSingleton.getInstance().currentPatient.getId());
        params.put("status", "pending");

        ARHTTPClient.get(ARHTTPClient.API_WAITING_ROOM, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.e("==WaitingRoomData===","===="+"getWaitingRoomData======");

                // If the response has no "result" key, the JSONException is caught and this stays
                // "". The success branch is then skipped and the form stays editable.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(result.equalsIgnoreCase("success")){

                    Gson gson = new Gson();
                    // The whole JSON object is turned back into a string and parsed by Gson into
                    // the typed response model.
                    GetWaitingRoomResponse getWaitingRoomResponse = gson.fromJson(String.valueOf(response), GetWaitingRoomResponse.class);

                    mList = getWaitingRoomResponse.getData().getWaitingRoom();
                    // With a null or empty list the form is left as a new-request form. Only a
                    // list with at least one entry triggers cancel mode.
                    if(mList != null && mList.size() > 0) {
                        setWaitingDataToView();
                    }

                }
            }

            // Failures are only logged. The user sees no message and the form stays in input mode.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                Log.e("==WaitingRoomData===","===="+"getWaitingRoomData======" +e.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {

                Log.e("==WaitingRoomData===","===="+"getWaitingRoomData======" +e.getMessage());
            }
        });
    }

    /**
     * Puts the first pending entry's message into the input and disables it. It shows the pending
     * description and info views, then relabels the button to cancel, which changes what the next
     * click does.
     */
    private void setWaitingDataToView() {
        ((TextView)_view.findViewById(R.id.field1)).setText(mList.get(0).getMessage());
        ((TextView)_view.findViewById(R.id.descr)).setText(parent.getResources().getString(R.string.pending_medical_issue));
        continuebtn.setText(parent.getResources().getString(R.string.cancel));
        _view.findViewById(R.id.tvInfoWaitingRoom).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.field1).setEnabled(false);
        _view.findViewById(R.id.field1).setBackground(parent.getResources().getDrawable(R.drawable.bg_edittext_v3_disabled));
    }

    private void setWaitingData() {
        adapter = new Adapter(parent, R.layout.list_doctors_item, mList);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the confirmation dialog. Only the yes button leads to deletion; no just dismisses.
     */
    public void closePrompt() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView txtDia = (TextView) dialog.findViewById(R.id.txt_dia);
        txtDia.setText("ARE YOU SURE YOU WANT TO CLOSE WAITING ROOM. ONCE YOU CLOSE, THEN DOCTOR IS NOT ABLE TO CONNECT WITH YOU.");

        Button noBtn = (Button) dialog.findViewById(R.id.btn_no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                removeWaitingRoomData();
            }
        });
        // The window attributes are copied and widened to full width. They are applied after
        // show(), which keeps the dialog's other window settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // Cancelable is turned on only after showing, so from then on the back key dismisses the
        // dialog the same way as the no button.
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Shows the progress indicator, then sends a DELETE for the first pending entry. Each response
     * path and the synchronous catch hide the indicator again.
     */
    private void removeWaitingRoomData() {
        try {

            parent.showIndicator();
            RequestParams params = new RequestParams();
            params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());

            // The entry id is appended as a path segment. For example, id 42 gives
            // "patient/waiting-room/42", which getAbsoluteUrl then prefixes with the base URL.
            ARHTTPClient.delete(ARHTTPClient.API_WAITING_ROOM+"/"+mList.get(0).getId(), params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    parent.hideIndicator();

                    try {
                        Log.e("==removeWaitingRoom==","=========="+"removeWaitingRoomData==========" +response.toString());
                        String result = response.getString("result");

                        // Only a "success" result leaves the channel and closes the screen. Any
                        // other result just leaves the screen open with the indicator hidden.
                        if(result.equalsIgnoreCase("success")) {
                            try {
                                leaveChannel();
                                parent.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    parent.hideIndicator();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    parent.hideIndicator();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * Asks the shared waiting-room channel, when present, to leave presence. The completion
     * callbacks are empty, so the outcome is not awaited. The host is finished whether leave
     * succeeded, failed or threw.
     */
    public void leaveChannel() {
        try {
            if(dataSingleton.getInstance().channelWaitingRoom != null) {
                dataSingleton.getInstance().channelWaitingRoom.presence.leave(new CompletionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ErrorInfo reason) {

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        parent.finish();

    }

    /**
     * Builds one row per waiting-room entry, showing the patient name with a styled arrow, the
     * primary HCP and the message.
     */
    public class Adapter extends ArrayAdapter<GetWaitingRoomData> {
        Context context;
        int LayoutResourceId;
        List<GetWaitingRoomData> data = null;

        public Adapter(Context context, int layoutResourceId, List<GetWaitingRoomData> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GetWaitingRoomData _object = data.get(position);

            // The context passed in must be an Activity for this cast to work.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // A new row is inflated on every call, so convertView is never reused.
            convertView = inflater.inflate(R.layout.list_item_waiting_room, parent, false);

            TextView label1 = (TextView) convertView.findViewById(R.id.field1);
            TextView label2 = (TextView) convertView.findViewById(R.id.field2);
            TextView label3 = (TextView) convertView.findViewById(R.id.field3);
            Button btnAction = (Button) convertView.findViewById(R.id.action);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            convertView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // Appends a bold, enlarged arrow in a fixed color to the patient name as HTML.
            // Html.fromHtml then turns it into styled text for label1.
            String strName = _object.getPatientName()+" <b><big><font color='#f4e226'>➞</font></big></b>";
            // String concatenation turns a null value into the text "null" instead of throwing.
            label2.setText("" + _object.getPrimaryHcp());
            label3.setText("" + _object.getMessage());
            label1.setText(Html.fromHtml(strName));
            return convertView;
        }

    }
}
