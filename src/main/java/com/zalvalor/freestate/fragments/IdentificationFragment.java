/*
 * Collects two identity images for the current patient, a passport or driving licence and a credit
 * card, and saves their uploaded file ids to the patient record. The constructor fills attachments
 * with one entry per image, and setViews draws a row for each entry. A row's button records
 * editingIndex and opens an image picker. uploadImage saves a bitmap as a JPEG, posts it to
 * "file", and stores the returned id in the entry at editingIndex. The continue button checks that
 * both entries have an attachment, then PUTs both ids to the patient through setIdentifications.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationFragment extends Fragment {

    View rootView;
    MainActivity parent;

    LinearLayout containerx;
    /**
     * Holds two entries in a fixed order: index 0 is the PASSPORT type and index 1 is the CCARD
     * type. editingIndex points into this list.
     */
    ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * Stays at -1 until a row button is tapped. uploadImage uses it directly as an index, so it
     * must run only after a tap.
     */
    int editingIndex = -1;

    /**
     * Seeds the list on each construction. The titles shown in the rows come from these entries.
     */
    public IdentificationFragment() {
        attachments.clear();

        Attachment att = new Attachment();
        att.setFileSubtitle("");
        att.setFileTitle("Upload a photo of your Passport or Drivers License");
        att.setType(Attachment.Type.PASSPORT);
        attachments.add(att);

        att = new Attachment();
        att.setType(Attachment.Type.CCARD);
        att.setFileTitle("Upload a photo of your Credit Card");
        att.setFileSubtitle("");
        attachments.add(att);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_identification, container, false);
        parent = (MainActivity) getActivity();

        containerx = (LinearLayout) rootView.findViewById(R.id.container);
        setViews(containerx);

        rootView.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The onboarding step is sent before the check, so it is recorded even when an
                // image is missing.
                ARHTTPClient.updateCurrentOnboardingStep(3);

                // hasBoth turns false if any entry has no attachment. For an entry that has one,
                // its file path holds the server file id stored by uploadImage, and that id is
                // copied into pass or passCard by type.
                boolean hasBoth = true;
                String pass = "";
                String passCard = "";
                for (Attachment att : attachments) {
                    if (!att.isHasAttachment()) {
                        hasBoth = false;
                    } else {
                        if (att.getType() == Attachment.Type.PASSPORT) {
                            pass = att.getFilePath();
                        }
                        if (att.getType() == Attachment.Type.CCARD) {
                            passCard = att.getFilePath();
                        }
                    }
                }

                if (!hasBoth) {
                    parent.simpleDialog("Please upload both forms of identification");
                } else {
                    // The indicator shown here is hidden in setIdentifications' callbacks.
                    parent.showIndicator();
                    setIdentifications(pass, passCard);
                }
            }
        });

        setUpHeader();
        return rootView;
    }

    private void setUpHeader() {
        TextView tv = rootView.findViewById(R.id.head_text);
        tv.setText(getResources().getString(R.string.update_information));

        rootView.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setIdentifications(String pass, String passCard) {

        JSONObject object = new JSONObject();
        try {
            object.put("proof_identification", pass);
            object.put("proof_card", passCard);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // PUT to patient/<current patient id>, sending both file ids as proof_identification and
        // proof_card.
        ARHTTPClient.put("patient/" + dataSingleton.getInstance().currentPatient.getId(), object, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                parent.hideIndicator();
                Log.w("rsp", rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();
                // On success the user sees a message and goes back to the root screen. Any other
                // result, including a missing key that leaves result empty, asks the user to try
                // again.
                if (result.equalsIgnoreCase("success")) {
                    parent.simpleDialog("Information uploaded.");

                    parent.popToRoot();//NAVIGATE TO DASHBOARD
                } else {
                    parent.simpleDialog("Please try again later");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");

            }
        });
    }

    void setViews(LinearLayout containerx) {
        // Existing rows are removed first, so each redraw after a state change does not add
        // duplicate rows.
        if (containerx != null && containerx.getChildCount() > 0) {
            containerx.removeAllViews();
        }

        for (final Attachment att : attachments) {
            View view = getLayoutInflater().inflate(R.layout.list_attachment, null);

            ((TextView) view.findViewById(R.id.title)).setText(att.getFileTitle());

            ((TextView) view.findViewById(R.id.file)).setText(att.getFileName());

            // While an upload is running, the row shows "Uploading..." in place of the file name.
            if (att.isUploading()) {
                ((TextView) view.findViewById(R.id.file)).setText("Uploading...");
            }

            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // indexOf finds the entry with equals, which records the slot the next
                    // uploaded image will fill.
                    editingIndex = attachments.indexOf(att);
                    // Limits the picked image size to 1000. Cancelling does nothing, and
                    // editingIndex keeps the value just set.
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {
                        }
                    }).show(parent);
                }
            });

            containerx.addView(view);
        }
    }

    public void uploadImage(Bitmap bmp) {

        parent.showIndicator();
        RequestParams params = new RequestParams();

        //SAVE IMAGE TO LOCAL DIRECTORY
        File files2 = parent.getFilesDir();

        java.text.SimpleDateFormat sdf1 = new java.text.SimpleDateFormat("HHmmss");
        String filename = sdf1.format(new Date());

        // Stored in the app's private files directory, named from the time of day, for example
        // 14:05:09 gives attachment_140509.jpg.
        File file = new File(files2, "attachment_" + filename + ".jpg");
        try {

            OutputStream os;
            try {
                os = new FileOutputStream(file);
                // JPEG at quality 60. Any write error is swallowed and the upload goes ahead with
                // whatever file exists.
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, os);
                os.flush();
                os.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        try {
            // Sent as a multipart "file" part with type image/jpeg and is_temp set to false.
            params.put("file", file, "image/jpeg");
            params.put("is_temp", Boolean.valueOf(false));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Marks the entry as uploading and redraws, so its row shows progress before the request
        // is sent.
        attachments.get(editingIndex).setUploading(true);
        setViews(containerx);

        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                parent.hideIndicator();
                attachments.get(editingIndex).setUploading(false);
                attachments.get(editingIndex).setHasAttachment(true);
                try {
                    // The id is read from data.file.id, and the display name is built from the
                    // slot, for example slot 1 gives identification_1.jpeg. If reading fails, both
                    // fields are set to empty strings.
                    attachments.get(editingIndex).setFilePath(rsp.getJSONObject("data").getJSONObject("file").getString("id"));
                    attachments.get(editingIndex).setFileName("identification_" + editingIndex + ".jpeg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    attachments.get(editingIndex).setFilePath("");
                    attachments.get(editingIndex).setFileName("");
                }

                Log.w("rsp", rsp.toString());
                setViews(containerx);
            }

            // On failure the indicator is hidden and the uploading flag is cleared.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject rsp) {
                parent.hideIndicator();
                attachments.get(editingIndex).setUploading(false);
                setViews(containerx);
                parent.simpleDialog("Please try again later");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failures are passed to the JSON failure handler with a null body, so both
                // failure kinds clear the same state.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

}
