/*
 * A form for separating an invited family member from the current patient. The member comes in
 * through the constructor, and its token, not a patient id, is placed in the request path. The
 * typed reason and the current patient's id go in the JSON body of a PUT. Any success response
 * pops the screen; either failure shape shows the same dialog.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.FamilyMemberData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SeparateMemberFragment extends Fragment {

    View _view;
    MainActivity parent;
    /**
     * Null when built with the no-argument constructor, which makes onCreateView close the screen
     * at once.
     */
    FamilyMemberData memberData;

    public SeparateMemberFragment() {
    }

    public SeparateMemberFragment(FamilyMemberData token) {
        memberData = token;
    }

    /**
     * Passes the member through the constructor and not through fragment arguments.
     */
    public static SeparateMemberFragment newInstance(FamilyMemberData memberData) {
        SeparateMemberFragment fragment = new SeparateMemberFragment(memberData);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_dislocate_member, container, false);
        parent = (MainActivity) getActivity();
        // The header and submit listeners are not set up; an unbound view is returned while the
        // back stack is popped.
        if (memberData == null) {
            parent.getSupportFragmentManager().popBackStack();
            return _view;
        }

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
                String reason = ((TextView) _view.findViewById(R.id.field1)).getText().toString();
                // An empty reason is refused; text made only of spaces passes and is sent.
                if (!TextUtils.isEmpty(reason)) {
                    // The member's token is the path id the separate call puts in the URL.
                    separate(memberData.getToken(), reason);
                } else {
                    parent.simpleDialog("Please enter reason");
                }
            }
        });

        if (!TextUtils.isEmpty(memberData.getName())) {
            ((TextView) _view.findViewById(R.id.tvName)).setText("Name: " + memberData.getName());
        }

        return _view;

    }

    /**
     * Both parameters are required: id becomes the last segment of the URL, and reason goes in the
     * JSON body with the current patient's id.
     */
    private void separate(String id, String reason) {
        try {
            parent.showIndicator();
            JSONObject params = new JSONObject();
            params.put("dissociate_reason", reason);
            params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());


            // Uses PUT; an empty id would leave the path ending in a slash.
            ARHTTPClient.put("subscription/separateinvitee/" + id, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("separate invite", "Separate  Invite Response:" + response);
                    parent.hideIndicator();
                    parent.getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("separate invite", "Separate  Invite errorResponse:"
                            + ((errorResponse != null) ? errorResponse.toString() : ""));
                    parent.simpleDialog("Separate invite failed.");
                    parent.hideIndicator();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("separate invite", "Separate  Invite errorResponse:"
                            + ((responseString != null) ? responseString : ""));
                    parent.simpleDialog("Separate invite failed.");
                    parent.hideIndicator();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            parent.hideIndicator();
        }
    }
}
