/*
 * Shows a form for reporting an issue and posts it to the server together with any uploaded
 * screenshots. The form takes a summary, a description and a list of image rows, and it also shows
 * the current date, the app and device versions and the support contacts. Each row's button
 * records which row is being edited in editingIndex and opens an image picker. uploadImage then
 * saves the bitmap as a file, uploads it and stores the returned file id in that row. setViews
 * rebuilds every row from the images list after each change, and the submit button sends the ids
 * of rows that have finished uploading.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportIssueFragment extends Fragment {


    /**
     * Host activity, cast and assigned in onCreateView; the click handlers and network callbacks
     * use it for dialogs, the progress indicator and back navigation.
     */
    MainActivity parent;

    View _view;
    LinearLayout containerImages;
    TextView tvDate, tvAppVersion, tvDeviceVersion;
    private TextView tvSubscribeEmail, tvSubscribePhone;

    Attachment.Type editingType;
    /**
     * One entry per image row on screen, in display order; the same order is used for the
     * attachment ids sent on submit.
     */
    ArrayList<Attachment> images = new ArrayList<>();
    String imagesTitle = "Please upload a screenshot if you have one",
            imagesSubtitle = "";

    public ReportIssueFragment() {
            // Seeds one empty IMAGES row so the form starts with a single upload slot.
            if(images.size()<=0){

        Attachment attachment1 = new Attachment();
        attachment1.setType(Attachment.Type.IMAGES);
        attachment1.setFileSubtitle("");
        attachment1.setFileTitle("");

        images.add(attachment1);
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_report_issue, container, false);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        parent = ((MainActivity) getActivity());
        _view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        ((TextView) _view.findViewById(R.id.nav_title)).setText(getString(R.string.add_issue));

        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        _view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // field1 is sent as the summary and field2 as the description.
                String field2 = ((TextView) _view.findViewById(R.id.field2)).getText().toString(),
                        field1 = ((TextView) _view.findViewById(R.id.field1)).getText().toString();

                JSONArray imagesArray = new JSONArray();

                // Only rows whose upload succeeded have hasAttachment set; their filePath holds
                // the server file id stored by uploadImage, not a local path.
                for (Attachment image : images) {
                    if (image.isHasAttachment()) {
                        imagesArray.put(image.getFilePath());
                    }
                }

                // The summary is checked before the description, so only the first missing field
                // is reported and nothing is sent.
                if (TextUtils.isEmpty(field1)) {
                    parent.simpleDialog("Please add issue summary.");
                }else  if (TextUtils.isEmpty(field2)) {
                    parent.simpleDialog("Please enter description");
                } else {
                    reportIssue(field1, field2, imagesArray);
                }

            }
        });
        setUpUI();
        setSupportContactData();

        return _view;
    }

    /**
     * containerImages must be bound before setViews runs, because setViews adds the rows into it.
     */
    private void setUpUI() {
        containerImages = (LinearLayout) _view.findViewById(R.id.containerImages);
        tvDate = (TextView) _view.findViewById(R.id.tvDate);
        tvAppVersion = (TextView) _view.findViewById(R.id.tvAppVersion);
        tvDeviceVersion = (TextView) _view.findViewById(R.id.tvDeviceVersion);

        tvDate.setText(GlobalMethods.getTimeFormatFromDate(new Date(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        tvAppVersion.setText("V " + dataSingleton.getInstance().getAppVersion());

        StringBuffer deviceVersion = new StringBuffer();
        // For example, a device on Android 13 gives "Android 13(33)"; reportIssue builds the same
        // text for the request.
        deviceVersion.append("Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
        tvDeviceVersion.setText(deviceVersion);

        setViews();
    }

    private void setSupportContactData() {
        tvSubscribeEmail = (TextView) _view.findViewById(R.id.tvSubscribeEmail);
        tvSubscribePhone = (TextView) _view.findViewById(R.id.tvSubscribePhone);

        TinyDB tinyDb = new TinyDB(Global.getInstance());
        // If a stored value is empty or missing, the text from the layout is left unchanged.
        if (!TextUtils.isEmpty(tinyDb.getString("FS_SUPPORT_EMAIL"))) {
            tvSubscribeEmail.setText(tinyDb.getString("FS_SUPPORT_EMAIL"));
        }
        if (!TextUtils.isEmpty(tinyDb.getString("FS_SUPPORT_PHONE"))) {
            tvSubscribePhone.setText(tinyDb.getString("FS_SUPPORT_PHONE"));
        }
    }

    /**
     * The indicator is shown first and hidden again on success, on failure, or in the catch block.
     */
    private void reportIssue(String field1, String field2, JSONArray imagesArray) {
        JSONObject params = null;
        try {
            parent.showIndicator();
            params = new JSONObject();
            params.put("summary", field1);
            params.put("description", field2);
            // If currentPatient is null, the NullPointerException is caught below, which hides the
            // indicator, and no request is made.
            params.put("user_id",dataSingleton.getInstance().currentPatient.getId());
            params.put("user_type","patient");
            params.put("device_type","Android");
            params.put("app_version", dataSingleton.getInstance().getAppVersion());
            StringBuffer deviceVersion = new StringBuffer();
            deviceVersion.append("Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
            params.put("device_version",deviceVersion);
            params.put("attachments", imagesArray);
            Log.e("=params=", "======raiseDispute params: ======" + params);
            ARHTTPClient.post("patient/issue-report", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("=raiseDispute=", "======raiseDispute Response: ======" + response);
                    parent.hideIndicator();
                    try {

                        // getString throws JSONException when "result" is absent; that is only
                        // printed, so no dialog appears, though the indicator is already hidden.
                        if (response.getString("result").equalsIgnoreCase("success")) {
                            parent.simpleDialog("Thank you for reporting this issue.");
                            // After a successful report, the form is popped to return to the
                            // previous screen.
                            parent.getSupportFragmentManager().popBackStack();
                        } else {
                            parent.simpleDialog("Reporting issue failed. Please try again.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("==reportIssue==", "=====reportIssue errorResponse:======" + (errorResponse != null ? errorResponse.toString() : ""));
                    parent.simpleDialog("Reporting issue failed. Please try again.");
                    parent.hideIndicator();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }


    /**
     * Index into images of the row whose picker was last opened; it stays -1 until a row button is
     * clicked, and uploadImage reads and writes images at this index, so it must point at a valid
     * row first.
     */
    int editingIndex = -1;

    /**
     * Clears the container and inflates one row per attachment; every change to images or to a
     * row's state calls this so the screen matches the list.
     */
    void setViews() {

        if (containerImages != null && containerImages.getChildCount() > 0) {
            containerImages.removeAllViews();
        }

        for (final Attachment att : images) {

            // The position decides the heading (first row only) and the action icon (last row
            // only).
            final int index = images.indexOf(att);

            View rowView = getLayoutInflater().inflate(R.layout.list_attachment2, null);

            ((TextView) rowView.findViewById(R.id.title)).setText(att.getFileTitle());
            ((TextView) rowView.findViewById(R.id.file)).setText(att.getFileName());

            // While an upload is in progress, the file label shows "Uploading..." in place of the
            // file name.
            if (att.isUploading()) {
                ((TextView) rowView.findViewById(R.id.file)).setText("Uploading...");
            }

            // Only the first row shows the section heading and subtitle; the title is hidden on
            // every other row.
            if (index == 0) {
                ((TextView) rowView.findViewById(R.id.title)).setText(imagesTitle);

                ((TextView) rowView.findViewById(R.id.title2)).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.title2)).setText(imagesSubtitle);
            } else {

                ((TextView) rowView.findViewById(R.id.title)).setText("");
                rowView.findViewById(R.id.title).setVisibility(View.GONE);
            }

            rowView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records which row the picked image belongs to; cancelling the picker leaves
                    // these values set.
                    editingIndex = images.indexOf(att);
                    editingType = att.getType();
                    // The picker is limited to a max size of 1000, and cancelling it does nothing.
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {

                        }
                    }).show(parent);
                }
            });

            // With three rows, for example, indices 0 and 1 get the minus icon and index 2 gets
            // the plus icon.
            boolean lastItem = (index + 1) == images.size();

            if (lastItem) {
                ((ImageView) rowView.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            } else {
                ((ImageView) rowView.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }

            rowView.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is looked up again at click time and not taken from the outer
                    // index.
                    int index = images.indexOf(att);
                    boolean lastItem = (index + 1) == images.size();
                    // Plus on the last row appends an empty IMAGES row, and minus removes this
                    // row; the last row never has minus, so these clicks never empty the list.
                    if (lastItem) {

                        Attachment attachment = new Attachment();
                        attachment.setFileTitle("");
                        attachment.setFileSubtitle("");
                        attachment.setType(Attachment.Type.IMAGES);
                        images.add(attachment);
                        setViews();
                    } else {
                        images.remove(index);
                        setViews();
                    }
                }
            });


            containerImages.addView(rowView);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 60 into the app's files directory, named from the
     * current time: at 14:05:09 the file is attachment_140509.jpg, so two uploads in the same
     * second use the same name.
     */
    public void uploadImage(final Bitmap bmp) {
        parent.showIndicator();
        final RequestParams parameters = new RequestParams();

        File root = parent.getFilesDir();
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");
        String formattedDate = df.format(new Date());
        File file;
        file = new File(root, "attachment_" + formattedDate + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
        } catch (Exception e2) {
        }
        try {
            // put throws FileNotFoundException if the file was not written; that is only printed
            // and the request is still sent.
            parameters.put("file", file, "image/jpeg");
            parameters.put("is_temp", Boolean.valueOf(false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Marks the row as uploading and redraws, so the row shows "Uploading..." until a callback
        // clears the flag.
        images.get(editingIndex).setUploading(true);
        setViews();

        ARHTTPClient.post("file", parameters, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();


                images.get(editingIndex).setUploading(false);
                images.get(editingIndex).setHasAttachment(true);

                try {

                    // The id is read from data.file.id in the response and kept as filePath, which
                    // the submit button sends; the shown name follows the row index, for example
                    // "images_2.jpeg" for row 2.
                    images.get(editingIndex).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                    images.get(editingIndex).setFileName("images_" + editingIndex + ".jpeg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If parsing fails, the path and name are blanked, but hasAttachment has
                    // already been set to true above.
                    images.get(editingIndex).setFilePath("");
                    images.get(editingIndex).setFileName("");
                }

                setViews();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the row clears its uploading flag and the list is rebuilt.
                parent.hideIndicator();
                images.get(editingIndex).setUploading(false);
                setViews();
                parent.simpleDialog("Uploading image failed. Please try again.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures with a non-JSON body are passed to the JSON failure handler with a null
                // body, so the same cleanup and dialog run.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });


    }

}
