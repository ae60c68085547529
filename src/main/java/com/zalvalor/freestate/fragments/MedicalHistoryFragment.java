/*
 * Collects a patient's medical history during onboarding: six free-text answers, a yes/no choice
 * about contacting other care providers, and four lists of uploaded image attachments (notes,
 * labs, images, misc). Each list is held in memory as Attachment rows, and setViews redraws all
 * four sections from those lists after every change, wiring each row's picker and add/remove
 * buttons. Tapping a row's picker records editingIndex and editingType, and uploadImage later uses
 * that pair to mark the row as uploading, post the file and store the returned file id on the same
 * row. saveMedicalHistory gathers the text fields, the contact choice and the ids of rows that
 * have attachments into one JSON body and posts it. On a success result it moves on to the health
 * insurance intro screen.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity, since onCreateView casts the host and every network callback
 * calls back into it for the indicator, dialogs and navigation.
 */
public class MedicalHistoryFragment extends Fragment {


    /**
     * Host activity, set in onCreateView; used for the progress indicator, error dialogs and
     * navigation, and as the owner of the image picker dialog.
     */
    MainActivity parent;
    /**
     * Root of the inflated layout; saveMedicalHistory and the radio-style listeners find their
     * views through it.
     */
    View _view;
    /**
     * Position of the row whose picker was last tapped, within the list chosen by editingType;
     * stays -1 until the first tap.
     */
    int editingIndex = -1;
    /**
     * Says which of the four lists editingIndex refers to; null until the first picker tap, and
     * uploadImage and its callbacks switch on it.
     */
    Attachment.Type editingType;
    /**
     * One container per section; setViews empties and refills them, so they must be found in
     * onCreateView before the first setViews call.
     */
    LinearLayout container_doctor_notes;
    LinearLayout container_labs;
    LinearLayout container_images;
    LinearLayout container_misc;

    /**
     * Answer to the contact question; sent as allow_contact_hcp 1 or 0, and false unless option1
     * is tapped.
     */
    boolean contactDoctors = false;

    /**
     * Each heading is shown only on the first row of its section; later rows get an empty title.
     */
    String notesTitle = "Doctor Notes";
    String notesSubtitle = "";
    String labTitle = "Blood Tests/Labs";
    String labSubtitle = "";
    String imagesTitle = "Images";
    /**
     * Shown in title2 of the first image row only; no other section fills a second heading line.
     */
    String imagesSubtitle = "(X-ray, Ultrasounds, CT, MRI)";
    String miscTitle = "Miscellaneous";
    String misSubtitle = "";


    /**
     * Rows of each section in display order. Each list keeps at least one row, because a lone row
     * is also the last row and so only offers add; only rows with hasAttachment set add their file
     * path to the saved body.
     */
    ArrayList<Attachment> notes = new ArrayList<>();
    ArrayList<Attachment> labs = new ArrayList<>();
    ArrayList<Attachment> images = new ArrayList<>();
    ArrayList<Attachment> misc = new ArrayList<>();

    /**
     * Rows are created here rather than in onCreateView, so the lists outlive a destroyed and
     * recreated view while this instance lives, and setViews redraws them from the same data.
     */
    public MedicalHistoryFragment() {
        // Each section starts with one empty attachment row
        Attachment notesAttachment = new Attachment();
        notesAttachment.setFileTitle("");
        notesAttachment.setFileSubtitle("");
        notesAttachment.setType(Attachment.Type.NOTES);
        notes.add(notesAttachment);

        Attachment labsAttachment = new Attachment();
        labsAttachment.setFileTitle("");
        labsAttachment.setFileSubtitle("");
        labsAttachment.setType(Attachment.Type.LABS);
        labs.add(labsAttachment);

        Attachment imagesAttachment = new Attachment();
        imagesAttachment.setFileTitle("");
        imagesAttachment.setFileSubtitle("");
        imagesAttachment.setType(Attachment.Type.IMAGES);
        images.add(imagesAttachment);

        Attachment miscAttachment = new Attachment();
        miscAttachment.setFileTitle("");
        miscAttachment.setFileSubtitle("");
        miscAttachment.setType(Attachment.Type.MISC);
        misc.add(miscAttachment);

    }





