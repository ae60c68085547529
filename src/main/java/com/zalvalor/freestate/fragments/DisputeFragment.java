/*
 * A form screen that sends one of two requests depending on the mode flag set at construction. In
 * dispute mode it posts the typed description and the current patient's id to the
 * billing-adjustment endpoint. In cancellation mode it sends the typed text as the cancellation
 * reason in a DELETE for the current subscription. Both paths show MainActivity's progress
 * indicator while the request runs, report the outcome in a simple dialog, and pop the back stack
 * on a "success" result.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class DisputeFragment extends Fragment {

    /**
     * Inflated root, kept so the submit listener can read field1 when it is clicked.
     */
    View _view;
    MainActivity parent;
    /**
     * Selects cancellation mode when true and dispute mode when false; it changes the title, the
     * button text, the messages and which request is sent.
     */
    boolean isCancelSub = false;

    public DisputeFragment(boolean isCancelSub) {
        this.isCancelSub = isCancelSub;
    }

    /**
     * Leaves isCancelSub false, so a fragment built this way, including one the framework
     * recreates, runs in dispute mode.
     */
    public DisputeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_dispute, container, false);
        // Every dialog, progress indicator and back-stack call below goes through this
        // MainActivity reference.
        parent = (MainActivity) getActivity();

        // Reuses the shared header: it hides the menu, account and navigation text and shows a
        // back arrow that pops this screen.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        _view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty rejects only null or zero-length text, so input made only of
                // spaces passes the check and is sent.
                String description = ((TextView) _view.findViewById(R.id.field1)).getText().toString();
                if (!TextUtils.isEmpty(description)) {
                    if (isCancelSub) {
                        cancelSub(description);
                    } else {
                        raiseDispute(description);
                    }
                } else {
                    // The prompt for empty input is worded to match the mode.
                    if (isCancelSub) {
                        parent.simpleDialog("Please enter the reason");
                    } else {
                        parent.simpleDialog("Please enter description");
                    }
                }
            }
        });

        // Dispute mode keeps the title and button text from the layout; only cancellation mode
        // overrides them.
        if (isCancelSub) {
            ((TextView) _view.findViewById(R.id.title)).setText("Cancellation Reason");
            ((Button) _view.findViewById(R.id.btnSubmit)).setText("SUBMIT");
        }

        return _view;

    }

    /**
     * Posts a JSON body, so dataSingleton's currentPatient must already be set, or the id lookup
     * throws and the outer catch hides the indicator.
     */
    private void raiseDispute(String desc) {
        try {
            parent.showIndicator();
            JSONObject params = new JSONObject();
            params.put("description", desc);
            params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            Log.e("=params=", "======raiseDispute params: ======" + params);
            ARHTTPClient.post("subscription/adjust-billing", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                    Log.e("=raiseDispute=", "======raiseDispute Response: ======" + rsp);
                    // The indicator is hidden before parsing, so it is also cleared when "result"
                    // is missing.
                    parent.hideIndicator();
                    String result = "";

                    try {
                        result = rsp.getString("result");
                        // Only a case-insensitive "success" closes the screen. Any other value
                        // keeps the form open so the user can retry.
                        if (result.equalsIgnoreCase("success")) {
                            parent.simpleDialog("Dispute raised successfully.");
                            parent.getSupportFragmentManager().popBackStack();
                        } else {
                            parent.simpleDialog("Dispute raise failed. Please try again.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("==raiseDispute==", "=====raiseDispute errorResponse:======"
                            + ((errorResponse != null) ? errorResponse.toString() : ""));
                    parent.simpleDialog("Failed to raise dispute. Please try again.");
                    parent.hideIndicator();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * Sends the reason as request params on a DELETE whose path ends with the current
     * subscription's id.
     */
    private void cancelSub(String reason) {

        RequestParams params = new RequestParams();

        params.put("cancellation_reason", reason);

        // If currentSubcription has no "id", this stays "" and the request path becomes
        // "subscription/".
        String id = "";
        try {
            id = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The indicator is hidden in both callbacks below.
        parent.showIndicator();
        ARHTTPClient.delete("subscription/" + id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject rsp) {

                Log.e("==rsp==", "======cancelSub=======" + rsp.toString());

                String result = "";

                try {
                    result = rsp.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        parent.simpleDialog("Subscription Canceled Successfully.");
                        parent.getSupportFragmentManager().popBackStack();
                    } else {
                        parent.simpleDialog("Subscription cancellation failed. Please try again.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the dialog whether or not "result" could be read.
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("==onFailure==", "======cancelSub=======");
                // Either branch only hides the indicator, so a failed cancellation gives the user
                // no message.
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();
                } else {
                    parent.hideIndicator();
                }
            }
        });

    }

}
