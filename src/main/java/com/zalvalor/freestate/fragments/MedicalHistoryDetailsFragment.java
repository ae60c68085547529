/*
 * Shows one patient's medical history and lists the files attached to it. onCreateView inflates
 * the layout and binds the header and views. onStart then fetches "medical-history" for the
 * current patient and stores the first returned record in medicalHistory. That record is written
 * into the text views, and four sections each get one row per attached item; tapping a row opens
 * PdfActivity with that item's id. The Edit button hands the stored record to
 * EditMedicalHistoryFragment.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.medicalhistory.DoctorsNote;
import com.zalvalor.freestate.models.medicalhistory.GetMedicalHistoryResponse;
import com.zalvalor.freestate.models.medicalhistory.Image;
import com.zalvalor.freestate.models.medicalhistory.Lab;
import com.zalvalor.freestate.models.medicalhistory.MedicalHistory;
import com.zalvalor.freestate.models.medicalhistory.Misc;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class MedicalHistoryDetailsFragment extends MenuFragment {
    private TextView tvPastProblemDesc, tvPastHospitaliseDesc, tvMedicationsDesc, tvMedicationPeriodDesc,
                tvAllergyDesc, tvDoctorDesc, tvDoctorContactDesc;

    private LinearLayoutCompat lytDoctorsNotes, lytBloodTests, lytCTMRIImages, lytMiscellaneous;

    /**
     * Record from the latest successful fetch, or null until one succeeds; setUiData reads it and
     * so does the Edit button's click handler.
     */
    private MedicalHistory medicalHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in the inherited view field, which setUpUi and setUpHeaderMenu search
        // with findViewById, so it must be assigned before setUp() runs.
        view = inflater.inflate(R.layout.fragment_medical_history_details, container, false);

        baseInit("", CURRENT_SECTION.MEDICALHISTORY);

        setUp();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, not only at creation, so the text and lists are fetched again
        // whenever the fragment becomes visible again.
        getMedicalHistory();
    }

    private void setUp(){
        setUpHeaderMenu();

        setUpUi();
    }

    private void setUpUi()
    {
        tvPastProblemDesc = view.findViewById(R.id.tvPastProblemDesc);
        tvPastHospitaliseDesc = view.findViewById(R.id.tvPastHospitaliseDesc);
        tvMedicationsDesc = view.findViewById(R.id.tvMedicationsDesc);
        tvMedicationPeriodDesc = view.findViewById(R.id.tvMedicationPeriodDesc);
        tvAllergyDesc = view.findViewById(R.id.tvAllergyDesc);
        tvDoctorDesc = view.findViewById(R.id.tvDoctorDesc);
        tvDoctorContactDesc = view.findViewById(R.id.tvDoctorContactDesc);

        lytDoctorsNotes = view.findViewById(R.id.lytDoctorsNotes);
        lytBloodTests = view.findViewById(R.id.lytBloodTests);
        lytCTMRIImages = view.findViewById(R.id.lytCTMRIImages);
        lytMiscellaneous = view.findViewById(R.id.lytMiscellaneous);

        view.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // medicalHistory is read when the button is clicked, not when the listener is set,
                // so it passes whatever the last successful fetch stored, or null before any fetch
                // has succeeded.
                parent.replaceFragmentAddBackstack(new EditMedicalHistoryFragment(medicalHistory));
            }
        });
    }

    private void setUpHeaderMenu()
    {
        //set title
        view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.nav_title)).setText(getString(R.string.information_for_doctor));

        // profile
        ImageView ivAccount = view.findViewById(R.id.account);
        ivAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment2(new MyAccountFragment());
            }
        });
        loadImage(ivAccount);
    }

    private void getMedicalHistory()
    {
        // Both callbacks hide this indicator. onSuccess hides it after the try/catch, so a
        // response that fails to parse still clears it.
        parent.showIndicator();

        RequestParams params = new RequestParams();
        // The patient id comes from the shared singleton, so currentPatient must be set before
        // this fragment starts.
        params.put("patient", dataSingleton.getInstance().currentPatient.getId());

        ARHTTPClient.get("medical-history", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Gson maps the JSON onto the response model through its string form.
                    GetMedicalHistoryResponse getMedicalHistoryResponse = new Gson().fromJson(String.valueOf(response), GetMedicalHistoryResponse.class);

                    // Only the first record is used. An empty list, or a missing data or list
                    // field, throws inside the try. The catch below swallows it, so the view and
                    // medicalHistory keep their earlier values.
                    medicalHistory = getMedicalHistoryResponse.getData().getMedicalHistory().get(0);

                    setUiData(medicalHistory);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
               // On failure the indicator is hidden but no message is shown, and any previously
               // loaded content stays on screen.
               parent.hideIndicator();
            }
        });
    }

    private void setUiData(MedicalHistory medicalHistory)
    {
        tvPastProblemDesc.setText(medicalHistory.getPastHealthProblems());
        tvPastHospitaliseDesc.setText(medicalHistory.getHospitalization());
        tvMedicationsDesc.setText(medicalHistory.getCurrentMedication());
        tvMedicationPeriodDesc.setText(medicalHistory.getObsoleteMedication());
        tvAllergyDesc.setText(medicalHistory.getMedicineAllergy());
        tvDoctorDesc.setText(medicalHistory.getOtherHcp());
        // A value of "1", compared ignoring case, shows "Yes" and any other non-null value shows
        // "No". When the value is null the view keeps its previous text.
        if (medicalHistory.getAllowContactHcp()!=null)
        tvDoctorContactDesc.setText(medicalHistory.getAllowContactHcp().equalsIgnoreCase("1")? "Yes" : "No");

        // A null or empty list skips its display method, and only those methods call
        // removeAllViews. So a section that had two rows keeps both if a later fetch returns an
        // empty list for it.
        if (medicalHistory.getDoctorsNotes() != null && medicalHistory.getDoctorsNotes().size() > 0)
            displayDoctorsNotes(medicalHistory.getDoctorsNotes());
        if (medicalHistory.getLabs() != null && medicalHistory.getLabs().size() > 0)
            displayBloodLabsTest(medicalHistory.getLabs());
        if (medicalHistory.getImages() != null && medicalHistory.getImages().size() > 0)
            displayCTImages(medicalHistory.getImages());
        if (medicalHistory.getMisc() != null && medicalHistory.getMisc().size() > 0)
            displayMisc(medicalHistory.getMisc());
    }

    /**
     * Clears the container and then adds one row per note, showing the name and the formatted
     * upload time. The blood test, image and misc methods below follow the same steps with their
     * own containers.
     */
    private void displayDoctorsNotes(List<DoctorsNote> list) {
        lytDoctorsNotes.removeAllViews();
        for (DoctorsNote doctorsNote : list){
            // Inflating with a null root means the row's own layout_ attributes are not applied
            // when it is added to the container.
            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_medical_history_file, null);

            ((TextView)view.findViewById(R.id.tvFile1)).setText(doctorsNote.getName());
            ((TextView)view.findViewById(R.id.tvFile2)).setText(getTimeFormat(doctorsNote.getCreatedAt()));

            // The lambda captures this loop's note, so each row opens its own id rather than the
            // last item's.
            view.findViewById(R.id.lytFileTop).setOnClickListener(view1 -> openFile(doctorsNote.getId()));

            lytDoctorsNotes.addView(view);
        }
    }

    private void displayBloodLabsTest(List<Lab> list) {
        lytBloodTests.removeAllViews();
        for (Lab lab : list){
            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_medical_history_file, null);

            ((TextView)view.findViewById(R.id.tvFile1)).setText(lab.getName());
            ((TextView)view.findViewById(R.id.tvFile2)).setText(getTimeFormat(lab.getCreatedAt()));

            // Same per-row capture as the doctors' notes: each lab row opens its own id.
            view.findViewById(R.id.lytFileTop).setOnClickListener(view1 -> openFile(lab.getId()));

            lytBloodTests.addView(view);
        }
    }

    private void displayCTImages(List<Image> list) {
        lytCTMRIImages.removeAllViews();
        for (Image image : list){
            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_medical_history_file, null);

            ((TextView)view.findViewById(R.id.tvFile1)).setText(image.getName());
            ((TextView)view.findViewById(R.id.tvFile2)).setText(getTimeFormat(image.getCreatedAt()));

            view.findViewById(R.id.lytFileTop).setOnClickListener(view1 -> openFile(image.getId()));

            lytCTMRIImages.addView(view);
        }
    }

    private void displayMisc(List<Misc> list) {
        lytMiscellaneous.removeAllViews();
        for (Misc misc : list){
            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_medical_history_file, null);

            ((TextView)view.findViewById(R.id.tvFile1)).setText(misc.getName());
            ((TextView)view.findViewById(R.id.tvFile2)).setText(getTimeFormat(misc.getCreatedAt()));

            view.findViewById(R.id.lytFileTop).setOnClickListener(view1 -> openFile(misc.getId()));

            lytMiscellaneous.addView(view);
        }
    }

    /**
     * Treats time as epoch seconds in a string and formats it in the patient's time zone. For
     * example, "60" becomes 60000 ms for the Date constructor. Any failure returns the input
     * unchanged: "abc" fails to parse and comes back as "abc", and a null time or null zone id
     * throws and returns the input.
     */
    private String getTimeFormat(String time){
        try {
            Long currentTime = Long.parseLong(time);
            // TimeZone.getTimeZone falls back to GMT when the id is not recognised, so an unknown
            // zone still formats without error.
            TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            Date currentDate = new Date(currentTime * 1000L);
            //convert to a format and set your timezone to SimpleDateFormat
            DateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            sdf.setTimeZone(timeZone);
            // The "Uploaded " prefix is added only on success; the fallback path returns the raw
            // value without it.
            return "Uploaded " + sdf.format(currentDate);
        }catch (Exception e)
        {
            e.printStackTrace();
            return time;
        }
    }

    private void openFile(String file){
        // A null or empty id does nothing; otherwise the id is passed to PdfActivity under the
        // "file" extra.
        if (file != null && file.length() > 0) {
            Intent intent = new Intent(getActivity(), PdfActivity.class);
            intent.putExtra("file", file);
            startActivity(intent);
        }
    }
}