    /**
     * Rebuilds all four sections from the lists, so every list change is followed by a call here.
     * The four loops differ only in list, heading text and attachment type, and the images loop
     * also shows the subtitle line. Rows are never reused: each call empties the containers and
     * inflates one fresh row per attachment.
     */
    void setViews() {



        // Clearing first keeps rows from doubling up, since each call appends a full set of rows.
        if (container_doctor_notes != null && container_doctor_notes.getChildCount() > 0) {
            container_doctor_notes.removeAllViews();
        }

        if (container_labs != null && container_labs.getChildCount() > 0) {
            container_labs.removeAllViews();
        }

        if (container_images != null && container_images.getChildCount() > 0) {
            container_images.removeAllViews();
        }

        if (container_misc != null && container_misc.getChildCount() > 0) {
            container_misc.removeAllViews();
        }

        for (final Attachment attachment : notes
                ) {
            // Position decides the heading (first row only) and the action icon (last row only).
            final int index = notes.indexOf(attachment);
            final View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            if (index == 0) {
                ((TextView) view.findViewById(R.id.title)).setText(notesTitle);
            } else {
                ((TextView) view.findViewById(R.id.title)).setText("");
            }
            ((TextView) view.findViewById(R.id.file)).setText(attachment.getFileName());

            // A row being uploaded shows a placeholder in place of its file name until an upload
            // callback clears the flag and redraws.
            if (attachment.isUploading()) {
                ((TextView) view.findViewById(R.id.file)).setText("Uploading...");
            }

            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembered for uploadImage, which finds the target row through this list
                    // type and position.
                    editingIndex = notes.indexOf(attachment);
                    editingType = attachment.getType();

                    // Only a cancel listener is attached and it does nothing, so cancelling leaves
                    // editingIndex and editingType pointing at this row.
                    PickImageDialog.build(new PickSetup().setMaxSize(1000))
                            .setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                }
                            })
                            .show(parent);

                }
            });

            // The last row offers "add", every other row offers "remove"
            if (index + 1 == notes.size()) {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            } else {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }


            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Position is read again from the list at tap time. Example with three rows:
                    // rows 0 and 1 show minus and row 2 shows plus; removing row 1 and redrawing
                    // leaves two rows, where the old row 2 is now row 1, still last and still
                    // showing plus.
                    int index = notes.indexOf(attachment);

                    if (index + 1 == notes.size()) {

                        Attachment newAttachment = new Attachment();
                        newAttachment.setFileTitle("");
                        newAttachment.setFileSubtitle("");
                        newAttachment.setType(Attachment.Type.NOTES);
                        notes.add(newAttachment);

                        // The new row becomes the last, so after the redraw it carries the plus
                        // icon and the former last row switches to minus.
                        setViews();
                    }  else{

                        notes.remove(index);
                        setViews();
                    }
                }
            });

            container_doctor_notes.addView(view);
        }


        // Labs section, with the same heading, picker and add/remove logic as the notes section.
        for (final Attachment attachment : labs
                ) {
            final int index = labs.indexOf(attachment);
            final View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            if (index == 0) {
                ((TextView) view.findViewById(R.id.title)).setText(labTitle);
            } else {
                ((TextView) view.findViewById(R.id.title)).setText("");
            }
            ((TextView) view.findViewById(R.id.file)).setText(attachment.getFileName());

            if (attachment.isUploading()) {
                ((TextView) view.findViewById(R.id.file)).setText("Uploading...");
            }

            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = labs.indexOf(attachment);
                    editingType = attachment.getType();

                    PickImageDialog.build(new PickSetup().setMaxSize(1000))
                            .setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                }
                            })
                            .show(parent);

                }
            });

            if (index + 1 == labs.size()) {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            } else {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }


            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = labs.indexOf(attachment);
                    if (index + 1 == labs.size()) {
                        Attachment newAttachment = new Attachment();
                        newAttachment.setFileTitle("");
                        newAttachment.setFileSubtitle("");
                        newAttachment.setType(Attachment.Type.LABS);
                        labs.add(newAttachment);

                        setViews();
                    }  else{

                        labs.remove(index);
                        setViews();
                    }
                }
            });

            container_labs.addView(view);
        }


        // Images section, the same as notes except that the first row also shows imagesSubtitle in
        // title2.
        for (final Attachment attachment : images
                ) {
            final int index = images.indexOf(attachment);
            final View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            ((TextView) view.findViewById(R.id.title)).setText(attachment.getFileTitle());
            ((TextView) view.findViewById(R.id.file)).setText(attachment.getFileName());

            if (attachment.isUploading()) {
                ((TextView) view.findViewById(R.id.file)).setText("Uploading...");
            }

            // This overrides the file title set above, so the heading depends only on position;
            // title2 is made visible only here, and other image rows keep the row layout's own
            // setting for it.
            if (index == 0) {
                ((TextView) view.findViewById(R.id.title)).setText(imagesTitle);
                ((TextView) view.findViewById(R.id.title2)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.title2)).setText(imagesSubtitle);
            } else {
                ((TextView) view.findViewById(R.id.title)).setText("");
            }

            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = images.indexOf(attachment);
                    editingType = attachment.getType();

                    PickImageDialog.build(new PickSetup().setMaxSize(1000))
                            .setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                }
                            })
                            .show(parent);

                }
            });

            if (index + 1 == images.size()) {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            } else {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }


            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index=images.indexOf(attachment);
                    if (index + 1 == images.size()) {
                        Attachment newAttachment = new Attachment();
                        newAttachment.setFileTitle("");
                        newAttachment.setFileSubtitle("");
                        newAttachment.setType(Attachment.Type.IMAGES);
                        images.add(newAttachment);

                        setViews();
                    }  else{

                        images.remove(index);
                        setViews();
                    }
                }
            });

            container_images.addView(view);
        }

        // Misc section, with the same row logic as the notes section.
        for (final Attachment attachment : misc
                ) {
            final int index = misc.indexOf(attachment);
            final View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            if (index == 0) {
                ((TextView) view.findViewById(R.id.title)).setText(miscTitle);
            } else {
                ((TextView) view.findViewById(R.id.title)).setText("");
            }
            ((TextView) view.findViewById(R.id.file)).setText(attachment.getFileName());

            if (attachment.isUploading()) {
                ((TextView) view.findViewById(R.id.file)).setText("Uploading...");
            }

            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = misc.indexOf(attachment);
                    editingType = attachment.getType();

                    PickImageDialog.build(new PickSetup().setMaxSize(1000))
                            .setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                }
                            })
                            .show(parent);

                }
            });

            if (index + 1 == misc.size()) {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            } else {
                ((ImageView) view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }


            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = misc.indexOf(attachment);
                    if (index + 1 == misc.size()) {

                        Attachment newAttachment = new Attachment();
                        newAttachment.setFileTitle("");
                        newAttachment.setFileSubtitle("");
                        newAttachment.setType(Attachment.Type.MISC);
                        misc.add(newAttachment);

                        setViews();
                    }  else{

                        misc.remove(index);
                        setViews();
                    }
                }
            });

            container_misc.addView(view);
        }


    }

    /**
     * Inflates the form, binds the host and containers, wires the buttons and draws the attachment
     * rows. attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_medical_history, container, false);

        // Any host other than MainActivity makes this cast throw ClassCastException.
        parent = (MainActivity) getActivity();

        container_doctor_notes = (LinearLayout) _view.findViewById(R.id.container_doctor_notes);
        container_labs = (LinearLayout) _view.findViewById(R.id.container_labs);
        container_images = (LinearLayout) _view.findViewById(R.id.container_images);
        container_misc = (LinearLayout) _view.findViewById(R.id.container_misc);

        // option1 and option2 act as a pair of radio buttons: each sets contactDoctors and swaps
        // the check images so that only one shows as checked.
        _view.findViewById(R.id.option1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDoctors = true;
                ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkoff);
                ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkon);
            }
        });

        _view.findViewById(R.id.option2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDoctors = false;
                ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkon);
                ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkoff);
            }
        });

        // skip and cont both run the same save, so skipping still posts whatever has been entered,
        // including empty text fields.
        _view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveMedicalHistory();
            }
        });

        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveMedicalHistory();

            }
        });

        // The containers must be assigned above before this call, because setViews adds rows to
        // them.
        setViews();

        return _view;
    }

    /**
     * Posts the whole form in one request; the indicator shown first stays up until one of the
     * callbacks hides it.
     */
    private void saveMedicalHistory() {

        parent.showIndicator();

        JSONObject body = new JSONObject();

        // Text is sent as typed; an empty field is sent as an empty string, not left out.
        String past_health_problems = ((EditText) _view.findViewById(R.id.field1)).getText().toString();
        String hospitalization = ((EditText) _view.findViewById(R.id.field2)).getText().toString();
        String current_medication = ((EditText) _view.findViewById(R.id.field3)).getText().toString();
        String obsolete_medication = ((EditText) _view.findViewById(R.id.field4)).getText().toString();
        String medicine_allergy =  ((EditText) _view.findViewById(R.id.field5)).getText().toString();
        String other_hcp =  ((EditText) _view.findViewById(R.id.field6)).getText().toString();

        // These local arrays reuse the field names labs, images and misc, so the loops below reach
        // the attachment lists through this.
        JSONArray doctors_notes = new JSONArray();
        JSONArray labs = new JSONArray();
        JSONArray images = new JSONArray();
        JSONArray misc = new JSONArray();

        for (Attachment attachment : this.notes
                ) {
            // Rows without an uploaded file, such as a trailing empty row, are skipped; each kept
            // entry is the file id stored by uploadImage, in row order.
            if(attachment.isHasAttachment()){
                doctors_notes.put(attachment.getFilePath());
            }
        }

        for (Attachment attachment : this.labs
                ) {
            if(attachment.isHasAttachment()){
                labs.put(attachment.getFilePath());
            }
        }

        for (Attachment attachment : this.images
                ) {
            if(attachment.isHasAttachment()){
                images.put(attachment.getFilePath());
            }
        }

        for (Attachment attachment : this.misc
                ) {
            if(attachment.isHasAttachment()){
                misc.put(attachment.getFilePath());
            }
        }


        // A failure while building the body is only logged, and the request is still sent with
        // whatever keys were put before it. patient_id comes from the shared singleton's current
        // patient.
        try {
            body.put("patient_id",  dataSingleton.getInstance().currentPatient.getId());
            body.put("past_health_problems", past_health_problems);
            body.put("hospitalization", hospitalization);
            body.put("current_medication", current_medication);
            body.put("obsolete_medication", obsolete_medication);
            body.put("medicine_allergy", medicine_allergy);
            body.put("other_hcp", other_hcp);
            // Sent as 1 or 0 rather than as a JSON boolean.
            body.put("allow_contact_hcp", contactDoctors?1:0);

            body.put("doctors_notes", doctors_notes);
            body.put("labs", labs);
            body.put("images", images);
            body.put("misc", misc);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Called before the request is sent, whatever its outcome.
        ARHTTPClient.updateCurrentOnboardingStep(7);
        ARHTTPClient.post("medical-history", body, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                parent.hideIndicator();
                Log.w("rsp", response.toString());

                // result stays empty if the key is missing, which leads to the retry dialog below.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();

                // Only the word success, in any letter case, counts; any other result, including
                // an empty one, shows the retry dialog.
                if (result.equalsIgnoreCase("success")) {

                    parent.popToRoot();
                    parent.replaceFragmentAddBackstack(new HealthInsuranceIntroFragment());


                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            // A network or server error leaves the form as it is so the user can send it again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {

                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });


    }

    /**
     * Uploads one picked image for the row chosen by the last picker tap. editingIndex and
     * editingType must already be set, and they are read again when the response arrives, so they
     * must still name the same row then. The row is flagged and redrawn before the request so it
     * shows the uploading placeholder.
     */
    public void uploadImage(String mImagePath) {

        parent.showIndicator();

        RequestParams params = new RequestParams();
        File image_file = new File(mImagePath);

        try {
            // The part is labelled image/jpeg whatever the file holds, and is_temp is sent as
            // false with it.
            params.put("file", new File(mImagePath), "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        switch (editingType) {
            case NOTES:
                notes.get(editingIndex).setUploading(true);
                break;
            case LABS:
                labs.get(editingIndex).setUploading(true);
                break;
            case IMAGES:
                images.get(editingIndex).setUploading(true);
                break;
            case MISC:
                misc.get(editingIndex).setUploading(true);
                break;
        }
        setViews();



        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                parent.hideIndicator();

                // The server's file id from data.file.id becomes the row's file path, which
                // saveMedicalHistory sends. The display name is built from type and position, so
                // the second labs row (index 1) shows labs_1.jpeg.
                switch (editingType) {
                    case NOTES:
                        notes.get(editingIndex).setUploading(false);
                        notes.get(editingIndex).setHasAttachment(true);
                        try {
                            notes.get(editingIndex).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            notes.get(editingIndex).setFileName("notes_" + editingIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            notes.get(editingIndex).setFilePath("");
                            notes.get(editingIndex).setFileName("");
                        }
                        break;
                    case LABS:
                        labs.get(editingIndex).setUploading(false);
                        labs.get(editingIndex).setHasAttachment(true);
                        try {
                            labs.get(editingIndex).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            labs.get(editingIndex).setFileName("labs_" + editingIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            labs.get(editingIndex).setFilePath("");
                            labs.get(editingIndex).setFileName("");
                        }
                        break;
                    case IMAGES:
                        images.get(editingIndex).setUploading(false);
                        images.get(editingIndex).setHasAttachment(true);
                        try {
                            images.get(editingIndex).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            images.get(editingIndex).setFileName("images_" + editingIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            images.get(editingIndex).setFilePath("");
                            images.get(editingIndex).setFileName("");
                        }
                        break;
                    case MISC:
                        misc.get(editingIndex).setUploading(false);
                        misc.get(editingIndex).setHasAttachment(true);
                        try {
                            misc.get(editingIndex).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            misc.get(editingIndex).setFileName("misc_" + editingIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            misc.get(editingIndex).setFilePath("");
                            misc.get(editingIndex).setFileName("");
                        }
                        break;
                }

                setViews();
            }

            // On failure the row's uploading flag is cleared, the progress indicator is hidden
            // and the user is told to try again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {

                parent.hideIndicator();

                switch (editingType) {
                    case NOTES:
                        notes.get(editingIndex).setUploading(false);
                        break;
                    case LABS:
                        labs.get(editingIndex).setUploading(false);
                        break;
                    case IMAGES:
                        images.get(editingIndex).setUploading(false);
                        break;
                    case MISC:
                        misc.get(editingIndex).setUploading(false);
                        break;
                }

                // Redrawing replaces the placeholder with the row's stored file name.
                setViews();
                parent.simpleDialog("Please try again later");
            }

            // A failure whose body is not JSON is passed to the JSONObject failure handler above.
            // The cast picks that overload over the JSONArray one, which would also accept null.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }


}
