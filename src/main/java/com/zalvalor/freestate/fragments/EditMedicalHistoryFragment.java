/*
 * A form for a patient's medical history: six text fields and a yes/no choice on letting the app
 * contact other doctors, prefilled from a MedicalHistory when one is given. The history comes from
 * the constructor or, if the fragment is recreated, from its arguments as Gson JSON. Either button
 * reads the form into a JSONObject with the current patient's id and pushes
 * EditMedicalHistoryFragmentSecond onto the back stack with that object and the history. The
 * methods share _view, parent and contactDoctors, which onCreateView sets up, so they only work
 * after it has run. uploadImage posts a JPEG file as multipart data and refreshes the views.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.zalvalor.freestate.models.medicalhistory.MedicalHistory;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMedicalHistoryFragment extends Fragment {

    /**
     * Root of the inflated layout, assigned in onCreateView; every field lookup goes through it,
     * so calling any view method earlier throws a NullPointerException.
     */
    View _view;
    /**
     * The four containers are only ever emptied here (in setViews); nothing in this class adds
     * children to them.
     */
    LinearLayout container_doctor_notes;
    LinearLayout container_labs;
    LinearLayout container_images;
    LinearLayout container_misc;
    /**
     * Host activity, cast in onCreateView; used for navigation, the progress indicator and error
     * dialogs.
     */
    MainActivity parent;
    int editingIndex = -1;
    Attachment.Type editingType;
    /**
     * Toggled by option1 and option2 and by setData; sent as 1 or 0 under allow_contact_hcp.
     */
    boolean contactDoctors = false;

    String notesTitle = "Doctor Notes";
    String notesSubtitle = "";
    String labTitle = "Blood Tests/Labs";
    String labSubtitle = "";
    String imagesTitle = "Images";
    String imagesSubtitle = "(X-ray, Ultrasounds, CT, MRI)";
    String miscTitle = "Miscellaneous";
    String misSubtitle = "";
    /**
     * Null when the form is for a new record.
     */
    private MedicalHistory medicalHistory;

    /**
     * The framework recreates fragments through this no-argument constructor, so medicalHistory is
     * then rebuilt from the arguments in onCreateView.
     */
    public EditMedicalHistoryFragment() {
    }

    /**
     * Keeps the model in the field and also stores it in the arguments as JSON under
     * "medicalHistory", so it survives the fragment being recreated.
     */
    public EditMedicalHistoryFragment(MedicalHistory medicalHistory) {
        this.medicalHistory = medicalHistory;
        Bundle args = new Bundle();
        args.putString("medicalHistory", new Gson().toJson(medicalHistory));
        setArguments(args);
    }

    /**
     * Fills the form only when a history exists, then sets up the header and empties the four
     * containers; the null checks cover a container id that the layout does not have.
     */
    void setViews() {
        if(medicalHistory != null)
            setData();
        setUpHeaders();
        /// Notes
        if (container_doctor_notes != null && container_doctor_notes.getChildCount() > 0)
            container_doctor_notes.removeAllViews();

        /// Labs
        if (container_labs != null && container_labs.getChildCount() > 0)
            container_labs.removeAllViews();

        /// Images
        if (container_images != null && container_images.getChildCount() > 0)
            container_images.removeAllViews();

        /// Misc
        if (container_misc != null && container_misc.getChildCount() > 0)
            container_misc.removeAllViews();

    }

    /**
     * Shows the title from a string resource, hides the menu, account and nav text, and shows a
     * back button that pops one back stack entry.
     */
    private void setUpHeaders() {
        _view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        ((TextView) _view.findViewById(R.id.nav_title)).setText(getString(R.string.information_for_doctor));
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
    }

    /**
     * The six getters fill field1 to field6 in the same order that saveMedicalHistory reads them
     * back into JSON keys.
     */
    private void setData() {

        ((EditText) _view.findViewById(R.id.field1)).setText(medicalHistory.getPastHealthProblems());
        ((EditText) _view.findViewById(R.id.field2)).setText(medicalHistory.getHospitalization());
        ((EditText) _view.findViewById(R.id.field3)).setText(medicalHistory.getCurrentMedication());
        ((EditText) _view.findViewById(R.id.field4)).setText(medicalHistory.getObsoleteMedication());
        ((EditText) _view.findViewById(R.id.field5)).setText(medicalHistory.getMedicineAllergy());
        ((EditText) _view.findViewById(R.id.field6)).setText(medicalHistory.getOtherHcp());

        // Only the value "1" enables contact: "1" checks option1 and sets the flag true, while
        // null, "0", "" or anything else checks option2 and sets it false.
        if(medicalHistory.getAllowContactHcp() != null && medicalHistory.getAllowContactHcp().equalsIgnoreCase("1")){
            contactDoctors = true;
            ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkoff);
            ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkon);

        } else {
            contactDoctors = false;
            ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkon);
            ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkoff);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        _view = inflater.inflate(R.layout.fragment_edit_medical_history, container, false);
        parent = (MainActivity) getActivity();
        // Restores the model only when the constructor did not set it; with no stored JSON,
        // medicalHistory stays null and the form opens empty.
        if (medicalHistory == null && getArguments() != null)
            medicalHistory = new Gson().fromJson(getArguments().getString("medicalHistory"), MedicalHistory.class);




        container_doctor_notes = (LinearLayout) _view.findViewById(R.id.container_doctor_notes);
        container_labs = (LinearLayout) _view.findViewById(R.id.container_labs);
        container_images = (LinearLayout) _view.findViewById(R.id.container_images);
        container_misc = (LinearLayout) _view.findViewById(R.id.container_misc);
        ((Button) _view.findViewById(R.id.cont)).setText(getString(R.string.label_continue));
        // option1 and option2 work as a radio pair: each click sets the flag and swaps the two
        // images, so exactly one shows checkon.
        _view.findViewById(R.id.option1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactDoctors = true;
                ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkoff);
                ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkon);

            }
        });

        _view.findViewById(R.id.option2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactDoctors = false;
                ((ImageView) _view.findViewById(R.id.option2img)).setImageResource(R.drawable.checkon);
                ((ImageView) _view.findViewById(R.id.option1img)).setImageResource(R.drawable.checkoff);

            }
        });

        // Skip and Continue both call the same method, so Skip also carries forward whatever has
        // been typed.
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
        // Runs last because setViews needs _view and the container fields assigned above.
        setViews();

        return _view;
    }

    /**
     * Reads the six fields without validation, so empty fields go through as "". Any exception
     * while filling the object, such as one raised because there is no current patient, is printed
     * and stops the filling, which leaves the later keys out.
     */
    private void saveMedicalHistory() {
        JSONObject object = new JSONObject();
        String field1 = ((EditText) _view.findViewById(R.id.field1)).getText().toString();
        String field2 = ((EditText) _view.findViewById(R.id.field2)).getText().toString();
        String field3 = ((EditText) _view.findViewById(R.id.field3)).getText().toString();
        String field4 = ((EditText) _view.findViewById(R.id.field4)).getText().toString();
        String field5 = ((EditText) _view.findViewById(R.id.field5)).getText().toString();
        String field6 = ((EditText) _view.findViewById(R.id.field6)).getText().toString();

        try {
            object.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            object.put("past_health_problems", field1);
            object.put("hospitalization", field2);
            object.put("current_medication", field3);
            object.put("obsolete_medication", field4);
            object.put("medicine_allergy", field5);
            object.put("other_hcp", field6);
            // The boolean is written as the integer 1 or 0, which matches the "1" check in setData
            // when the record is loaded again.
            object.put("allow_contact_hcp",(contactDoctors?1:0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(medicalHistory!=null && medicalHistory.getId()!=null){
            // The history may be null here; it is passed along with the collected JSON, and adding
            // to the back stack lets Back return to this form.
            parent.replaceFragmentAddBackstack(new EditMedicalHistoryFragmentSecond(medicalHistory, object));
        } else {
            parent.replaceFragmentAddBackstack(new EditMedicalHistoryFragmentSecond(medicalHistory, object));
        }
    }

    private void saveMedicalHistory(JSONObject object) {
        ARHTTPClient.post("medical-history", object, new JsonHttpResponseHandler() {
            String result = "";

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", response.toString());
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "";
                }

                parent.hideIndicator();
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

    private void updateMedicalHistory(JSONObject object) {
        ARHTTPClient.put("medical-history/"+medicalHistory.getId(), object, new JsonHttpResponseHandler() {
            String result = "";

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", response.toString());
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "";
                }

                parent.hideIndicator();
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
     * Shows the indicator, builds multipart params and posts them to "file". Both callbacks hide
     * the indicator, and success only refreshes the views without reading the response. If the
     * path does not exist, put throws FileNotFoundException before is_temp is added, so the
     * request goes out with neither part.
     */
    public void uploadImage(String imgPath) {
        parent.showIndicator();
        File file;
        RequestParams params = new RequestParams();
        file = new File(imgPath);
        try {
            params.put("file", new File(imgPath), "image/jpeg");
            params.put("is_temp", Boolean.valueOf(false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The views are reset once before the request and again on success.
        setViews();


        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                setViews();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }
}
