/*
 * Drives the second step of editing a medical history: four sections (doctor notes, labs, images,
 * misc) each show a list of attachment rows, and the whole record is sent to the server. The
 * constructor turns the given history into rows and saves history and request body into the
 * arguments, and onCreateView rebuilds from those arguments when the fragment is re-created.
 * setViews redraws every row from the four lists; row buttons record editingIndex and editingType,
 * which uploadImage reads when it sends a picked bitmap. saveMedicalHistory() gathers the server
 * file ids of rows that hold a file into params and sends a POST or a PUT.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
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

import com.google.gson.Gson;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.models.medicalhistory.DoctorsNote;
import com.zalvalor.freestate.models.medicalhistory.Image;
import com.zalvalor.freestate.models.medicalhistory.Lab;
import com.zalvalor.freestate.models.medicalhistory.MedicalHistory;
import com.zalvalor.freestate.models.medicalhistory.Misc;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMedicalHistoryFragmentSecond extends Fragment {

    /**
     * Root view inflated in onCreateView; setUpHeaders, setData and the option listeners all look
     * up their widgets through it, so it must be set before setViews runs.
     */
    View _view;


    /**
     * Holders for the four sections; setViews empties and refills each one on every redraw.
     */
    LinearLayout container_doctor_notes;
    LinearLayout container_labs;
    LinearLayout container_images;
    LinearLayout container_misc;

    /**
     * Host activity, taken from getActivity() in onCreateView; it shows the picker dialog and the
     * progress indicator, shows error dialogs, and handles navigation after a save.
     */
    MainActivity parent;
    private MedicalHistory medicalHistory;
    /**
     * Request body built by earlier input; saveMedicalHistory() adds the four attachment arrays to
     * this same object before sending it.
     */
    private JSONObject params;

    /**
     * Position of the row whose pick button was tapped last, read with editingType by uploadImage;
     * it stays -1 until a pick button is tapped.
     */
    int editingIndex = -1;
    Attachment.Type editingType;

    /**
     * True when option1 ("may contact doctors") is checked and false for option2; setData and the
     * two option listeners keep it in step with the check images.
     */
    boolean contactDoctors = false;

    /**
     * Section headings, drawn only on the first row of each section; imagesSubtitle is also shown
     * under the first image row.
     */
    String notesTitle = "Doctor Notes";
    String labTitle = "Blood Tests/Labs";
    String imagesTitle = "Images";
    String imagesSubtitle = "(X-ray, Ultrasounds, CT, MRI)";
    String miscTitle = "Miscellaneous";

    /**
     * One list per section, each row an Attachment whose filePath holds the server file id once a
     * file is attached. Each list starts with at least one row, so every section shows a button to
     * pick a file.
     */
    ArrayList<Attachment> notes = new ArrayList<>();
    ArrayList<Attachment> labs = new ArrayList<>();
    ArrayList<Attachment> images = new ArrayList<>();
    ArrayList<Attachment> misc = new ArrayList<>();

    /**
     * Empty constructor for the system when it re-creates the fragment; params then stays null,
     * and onCreateView rebuilds the state from the arguments.
     */
    public EditMedicalHistoryFragmentSecond() {

    }

    /**
     * Builds the rows for an existing history and saves the history (as Gson JSON) and params (as
     * a string) into the arguments, so a re-created instance can rebuild the same state.
     */
    public EditMedicalHistoryFragmentSecond(MedicalHistory medicalHistory, JSONObject params) {
        this.medicalHistory = medicalHistory;
        this.params = params;
        Bundle args = new Bundle();
        args.putString("medicalHistory", new Gson().toJson(medicalHistory));
        args.putString("params", params.toString());
        setArguments(args);
        // Server attachments are added first, so the blank rows below are only added to sections
        // that end up empty.
        if (medicalHistory != null) {
            setImagesData();
        }

        // An empty section gets one blank row of its type, with no attachment, so the user has a
        // row to pick into. With two lab files from the server, labs has two rows and gets no
        // blank one.
        if (notes.size() <= 0) {
            Attachment att = new Attachment();
            att.setFileTitle("");
            att.setFileSubtitle("");
            att.setType(Attachment.Type.NOTES);
            notes.add(att);
        }

        if (labs.size() <= 0) {
            Attachment att = new Attachment();
            att.setFileTitle("");
            att.setFileSubtitle("");
            att.setType(Attachment.Type.LABS);
            labs.add(att);
        }

        if (images.size() <= 0) {
            Attachment att = new Attachment();
            att.setFileTitle("");
            att.setFileSubtitle("");
            att.setType(Attachment.Type.IMAGES);
            images.add(att);
        }

        if (misc.size() <= 0) {
            Attachment att = new Attachment();
            att.setFileTitle("");
            att.setFileSubtitle("");
            att.setType(Attachment.Type.MISC);
            misc.add(att);
        }
    }

    /**
     * Redraws all four sections from the lists, and is called again after every add, remove,
     * upload start and upload end. Each row's pick button stores its position and type, and the
     * action button shows a plus on the last row (adds a blank row) and a minus on every other row
     * (removes that row).
     */
    void setViews()
    {

        // Refills the text fields and contact options from the loaded history on each redraw.
        if (medicalHistory != null) {
            setData();
        }

        setUpHeaders();

        // Old rows are removed first, or each redraw would append a second copy of every section.
        if (container_labs != null && container_labs.getChildCount() > 0) {
            container_labs.removeAllViews();
        }
        if (container_doctor_notes != null && container_doctor_notes.getChildCount() > 0) {
            container_doctor_notes.removeAllViews();
        }
        if (container_misc != null && container_misc.getChildCount() > 0) {
            container_misc.removeAllViews();
        }
        if (container_images != null && container_images.getChildCount() > 0) {
            container_images.removeAllViews();
        }

        // Position comes from indexOf on each pass, so the heading and the plus or minus icon
        // follow the row's current place in the list.
        for (final Attachment att : notes) {
            int pos = notes.indexOf(att);
            View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            // Only the first row carries the heading; later rows hide the title view so the
            // section reads as one block.
            if (pos == 0) {
                ((TextView)view.findViewById(R.id.title)).setText(notesTitle);
            }
            else {
                ((TextView)view.findViewById(R.id.title)).setText("");
                view.findViewById(R.id.title).setVisibility(View.GONE);

            }
            ((TextView)view.findViewById(R.id.file)).setText(att.getFileName());
            // A row being uploaded shows "Uploading..." in place of its file name until the upload
            // reply clears the flag.
            if (att.isUploading())
            {
                ((TextView)view.findViewById(R.id.file)).setText("Uploading...");
            }
            // The picker is shown on the host activity; only index and type are kept here, and
            // uploadImage uses them to find the row to fill.
            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOf is read again at tap time, not taken from the loop, so the index
                    // matches the list as it stands when the button is pressed.
                    editingIndex = notes.indexOf(att);
                    editingType = att.getType();
                    // The picker limits the picked image to a maximum size of 1000; cancelling
                    // does nothing and leaves editingIndex and editingType as set.
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {

                        }
                    }).show(parent);
                }
            });
            // Converts the index to a 1-based count: with three rows, only the row at index 2
            // reaches 3 == size and gets the plus icon, and indices 0 and 1 get minus.
            pos = pos + 1;
            if (pos == notes.size())
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            }
            else
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }
            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last row adds a blank NOTES row; any other row is removed. Removing
                    // index 0 of [A, B, blank] leaves [B, blank], and the redraw moves the heading
                    // to B.
                    int pos = notes.indexOf(att);
                    if ((pos + 1) == notes.size())
                    {
                        Attachment att = new Attachment();
                        att.setFileTitle("");
                        att.setFileSubtitle("");
                        att.setType(Attachment.Type.NOTES);
                        notes.add(att);
                        setViews();
                    }
                    else
                    {
                        notes.remove(pos);
                        setViews();
                    }

                }
            });

            // Adding the row to its holder happens last, after all its text and listeners are set.
            container_doctor_notes.addView(view);
        }

        // Same layout and add/remove rules as doctor notes, over the labs list with LABS rows.
        for (final Attachment att : labs) {
            int pos = labs.indexOf(att);
            View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            if (pos == 0) {
                ((TextView)view.findViewById(R.id.title)).setText(labTitle);
            }
            else {
                ((TextView)view.findViewById(R.id.title)).setText("");
                view.findViewById(R.id.title).setVisibility(View.GONE);
            }
            ((TextView)view.findViewById(R.id.file)).setText(att.getFileName());
            if (att.isUploading())
            {
                ((TextView)view.findViewById(R.id.file)).setText("Uploading...");
            }
            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = labs.indexOf(att);
                    editingType = att.getType();
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {

                        }
                    }).show(parent);
                }
            });
            pos = pos + 1;
            if (pos == labs.size())
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            }
            else
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }
            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as notes: the last row appends a blank LABS row, any other row
                    // removes itself, then all sections are redrawn.
                    int pos = labs.indexOf(att);
                    if ((pos + 1) == labs.size())
                    {
                        Attachment att = new Attachment();
                        att.setFileSubtitle("");
                        att.setFileTitle("");
                        att.setType(Attachment.Type.LABS);
                        labs.add(att);
                        setViews();
                    }
                    else
                    {
                        labs.remove(pos);
                        setViews();

                    }

                }
            });
            container_labs.addView(view);
        }

        // Image rows follow the same rules as the others, and the first image row also shows
        // imagesSubtitle in a second title line.
        for (final Attachment att : images) {
            int pos = images.indexOf(att);
            View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            ((TextView)view.findViewById(R.id.title)).setText(att.getFileTitle());
            ((TextView)view.findViewById(R.id.file)).setText(att.getFileName());
            // Set after the file name, so an uploading row shows "Uploading..." in place of its
            // name.
            if (att.isUploading())
            {
                ((TextView)view.findViewById(R.id.file)).setText("Uploading...");
            }
            // The title from getFileTitle set just above is replaced here: the first row shows
            // imagesTitle and later rows hide the title view.
            if (pos == 0) {
                ((TextView)view.findViewById(R.id.title)).setText(imagesTitle);
                ((TextView)view.findViewById(R.id.title2)).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.title2)).setText(imagesSubtitle);

            }
            else {
                ((TextView)view.findViewById(R.id.title)).setText("");
                view.findViewById(R.id.title).setVisibility(View.GONE);

            }
            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = images.indexOf(att);
                    editingType = att.getType();
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {

                        }
                    }).show(parent);
                }
            });
            pos = pos + 1;
            if (pos == images.size())
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            }
            else
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }
            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last image row appends a blank IMAGES row; any other image row is
                    // removed, then all sections are redrawn.
                    int pos = images.indexOf(att);
                    if ((pos + 1) == images.size())
                    {
                        Attachment att = new Attachment();
                        att.setFileTitle("");
                        att.setFileSubtitle("");
                        att.setType(Attachment.Type.IMAGES);
                        images.add(att);
                        setViews();
                    }
                    else
                    {
                        images.remove(pos);
                        setViews();
                    }

                }
            });
            container_images.addView(view);
        }

        // Same layout and add/remove rules over the misc list with MISC rows.
        for (final Attachment att : misc) {
            int pos = misc.indexOf(att);
            View view = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            if (pos == 0) {
                ((TextView)view.findViewById(R.id.title)).setText(miscTitle);
            }
            else {
                ((TextView)view.findViewById(R.id.title)).setText("");
                view.findViewById(R.id.title).setVisibility(View.GONE);

            }
            ((TextView)view.findViewById(R.id.file)).setText(att.getFileName());
            if (att.isUploading())
            {
                ((TextView)view.findViewById(R.id.file)).setText("Uploading...");
            }
            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = misc.indexOf(att);
                    editingType = att.getType();
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {

                        }
                    }).show(parent);
                }
            });
            pos = pos + 1;
            if (pos == misc.size())
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            }
            else
            {
                ((ImageView)view.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }
            view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last misc row appends a blank MISC row; any other misc row is removed,
                    // then all sections are redrawn.
                    int pos = misc.indexOf(att);
                    if ((pos + 1) == misc.size())
                    {
                        Attachment att = new Attachment();
                        att.setFileTitle("");
                        att.setFileSubtitle("");
                        att.setType(Attachment.Type.MISC);
                        misc.add(att);
                        setViews();
                    }
                    else
                    {
                        misc.remove(pos);
                        setViews();
                    }

                }
            });
            container_misc.addView(view);
        }
    }

    /**
     * Sets the shared header for this screen: a title, no menu, account or nav text, and a back
     * button.
     */
    private void setUpHeaders() {
        //header setup
        _view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        ((TextView) _view.findViewById(R.id.nav_title)).setText(getString(R.string.information_for_doctor));

        // The header widgets belong to the shared layout, so they are hidden here rather than left
        // in the layout's default state.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);

        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        // Back pops only the fragment back stack; nothing entered on this screen is saved.
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Copies the six text answers into the fields and sets the two contact options from the stored
     * flag.
     */
    private void setData() {
        ((EditText) _view.findViewById(R.id.field1)).setText(medicalHistory.getPastHealthProblems());
        ((EditText) _view.findViewById(R.id.field2)).setText(medicalHistory.getHospitalization());
        ((EditText) _view.findViewById(R.id.field3)).setText(medicalHistory.getCurrentMedication());
        ((EditText) _view.findViewById(R.id.field4)).setText(medicalHistory.getObsoleteMedication());
        ((EditText) _view.findViewById(R.id.field5)).setText(medicalHistory.getMedicineAllergy());
        ((EditText) _view.findViewById(R.id.field6)).setText(medicalHistory.getOtherHcp());

        // Only the value "1", in any case, checks option1; null or any other value checks option2
        // and sets contactDoctors false.
        if (medicalHistory.getAllowContactHcp() != null && medicalHistory.getAllowContactHcp().equalsIgnoreCase("1")) {
            this.contactDoctors = true;
            ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkoff);
            ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkon);

        } else {
            this.contactDoctors = false;
            ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkon);
            ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkoff);
        }
    }

    /**
     * Turns each stored server attachment into a row: the server id goes in filePath and
     * hasAttachment is true, so an unchanged row is sent again on save.
     */
    private void setImagesData()
    {
        // Each of the four loops expects a non-null list from the history; notes, labs, images and
        // misc are filled in that order.
        for (DoctorsNote _note : medicalHistory.getDoctorsNotes()) {
            Attachment note = new Attachment();
            note.setFileName(_note.getName());
            note.setFilePath(_note.getId());
            note.setHasAttachment(true);
            note.setUploading(false);
            note.setType(Attachment.Type.NOTES);
            notes.add(note);
        }
        for(Lab _lab : medicalHistory.getLabs())
        {
            Attachment lab = new Attachment();
            lab.setFileName(_lab.getName());
            lab.setFilePath(_lab.getId());
            lab.setHasAttachment(true);
            lab.setUploading(false);
            lab.setType(Attachment.Type.LABS);
            labs.add(lab);
        }

        for(Image _image : medicalHistory.getImages())
        {
            Attachment image = new Attachment();
            image.setFileName(_image.getName());
            image.setFilePath(_image.getId());
            image.setHasAttachment(true);
            image.setUploading(false);
            image.setType(Attachment.Type.IMAGES);
            images.add(image);
        }
        for(Misc _misc : medicalHistory.getMisc())
        {
            Attachment attachment = new Attachment();
            attachment.setFileName(_misc.getName());
            attachment.setFilePath(_misc.getId());
            attachment.setHasAttachment(true);
            attachment.setUploading(false);
            attachment.setType(Attachment.Type.MISC);
            misc.add(attachment);
        }
    }
    /**
     * Inflates the shared layout, restores state if needed, wires the contact options and the two
     * save buttons, and draws the rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_edit_medical_history, container, false);
        // A screen that the system re-created is built again from its arguments, rows included.
        if (params == null && getArguments() != null) {
            // A temporary instance is built only to rerun the constructor's logic; its history,
            // params and four row lists are taken over here, so a re-created screen gets the same
            // rows.
            try {
                EditMedicalHistoryFragmentSecond built = new EditMedicalHistoryFragmentSecond(new Gson().fromJson(getArguments().getString("medicalHistory"), MedicalHistory.class),
                        new JSONObject(getArguments().getString("params")));
                medicalHistory = built.medicalHistory;
                params = built.params;
                notes = built.notes;
                labs = built.labs;
                images = built.images;
                misc = built.misc;
            } catch (JSONException e) {
                // If the saved params string cannot be parsed, params stays null and the rows are
                // not rebuilt.
                e.printStackTrace();
            }
        }

        // Set before any listener can run, since every button path goes through parent.
        parent = (MainActivity) getActivity();

        // Found before setViews at the end of this method, which empties and fills these holders.
        container_doctor_notes = _view.findViewById(R.id.container_doctor_notes);
        container_labs = _view.findViewById(R.id.container_labs);
        container_images = _view.findViewById(R.id.container_images);
        container_misc = _view.findViewById(R.id.container_misc);

        // The shared layout has an info part and an upload part; this step shows only the upload
        // part.
        _view.findViewById(R.id.lytInfo).setVisibility(View.GONE);
        _view.findViewById(R.id.lytUpload).setVisibility(View.VISIBLE);

        // The two options act as a radio pair: each click sets contactDoctors and swaps the two
        // check images.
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
        // Skip and continue both run the same save with whatever rows are present.
        _view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMedicalHistory();
            }
        });
        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMedicalHistory();
            }
        });

        // The first draw of the rows; it also runs setData and setUpHeaders because _view and the
        // holders are set by now.
        setViews();
        return _view;
    }

    /**
     * Collects the file ids of rows that hold a file into four arrays, adds them to params and
     * sends the record. The local arrays share names with the row lists, so the fields are read
     * through this.
     */
    private void saveMedicalHistory() {
        // The indicator shown here is hidden by the response handlers of the request sent below.
        parent.showIndicator();
        JSONArray doctor_notes = new JSONArray();
        JSONArray labs = new JSONArray();
        JSONArray images = new JSONArray();
        JSONArray misc = new JSONArray();

        // Blank rows are skipped, so a section holding only its placeholder row sends an empty
        // array. Notes [server id A, blank] give ["A"].
        for (Attachment att : notes) {
            if (att.isHasAttachment()) {
                doctor_notes.put(att.getFilePath());
            }
        }
        for (Attachment att : this.labs) {
            if (att.isHasAttachment()) {
                labs.put(att.getFilePath());
            }
        }
        for (Attachment att : this.images) {
            if (att.isHasAttachment()) {
                images.put(att.getFilePath());
            }
        }
        for (Attachment att : this.misc) {
            if (att.isHasAttachment()) {
                misc.put(att.getFilePath());
            }
        }

        // put replaces any earlier value under these keys, so saving a second time sends only the
        // current rows.
        try {
            params.put("doctors_notes", doctor_notes);
            params.put("labs", labs);
            params.put("images", images);
            params.put("misc", misc);
            // This logs only the number of request fields.
            Log.e("=params=", "======params: ======" + params.length());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A history with a server id is updated with PUT; a missing history or one without an id
        // is created with POST.
        if (this.medicalHistory != null && this.medicalHistory.getId() != null) {
            updateMedicalHistory(params);
        } else {
            saveMedicalHistory(params);
        }
    }

    /**
     * Creates the record with a POST to "medical-history" and reads the "result" field of the
     * reply.
     */
    private void saveMedicalHistory(JSONObject params) {
        ARHTTPClient.post("medical-history", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", response.optString("result"));

                // result stays empty if the reply has no "result" field, and the user then sees
                // the retry dialog.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                // Only "success", in any case, counts; then the host pops back to its root screen.
                // Any other value shows a retry dialog and leaves the user on this screen.
                if (result.equalsIgnoreCase("success")) {
                    parent.popToRoot();
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            // A failed request hides the indicator and shows the same retry dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

    /**
     * Updates the record with a PUT to "medical-history/" plus the history id; the reply is read
     * just as for the POST.
     */
    private void updateMedicalHistory(JSONObject params) {
        ARHTTPClient.put("medical-history/" + medicalHistory.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", response.optString("result"));

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                // Only "success", in any case, pops back to the root screen; any other result
                // shows the retry dialog.
                if (result.equalsIgnoreCase("success")) {
                    parent.popToRoot();
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

    /**
     * Writes the bitmap to a JPEG in app storage, sends it as a file upload, and stores the
     * returned id on the row picked by editingType and editingIndex. It needs those two fields to
     * point to an existing row when called.
     */
    public void uploadImage(final Bitmap bmp) {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        // The file name holds only hours, minutes and seconds: a pick at 14:05:09 is written to
        // attachment_140509.jpg in the app's files directory.
        File dir = parent.getFilesDir();
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String timestamp = sdf.format(new Date());
        final File file = new File(dir, "attachment_" + timestamp + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality 60 out of 100; the stream is flushed and closed before the file is
            // attached to the request.
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
        } catch (Exception e) {

        }
        try {
            // The file goes under "file" as image/jpeg, with is_temp false.
            params.put("file", file, "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Finds the row from the type and index set by the last pick button and marks it as
        // uploading.
        Attachment target = null;
        switch (editingType)
        {
            case NOTES:
                target = notes.get(editingIndex);
                notes.get(editingIndex).setUploading(true);
                break;
            case LABS:
                target = labs.get(editingIndex);
                labs.get(editingIndex).setUploading(true);
                break;
            case IMAGES:
                target = images.get(editingIndex);
                images.get(editingIndex).setUploading(true);
                break;
            case MISC:
                target = misc.get(editingIndex);
                misc.get(editingIndex).setUploading(true);
                break;
        }
        // Copies taken now, so later taps on pick buttons, which change editingType and
        // editingIndex, do not alter this upload.
        final Attachment.Type uploadType = editingType;
        final int uploadIndex = editingIndex;
        final Attachment uploadTarget = target;
        // The redraw shows "Uploading..." on the target row while the request runs.
        setViews();
        // The response handler uses the row, type and index captured when the request was sent,
        // so a later pick or row change does not redirect this reply.
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                parent.hideIndicator();

                // Each case does the same work on the captured row and differs only in the file
                // name prefix.
                switch (uploadType)
                {
                    case NOTES:
                        // The row is marked done and as holding a file before the reply is parsed,
                        // so it still counts as attached if parsing fails.
                        uploadTarget.setUploading(false);
                        uploadTarget.setHasAttachment(true);
                        try {
                            // The server file id from data.file.id becomes the row's filePath,
                            // which saveMedicalHistory() later sends. The name uses the captured
                            // index: a note at index 1 becomes "notes_1.jpeg".
                            uploadTarget.setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            uploadTarget.setFileName("notes_" + uploadIndex +".jpeg");
                        } catch (JSONException e) {
                            // A reply without data.file.id clears both path and name.
                            e.printStackTrace();
                            uploadTarget.setFilePath("");
                            uploadTarget.setFileName("");
                        }
                        break;
                    case LABS:
                        uploadTarget.setUploading(false);
                        uploadTarget.setHasAttachment(true);
                        try {
                            uploadTarget.setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            // Lab file names follow the same pattern, for example "labs_2.jpeg"
                            // for index 2.
                            uploadTarget.setFileName("labs_" + uploadIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uploadTarget.setFilePath("");
                            uploadTarget.setFileName("");
                        }
                        break;
                    case IMAGES:
                        uploadTarget.setUploading(false);
                        uploadTarget.setHasAttachment(true);
                        try {
                            uploadTarget.setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            // Image file names follow the same pattern, for example
                            // "images_0.jpeg" for the first image row.
                            uploadTarget.setFileName("images_" + uploadIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uploadTarget.setFilePath("");
                            uploadTarget.setFileName("");
                        }
                        break;
                    case MISC:
                        uploadTarget.setUploading(false);
                        uploadTarget.setHasAttachment(true);
                        try {
                            uploadTarget.setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                            // Misc file names follow the same pattern, for example "misc_3.jpeg"
                            // for index 3.
                            uploadTarget.setFileName("misc_" + uploadIndex + ".jpeg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uploadTarget.setFilePath("");
                            uploadTarget.setFileName("");
                        }
                        break;
                }
                // A redraw after the reply swaps "Uploading..." for the new file name.
                setViews();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the uploading flag is cleared, the row is redrawn and the user is
                // asked to try again.
                parent.hideIndicator();
                // target stays null if editingType matched no case, so it is checked before the
                // flag is cleared.
                if (uploadTarget != null) {
                    uploadTarget.setUploading(false);
                }
                // Any attachment the row held before keeps its path and flag; only the uploading
                // state is cleared.
                setViews();
                parent.simpleDialog("Please try again later");
            }
        });
    }
}
