/*
 * Lists an appointment's attached documents and call recordings as tappable rows and opens the one
 * the user picks. The rows come from one of two sources: the appointment JSON passed in at
 * construction, shown read-only, or the static lists in GlobalMethods, where each row also gets a
 * close button that deletes the item and rebuilds the list. Tapping a file row opens PdfActivity
 * with the file id. Tapping a recording row goes through getVideoUrl, which asks the server for
 * the recording's archive URL and opens MediaPlayerActivity. The host must be a MainActivity,
 * which supplies the back stack, the progress indicator and dialogs.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAttachmentFragment extends Fragment {
    MainActivity parent;
    private LinearLayoutCompat lytAttachment;
    View view;
    private JSONObject appData;
    private boolean isEditAppointment;

    public AppointmentAttachmentFragment() {
        // Required empty public constructor
    }

    /**
     * Supplying appointment JSON puts the fragment in read-only mode, because onCreateView renders
     * appData whenever it is non-null.
     */
    public AppointmentAttachmentFragment(JSONObject appData) {
        this.appData = appData;
        Log.e("===appData===","=========="+"AppointmentAttachment"+"========="+this.appData);

    }

    /**
     * No appData is set here, so onCreateView renders the shared GlobalMethods lists for this
     * instance.
     */
    public AppointmentAttachmentFragment(boolean isEditAppointment) {
        this.isEditAppointment = isEditAppointment;
    }

    /**
     * Both parameters are ignored; the result has no appData, so it shows the shared GlobalMethods
     * lists.
     */
    public static AppointmentAttachmentFragment newInstance(String param1, String param2) {
        return new AppointmentAttachmentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_appointment_attachment, container, false);
        // The cast throws ClassCastException under any other host; parent is later used for
        // popping the back stack, the indicator and dialogs, including inside network callbacks.
        parent = (MainActivity) getActivity();
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        // The close button and the header back arrow do the same thing: both pop this fragment off
        // the host's back stack.
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        lytAttachment = view.findViewById(R.id.lytAttachment);
        setHeaderTitle();
        // The mode is chosen only by whether appData is non-null, so the no-argument and boolean
        // constructors both lead to setEditAttachmentData.
        if (appData != null) {
            setAttachmentData(appData);
        } else {
            setEditAttachmentData();
        }
        return view;
    }

    private void setHeaderTitle() {
        ((TextView) view.findViewById(R.id.head_text)).setText(getString(R.string.attachments));
    }

    /**
     * Builds read-only rows from two comma-separated id fields. If either key is missing,
     * getString throws and the outer catch ends the method; since file_id is read first, a missing
     * file_id also means no recording rows appear.
     */
    private void setAttachmentData(JSONObject jsonObject) {
        try {
            String[] attached_files = new String[0];
            String[] recording_id = new String[0];
            // The value must be non-empty and not the literal text "null". For example, "12,34"
            // splits into ["12","34"] and gives the rows "Appointment_12" and "Appointment_34".
            if (!TextUtils.isEmpty(jsonObject.getString("file_id")) && !jsonObject.getString("file_id").equalsIgnoreCase("null") && jsonObject.getString("file_id") != null) {
                attached_files = jsonObject.getString("file_id").split(",");
                if (attached_files != null) {
                    int length = attached_files.length;
                }
            }
            // Uses the same test as file_id. For "5,,7", split gives ["5","","7"] (split drops
            // only trailing empties); the empty middle entry is skipped below, so two rows result.
            if (!TextUtils.isEmpty( jsonObject.getString("recording_id")) && !jsonObject.getString("recording_id").equalsIgnoreCase("null")  && jsonObject.getString("recording_id") != null) {
                 recording_id = jsonObject.getString("recording_id").split(",");
                if (recording_id  != null) {
                    int length = recording_id.length;
                }
            }

            if (attached_files != null && attached_files.length > 0) {
                for (int i = 0; i < attached_files.length; i++) {
                    // Each row is inflated without a parent and then appended to lytAttachment; in
                    // this mode its close button is hidden, so nothing can be removed.
                    View view = getLayoutInflater().inflate(R.layout.list_item_attachment_v1, null);
                    ((TextView) view.findViewById(R.id.tvFileName)).setText("Appointment_" + attached_files[i]);
                    view.findViewById(R.id.btnClose).setVisibility(View.GONE);
                    // The anonymous listener can only capture effectively final locals, so the
                    // array and index are copied here.
                    String[] finalAttached_files = attached_files;
                    int finalI = i;
                    view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent pdfIntent = new Intent(getActivity(), PdfActivity.class);
                                // The raw id from file_id is what PdfActivity receives under the
                                // "file" key.
                                pdfIntent.putExtra("file", finalAttached_files[finalI]);
                                startActivity(pdfIntent);
                            } catch (Exception e) {

                            }
                        }
                    });
                    lytAttachment.addView(view);
                }
            }

            if (recording_id != null && recording_id.length > 0) {
                for (int i = 0; i < recording_id.length; i++) {
                    // Skips the empty pieces that adjacent commas leave behind, so no row is
                    // labelled with a blank id.
                    if (!TextUtils.isEmpty(recording_id[i])) {
                        View view = getLayoutInflater().inflate(R.layout.list_item_attachment_v1, null);
                        ((TextView) view.findViewById(R.id.tvFileName)).setText("Recording Message " + recording_id[i]);
                        view.findViewById(R.id.btnClose).setVisibility(View.GONE);
                        String[] finalRecording_id = recording_id;
                        int finalI = i;
                        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Fetches the playback URL for this recording id over the network,
                                // rather than opening a local file.
                                getVideoUrl(finalRecording_id[finalI]);
                            }
                        });
                        lytAttachment.addView(view);
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Editable mode, backed by the static lists in GlobalMethods. The method is re-entrant: it
     * clears lytAttachment first, so calling it again after a removal rebuilds every row and
     * renumbers the captured indices to match the shortened list.
     */
    private void setEditAttachmentData() {
        try {
            lytAttachment.removeAllViews();

            // A null or empty list adds no rows and is not an error.
            if (GlobalMethods.APPOINTMENT_FILE_List != null && GlobalMethods.APPOINTMENT_FILE_List.size() > 0) {
                for (int i = 0; i < GlobalMethods.APPOINTMENT_FILE_List.size(); i++) {
                    View view = getLayoutInflater().inflate(R.layout.list_item_attachment_v1, null);
                    ((TextView) view.findViewById(R.id.tvFileName)).setText(GlobalMethods.APPOINTMENT_FILE_List.get(i).getName());
                    view.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
                    int finalI = i;
                    view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent pdfIntent = new Intent(getActivity(), PdfActivity.class);
                                // Edit mode passes the list item's getId(), not its display name,
                                // to PdfActivity.
                                pdfIntent.putExtra("file",  GlobalMethods.APPOINTMENT_FILE_List.get(finalI).getId());
                                startActivity(pdfIntent);
                            } catch (Exception e) {

                            }
                        }
                    });
                    view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Removes the item by position from the shared list, which other
                                // screens also read, and then re-renders. For example, deleting
                                // index 1 of three files leaves two, and the rebuilt rows get
                                // indices 0 and 1.
                                GlobalMethods.APPOINTMENT_FILE_List.remove(finalI);
                                setEditAttachmentData();
                            } catch (Exception e) {

                            }
                        }
                    });
                    lytAttachment.addView(view);
                }
            }

            if (GlobalMethods.PATIENT_MEDICAL_RECORDING != null && GlobalMethods.PATIENT_MEDICAL_RECORDING.size() > 0) {
                for (int i = 0; i < GlobalMethods.PATIENT_MEDICAL_RECORDING.size(); i++) {
                    // Recordings with an empty id get no row but stay in the list, so a row's
                    // captured index is its position in the list, not among the rows shown.
                    if (!TextUtils.isEmpty( GlobalMethods.PATIENT_MEDICAL_RECORDING.get(i).getId())) {
                        View view = getLayoutInflater().inflate(R.layout.list_item_attachment_v1, null);
                        ((TextView) view.findViewById(R.id.tvFileName)).setText("Call_" + GlobalMethods.PATIENT_MEDICAL_RECORDING.get(i).getId());
                        view.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
                        int finalI = i;
                        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getVideoUrl(GlobalMethods.PATIENT_MEDICAL_RECORDING.get(finalI).getId());
                            }
                        });
                        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalMethods.PATIENT_MEDICAL_RECORDING.remove(finalI);
                                setEditAttachmentData();
                            }
                        });
                        lytAttachment.addView(view);
                    }
                }
            }


        } catch (Exception e) {

        }
    }

    /**
     * Sends a GET to video-session/videos/{id}?type=share. The indicator shown here is hidden on
     * success and in both failure callbacks.
     */
    private void getVideoUrl(String id) {
        RequestParams param = new RequestParams();
        parent.showIndicator();
        ARHTTPClient.get("video-session/videos/" + id + "?type=share", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.w("rsp", rsp.toString());
                parent.hideIndicator();
                // If "result" is missing, it stays "" and fails the "success" test below, so
                // nothing is opened.
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject jsonObject = rsp.getJSONObject("data");
                        // The URL is read from data.video_session.archive. A non-empty value opens
                        // MediaPlayerActivity at position "0"; an empty one shows a please-wait
                        // dialog instead, and a missing key throws and nothing is opened.
                        String video_session = jsonObject.getJSONObject("video_session").getString("archive");
                        if (!TextUtils.isEmpty(video_session)) {
                            Intent downloadFilePopup = new Intent(parent, MediaPlayerActivity.class);
                            downloadFilePopup.putExtra("url", video_session);
                            downloadFilePopup.putExtra("seek", "0");
                            parent.startActivity(downloadFilePopup);
                        } else {
                            parent.simpleDialog(parent.getString(R.string.plz_wait_download_file));
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            // This override handles failures that come with a JSON body; the next one handles
            // failures with a string body and first calls the superclass.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                                  JSONObject rsp) {
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                parent.hideIndicator();
            }
        });
    }

}
