/*
 * Collects the patient's primary health insurance policy during onboarding and saves it to the
 * server. When the view is created it requests the payer list and the patient's existing policy in
 * parallel; a loaded policy fills the form, and any cards it carries replace the card rows.
 * Insurance card rows live in the shared singleton list `insuranceCards`, which `setViews` redraws
 * after every change, and `uploadImage` sends a picked photo for the row last tapped. Continue
 * validates the form, copies the values into the singleton, and `saveInsurance` reads them back,
 * converts the dates and either updates or creates the policy. A successful save asks whether a
 * secondary policy exists, which leads either to the secondary policy screen or to payment.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.models.policy.GetPolicyResponse;
import com.zalvalor.freestate.models.policy.PayerCode;
import com.zalvalor.freestate.models.policy.PayerCodeDTO;
import com.zalvalor.freestate.models.policy.PolicyData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date-set callback so the date-of-birth picker can write straight into
 * `myCalendar` and the DOB field.
 */
public class HealthInsuranceFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Heading shown only above the first card row; every later row gets an empty title.
     */
    String cardsTitle = "Upload a photo of your Insurance Card";

    /**
     * `pNameList` holds payer names in the same order as `payerCodeList`, so a position picked in
     * the provider list indexes straight into `payerCodeList` to get the payer code. Both are
     * replaced together in `getPolicyProviderDetails` to keep that alignment.
     */
    private List<String> pNameList;
    private List<PayerCode> payerCodeList;

    View _view;
    MainActivity parent;
    LinearLayout container_cards;

    /**
     * Position in `insuranceCards` of the row whose picker button was last tapped; `uploadImage`
     * reads it, so a row must be tapped before an image is uploaded, while the starting value of
     * -1 is not a valid index.
     */
    int editingIndex = -1;
    Attachment.Type editingType;
    /**
     * First policy returned for the patient; if it has an id, saving updates that policy instead
     * of creating a new one.
     */
    private PolicyData policyData;
    /**
     * Second returned policy, kept only when its primary flag is "1"; it is handed to the
     * secondary policy screen if the user says they have one.
     */
    private PolicyData policySecData;
    /**
     * Holds the date of birth picked so far, so a later open of the DOB picker starts from the
     * last choice.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * The first DOB picker opens 18 years back with no upper limit; every later open starts from
     * the last chosen date and is capped at today.
     */
    boolean initialDOBLoaded = false;
    /**
     * 0 when the self button is checked, 1 when the other button is checked; 1 makes the address
     * field required and keeps the address when saving.
     */
    int providerType = 0;
    /**
     * Passed unchanged to the secondary policy screen.
     */
    private boolean isInsurance=false;

    /**
     * Payer code of the chosen provider, not its display name; it is set from the provider list or
     * from a loaded policy. Continue refuses an empty value, and the value "other" (any case) also
     * requires a typed provider name.
     */
    private String strProvider = "";
    private EditText etProvider;
    private EditText etOtherProviderName;
    private View lytOtherProvider;

    /**
     * Seeds one blank card when the shared list is empty, so the card area always starts with a
     * row whose plus button can add more.
     */
    public HealthInsuranceFragment() {
        if (dataSingleton.getInstance().insuranceCards.isEmpty()) {
            Attachment card_a = new Attachment();
            card_a.setFileTitle("");
            card_a.setFileSubtitle("");
            card_a.setType(Attachment.Type.HEALTHINSURANCECARDS);
            dataSingleton.getInstance().insuranceCards.add(card_a);
        }
    }
    /**
     * Same seeding as the no-argument constructor, and also records the flag later passed to the
     * secondary policy screen.
     */
    public HealthInsuranceFragment(boolean isInsurance) {
        this.isInsurance=isInsurance;
        if (dataSingleton.getInstance().insuranceCards.isEmpty()) {
            Attachment card_a = new Attachment();
            card_a.setFileTitle("");
            card_a.setFileSubtitle("");
            card_a.setType(Attachment.Type.HEALTHINSURANCECARDS);
            dataSingleton.getInstance().insuranceCards.add(card_a);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_health_insurance,
                container, false);
        // The host must be a `MainActivity`; its dialog, indicator and navigation helpers are used
        // throughout.
        parent = (MainActivity) getActivity();

        etProvider = (EditText) _view.findViewById(R.id.provider);
        etOtherProviderName = (EditText) _view.findViewById(R.id.etOtherProviderName);
        lytOtherProvider = _view.findViewById(R.id.lytOtherProvider);

        ((TextView) _view.findViewById(R.id.head_text)).setText(getString(R.string.primary_insurance));
        // Back simply pops this screen; nothing typed is saved.
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        //Set the current step of the Onboarding process
        ARHTTPClient.updateCurrentOnboardingStep(7);

        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String insuranceNumber = ((EditText) _view.findViewById(R.id.policynumber)).getText().toString();
                String insuranceHolder = ((EditText) _view.findViewById(R.id.holder)).getText().toString();
                // This value comes from the date-of-birth field, in the MM/dd/yyyy text written by
                // `onDateSet` or `setUiData`, and is later stored as `insuranceDOB`.
                String insuranceHolderLastName = ((EditText) _view.findViewById(R.id.etDOB)).getText().toString();
                String insuranceGroupNumber = ((EditText) _view.findViewById(R.id.groupPolicyNumber)).getText().toString();
                String insuranceAddress = ((EditText) _view.findViewById(R.id.etAddress)).getText().toString();
                String etLastName = ((EditText) _view.findViewById(R.id.etLastName)).getText().toString();
                String etStartDate = ((EditText) _view.findViewById(R.id.etStartDate)).getText().toString();
                String etOtherProviderName = HealthInsuranceFragment.this.etOtherProviderName.getText().toString();

                // Continue requires at least one card whose upload finished or that came from a
                // loaded policy; rows still blank or only uploading do not count.
                boolean hasCard = false;

                for (Attachment a : dataSingleton.getInstance().insuranceCards) {
                    if (a.isHasAttachment()) {
                        hasCard = true;
                        break;
                    }
                }

                // Checks run in a fixed order and only the first failure is shown: the basic
                // fields and a card, then last name, then the typed provider name when the code is
                // "other", then date of birth, then start date, then the address.
                if (TextUtils.isEmpty(strProvider) || insuranceNumber.isEmpty() || insuranceHolder.isEmpty() || !hasCard) {
                    parent.simpleDialog("Please fill out the form");
                } else {
                    if (TextUtils.isEmpty(etLastName)) {
                        parent.simpleDialog("Please enter last name");
                    } else if (strProvider.equalsIgnoreCase("other") && TextUtils.isEmpty(etOtherProviderName)) {
                        parent.simpleDialog("Please enter provider name");
                    } else if (TextUtils.isEmpty(insuranceHolderLastName)) {
                        parent.simpleDialog("Select Date of Birth");
                    } else if (TextUtils.isEmpty(etStartDate)) {
                        parent.simpleDialog("Select Policy Start Date");
                    } else {

                        // The address is required only when the other button (providerType 1) is
                        // checked.
                        boolean addresRequired = (providerType!=1) ? false : true;
                        // The non-short-circuit `&` still evaluates both sides, so the message
                        // appears only when the address is empty and required.
                        if (TextUtils.isEmpty(insuranceAddress) & addresRequired) {
                            parent.simpleDialog("Please enter address");
                        } else {
                            // These values go into the singleton first because `saveInsurance`
                            // reads them back from there rather than from the fields.
                            dataSingleton.getInstance().insuranceHolder = insuranceHolder;
                            dataSingleton.getInstance().insuranceHolderLastName = etLastName;
                            dataSingleton.getInstance().insuranceNumber = insuranceNumber;
                            dataSingleton.getInstance().insuranceProvider = strProvider;
                            dataSingleton.getInstance().insuranceProviderType = "" + providerType;
                            dataSingleton.getInstance().insuranceGroupNumber = "" + insuranceGroupNumber;
                            dataSingleton.getInstance().insuranceDOB = insuranceHolderLastName;
                            // The expiry date is optional here and may be stored as an empty
                            // string; `saveInsurance` then leaves it out of the request.
                            dataSingleton.getInstance().insuranceExpiryDate = ((EditText) _view.findViewById(R.id.etExpiryDate)).getText().toString();
                            // With providerType 0 any typed address is dropped, so a hidden
                            // address field never reaches the server.
                            if (providerType == 0) {
                                dataSingleton.getInstance().insuranceAddress = "";
                            } else {
                                dataSingleton.getInstance().insuranceAddress = insuranceAddress;
                            }

                            // Last name, start date and the typed provider name are passed
                            // directly instead of through the singleton.
                            saveInsurance(etLastName, etStartDate, etOtherProviderName);

                        }
                    }
                }
            }
        });


        /* DOB */
            _view.findViewById(R.id.etDOB).setOnClickListener(view35 -> {
                // Taken at the moment of the tap; its year, month and date become the picker's
                // maximum, so a birth date after today cannot be chosen.
                final Calendar tomorrowCal =  Calendar.getInstance();
                if(!initialDOBLoaded){
                    // On the first open the default is the current year minus 18, with today's
                    // month and day, as `myCalendar` still holds the current time.
                    int patientYears = myCalendar.get(Calendar.YEAR)-18;
                    new SpinnerDatePickerDialogBuilder()
                            .context(parent)
                            .callback(HealthInsuranceFragment.this)
                            .dialogTheme(R.style.DatePickerSpinner)
                            .spinnerTheme(R.style.DatePickerSpinner)
                            .defaultDate(patientYears, myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
                            .build()
                            .show();
                    // Set after showing, so even a cancelled first picker makes the next open use
                    // the capped branch.
                    initialDOBLoaded = true;
                }else{
                    // Later opens start from the last picked date held in `myCalendar` and are
                    // capped at today.
                    new SpinnerDatePickerDialogBuilder()
                            .context(parent)
                            .callback(HealthInsuranceFragment.this)
                            .dialogTheme(R.style.DatePickerSpinner)
                            .spinnerTheme(R.style.DatePickerSpinner)
                            .maxDate(tomorrowCal.get(Calendar.YEAR),tomorrowCal.get(Calendar.MONTH),tomorrowCal.get(Calendar.DATE))
                            .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
                            .build()
                            .show();
                }
            });

        ((MaterialButtonToggleGroup) _view.findViewById(R.id.tgType)).addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {

            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Unchecking a button also fires this listener; only check events are handled, and
                // the switch reads the group's checked id rather than `checkedId`.
                if (isChecked) {
                    switch (group.getCheckedButtonId()) {
                        case R.id.btnOther:

                            // The other button shows `lytOther` and sets providerType to 1, which
                            // makes the address required.
                            _view.findViewById(R.id.lytOther).setVisibility(View.VISIBLE);

                            providerType = 1;

                            break;
                        case R.id.btnSelf:

                            // The self button sets providerType to 0, which drops the address on
                            // save, and hides `lytOther`.
                            providerType = 0;

                            _view.findViewById(R.id.lytOther).setVisibility(View.GONE);

                            break;

                    }
                }
            }
        });

        _view.findViewById(R.id.etExpiryDate).setOnClickListener(view37 -> {
            // This local calendar shadows the `myCalendar` field, so picking an expiry date leaves
            // the stored date of birth untouched.
            final Calendar myCalendar = Calendar.getInstance();
            final Calendar tomorrowCal =  Calendar.getInstance();
            // The minimum and the default both use today's day of month plus one, aiming the first
            // allowed expiry after today; the picked date is written to the field as MM/dd/yyyy.
            new SpinnerDatePickerDialogBuilder()
                    .context(parent)
                    .callback(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            myCalendar.set(Calendar.YEAR, year);
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            String myFormat = "MM/dd/yyyy";
                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                            ((EditText) _view.findViewById(R.id.etExpiryDate)).setText(sdf.format(myCalendar.getTime()));
                        }
                    })
                    .dialogTheme(R.style.DatePickerSpinner)
                    .spinnerTheme(R.style.DatePickerSpinner)
                    .minDate(tomorrowCal.get(Calendar.YEAR), tomorrowCal.get(Calendar.MONTH), (tomorrowCal.get(Calendar.DATE)+1))
                    .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), (myCalendar.get(Calendar.DAY_OF_MONTH)+1))
                    .build()
                    .show();
        });

        _view.findViewById(R.id.etStartDate).setOnClickListener(view36 -> {
            // Local calendar again, independent of the DOB one; the start date picker starts at
            // today and has no minimum or maximum.
            final Calendar myCalendar = Calendar.getInstance();
            final Calendar startYear =  Calendar.getInstance();
            new SpinnerDatePickerDialogBuilder()
                    .context(parent)
                    .callback(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            myCalendar.set(Calendar.YEAR, year);
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            String myFormat = "MM/dd/yyyy";
                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                            ((EditText) _view.findViewById(R.id.etStartDate)).setText(sdf.format(myCalendar.getTime()));
                        }
                    })
                    .dialogTheme(R.style.DatePickerSpinner)
                    .spinnerTheme(R.style.DatePickerSpinner)
                    .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), (myCalendar.get(Calendar.DAY_OF_MONTH)))
                    .build()
                    .show();
        });


        // Tapping the provider field opens the searchable provider dialog, which sets both the
        // shown name and `strProvider`.
        etProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogProviderPayerList();
            }
        });

        // The cards container must be assigned before `setViews`, which adds one row per card to
        // it.
        container_cards = (LinearLayout) _view.findViewById(R.id.cards);

        // Draws the seeded or previously stored cards at once, before either network reply
        // arrives.
        setViews();

        // An empty search fetches the full payer list so the provider dialog has entries; only
        // `getPolicyDetails` shows the activity indicator.
        getPolicyProviderDetails("");
        getPolicyDetails();

        return _view;
    }

    /**
     * Rebuilds every card row from `insuranceCards`, clearing the container first. The last row
     * gets a plus action that appends a blank card, each other row a minus that removes its card,
     * and each change calls this method again to redraw.
     */
    void setViews() {

        if(container_cards!=null){
            if (container_cards.getChildCount() > 0) {
                container_cards.removeAllViews();
            }
        }

        for (Attachment a : dataSingleton.getInstance().insuranceCards) {

            // Position is looked up with `indexOf`, which decides both whether the heading is
            // shown and which action icon the row gets.
            int index = dataSingleton.getInstance().insuranceCards.indexOf(a);

            // Captured so the click handlers below find this card's current position when tapped
            // instead of using the position it had when drawn.
            final Attachment att = a;

            View v = getLayoutInflater().inflate(R.layout.list_attachment2, null);
            if (index == 0) {
                ((TextView) v.findViewById(R.id.title)).setText(cardsTitle);
            } else {
                ((TextView) v.findViewById(R.id.title)).setText("");
            }
            ((TextView) v.findViewById(R.id.file)).setText(a.getFileName());

            // While an upload is in flight, "Uploading..." replaces the file name.
            if (a.isUploading()) {
                ((TextView) v.findViewById(R.id.file)).setText("Uploading...");
            }

            // Records which card is being edited, then opens the image picker on the activity with
            // images capped at size 1000; `uploadImage` later uses the recorded index.
            v.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editingIndex = dataSingleton.getInstance().insuranceCards.indexOf(att);
                    editingType = att.getType();
                    PickImageDialog.build(new PickSetup().setMaxSize(1000)).
                            setOnPickCancel(new IPickCancel() {
                                @Override
                                public void onCancelClick() {
                                }
                            }).show(parent);
                }
            });

            // Only the last row gets the plus icon; every other row gets the minus icon.
            if ((index + 1) == dataSingleton.getInstance().insuranceCards.size()) {
                ((ImageView) v.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            } else {
                ((ImageView) v.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);
            }

            v.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Looked up again at click time because rows may have been added or removed
                    // since this row was drawn.
                    int positionOfPressedButton = dataSingleton.getInstance().insuranceCards.indexOf(att);

                    // The last row's button appends a blank card; any other row's button removes
                    // its card. With three cards, tapping the first row removes it, leaving two,
                    // and the redraw gives the new last row the plus icon.
                    if (positionOfPressedButton + 1 == dataSingleton.getInstance().insuranceCards.size()) {

                        Attachment a = new Attachment();
                        a.setFileTitle("");
                        a.setFileSubtitle("");
                        a.setType(Attachment.Type.NOTES);
                        dataSingleton.getInstance().insuranceCards.add(a);

                        setViews();

                    } else {

                        dataSingleton.getInstance().insuranceCards.remove(positionOfPressedButton);

                        setViews();
                    }
                }
            });

            // `container_cards` must not be null here; `onCreateView` assigns it before the first
            // call.
            container_cards.addView(v);

        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 60 into the app's files directory, named from the
     * current hour, minute and second (a call at 14:05:09 writes attachment_140509.jpg), then
     * posts it as multipart field "file" to the "file" endpoint. The card at `editingIndex` is
     * marked uploading and redrawn before the request goes out.
     */
    public void uploadImage(final Bitmap bm) {
        parent.showIndicator();

        RequestParams params = new RequestParams();

        File path = parent.getFilesDir();
        String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
        final File file = new File(path, "attachment_" + timeStamp + ".jpg");

        // Write errors are swallowed here; if the file was never created, the next `put` throws
        // `FileNotFoundException`, which is only printed.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
        }
        try {
            params.put("file", file, "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //Update UI
        dataSingleton.getInstance().insuranceCards.get(editingIndex).setUploading(true);
        // Redraws so the edited row shows "Uploading..." while the request runs.
        setViews();

        // Both callbacks use the card captured when the request is sent, so the result lands on
        // that card even if cards are added, removed or edited meanwhile.
        final Attachment uploadAtt = dataSingleton.getInstance().insuranceCards.get(editingIndex);
        // The response body is expected to hold the server file id at data.file.id.
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                parent.hideIndicator();
                uploadAtt.setUploading(false);
                // Marked as attached before the reply is parsed, so the card counts for Continue
                // even if parsing below fails.
                uploadAtt.setHasAttachment(true);
                uploadAtt.imagePath = file.getPath();

                try {
                    // The stored path is the server file id, not a local path; `saveInsurance`
                    // sends these ids in the insurance_card array.
                    uploadAtt.setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
                    // Name uses the card's position when the reply arrives; a card that is second
                    // in the list becomes "insurance_1.jpeg".
                    uploadAtt.setFileName("insurance_" + dataSingleton.getInstance().insuranceCards.indexOf(uploadAtt) + ".jpeg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply leaves the card attached but with an empty id and name.
                    uploadAtt.setFilePath("");
                    uploadAtt.setFileName("");
                }


                setViews();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                // On failure the uploading flag is cleared, and hasAttachment is not set.
                parent.hideIndicator();
                uploadAtt.setUploading(false);
                setViews();
            }
        });
    }

    /**
     * Callback for the date-of-birth picker only; the expiry and start pickers use their own
     * listeners. It updates `myCalendar` so the next open starts from this date and writes the
     * date as MM/dd/yyyy.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        ((EditText) _view.findViewById(R.id.etDOB)).setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Fetches the patient's policies with the current patient id as a query parameter and parses
     * the reply with Gson. The first policy fills the form through `setUiData`; a second one is
     * kept as the secondary policy only when its primary flag is "1". The indicator is hidden on
     * both success and failure.
     */
    private void getPolicyDetails() {
        parent.showIndicator();

        RequestParams params = new RequestParams();
        params.put("patient", dataSingleton.getInstance().currentPatient.getId());

        ARHTTPClient.get("policy", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    Gson gson = new Gson();

                    // The JSON object is turned back into text so Gson can map it onto the
                    // response model.
                    GetPolicyResponse model = gson.fromJson(String.valueOf(response), GetPolicyResponse.class);
                    // No policy or an empty list leaves the form blank and `policyData` null, so
                    // saving later creates a new policy.
                    if (model.getData().getPolicy() != null && model.getData().getPolicy().size() > 0) {
                        policyData = model.getData().getPolicy().get(0);

                        setUiData(policyData);

                        if (model.getData().getPolicy() != null && model.getData().getPolicy().size() > 1) {
                            if (model.getData().getPolicy().get(1).getIsPrimary() != null && model.getData().getPolicy().get(1).getIsPrimary().equalsIgnoreCase("1")) {
                                policySecData = model.getData().getPolicy().get(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or null error is printed and swallowed; execution still reaches
                    // the indicator hide below.
                    e.printStackTrace();
                }

                parent.hideIndicator();
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }

        });

    }


    /**
     * Copies a loaded policy into the form. The provider code goes into `strProvider` and its
     * display name into the provider field; the typed provider name is shown only for the code
     * "other". Server dates are converted to MM/dd/yyyy, and any cards in the policy replace the
     * shared card list.
     */
    private void setUiData(PolicyData data) {
        strProvider = data.getProvider();
        etProvider.setText(data.getProviderName());

        if (strProvider.equalsIgnoreCase("other")) {
            lytOtherProvider.setVisibility(View.VISIBLE);
            etOtherProviderName.setText(data.getOtherProvider() != null ? data.getOtherProvider() : "");
        } else {
            lytOtherProvider.setVisibility(View.GONE);
        }


        ((EditText) _view.findViewById(R.id.policynumber)).setText(data.getNumber());
        ((EditText) _view.findViewById(R.id.holder)).setText(data.getHolderName());
        ((EditText) _view.findViewById(R.id.etLastName)).setText(data.getHolderLastName());
        ((EditText) _view.findViewById(R.id.groupPolicyNumber)).setText(data.getGroupPolicyNumber());
        ((EditText) _view.findViewById(R.id.etAddress)).setText(data.getPolicyHolderAddress());

        // Checking the other button fires the toggle listener, which sets providerType to 1 and
        // shows `lytOther`. The else branch unchecks it, and the listener ignores unchecked
        // events, so providerType keeps its current value.
        if(data.getProviderType()!=null && data.getProviderType().equalsIgnoreCase("1")){
            ((MaterialButton) _view.findViewById(R.id.btnOther)).setChecked(true);
        }else {
            ((MaterialButton) _view.findViewById(R.id.btnOther)).setChecked(false);
        }

        // Dates arrive as yyyy-MM-dd and are shown as MM/dd/yyyy, the format the pickers write and
        // `saveInsurance` parses.
        if (!TextUtils.isEmpty(data.getPolicyStartAt())) {
            ((EditText) _view.findViewById(R.id.etStartDate)).setText(getFormattedDate(data.getPolicyStartAt()));
        }

        if (!TextUtils.isEmpty(data.getDob())) {
            ((EditText) _view.findViewById(R.id.etDOB)).setText(getFormattedDate(data.getDob()));
        }

        // Server cards replace the local list completely, each marked attached with its server id
        // and name, so Continue accepts them without a new upload. An empty or missing card list
        // keeps the local cards.
        if (data.getInsuranceCards() != null && data.getInsuranceCards().size() > 0) {
            dataSingleton.getInstance().insuranceCards.clear();
            for (int i = 0; i < data.getInsuranceCards().size(); i++) {
                dataSingleton.getInstance().insuranceCards.add(new Attachment());
                dataSingleton.getInstance().insuranceCards.get(i).setUploading(false);
                dataSingleton.getInstance().insuranceCards.get(i).setHasAttachment(true);
                dataSingleton.getInstance().insuranceCards.get(i).imagePath = "";
                dataSingleton.getInstance().insuranceCards.get(i).setFilePath(data.getInsuranceCards().get(i).getId());
                dataSingleton.getInstance().insuranceCards.get(i).setFileName(data.getInsuranceCards().get(i).getName());
            }
        }

        // Redraws so the rows show the cards just loaded.
        setViews();
    }

    /**
     * Converts a yyyy-MM-dd string to MM/dd/yyyy. `DateFormat.parse(String)` reads from the start
     * of the text and may ignore trailing characters, so a value with a time part still converts;
     * any failure, a null argument included, returns an empty string.
     */
    private String getFormattedDate(String mDate) {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            SimpleDateFormat sourcesdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            Date d = sourcesdf.parse(mDate);
            return sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Requests payers from "policy/payers", adding the search text when it is not empty. The reply
     * is used only when its "result" is "success" and it holds at least one payer; then the payer
     * list and the name list are replaced together and a new adapter is built. On an empty result
     * or a failure the previous lists stay.
     */
    private void getPolicyProviderDetails(String search) {

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(search)) {
            // The search text is sent as a request parameter, which the HTTP client encodes. An
            // empty search fetches the full payer list.
            params.put("search", search);
        }
        ARHTTPClient.get("policy/payers", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String result = "";
                try {
                    // A missing "result" key leaves the empty string, which fails the success
                    // check below.
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();

                        PayerCodeDTO model = gson.fromJson(String.valueOf(response), PayerCodeDTO.class);
                        if (model.getData().getPayers() != null && model.getData().getPayers().size() > 0) {
                            payerCodeList = model.getData().getPayers();
                            pNameList = getPayCodeList(payerCodeList);
                            // Once an adapter exists, a new one is built from the new names and
                            // attached to the dialog's list view if the dialog has been opened;
                            // otherwise the adapter is only created, ready for the dialog's first
                            // open.
                            if (pNameAdapter != null) {
                                pNameAdapter = new ArrayAdapter<>(parent, android.R.layout.simple_list_item_1, pNameList);
                                if (pNameListView != null) {
                                    pNameListView.setAdapter(pNameAdapter);
                                }
                            } else {
                                pNameAdapter = new ArrayAdapter<>(parent, android.R.layout.simple_list_item_1, pNameList);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failed request changes nothing; the previous payer lists and adapter stay in use.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

    }

    /**
     * Builds the display names in the same order as the payers, which keeps list positions aligned
     * with `payerCodeList`.
     */
    public static ArrayList<String> getPayCodeList(List<PayerCode> payerCodeList) {
        ArrayList<String> payCodeList = new ArrayList<>();
        for (PayerCode payerCode : payerCodeList) {
            payCodeList.add(payerCode.getName());
        }
        return payCodeList;
    }

    /**
     * Returns the name of the first payer whose code matches `id` ignoring case, or an empty
     * string when none matches. Any exception, such as a null list, is swallowed and returns the
     * value found so far.
     */
    public static String getPayCodeNameById(List<PayerCode> payerCodeList, String id) {
        String response = "";
        try {
            for (PayerCode payerCode : payerCodeList) {
                if (payerCode.getPayerCode().equalsIgnoreCase(id)) {
                    response = payerCode.getName();
                    break;
                }
            }
        } catch (Exception e) {
        }

        return response;
    }

    /**
     * Asks whether the patient has a secondary policy. No goes to payment; Yes opens the secondary
     * policy screen, given the loaded secondary policy when one exists or a blank form otherwise.
     */
    private void dialogAddSecondaryPolicy() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable while being set up; after `show` it is made cancelable, so the back key
        // can close it without either choice, leaving the user on this screen.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);

        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("Do you have a secondary insurance policy?".toUpperCase());
        Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setText("NO");
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                navigateToPayment();
            }
        });

        Button btnYes = dialog.findViewById(R.id.btn_yes);
        btnYes.setText("YES");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (policySecData != null) {
                    parent.replaceFragmentAddBackstack(new HealthInsuranceSecondFragment(policySecData,isInsurance));
                } else {
                    parent.replaceFragmentAddBackstack(new HealthInsuranceSecondFragment(isInsurance));
                }
            }
        });

        // Copies the window's current attributes and widens them to full width; they are applied
        // after `show`.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Reads the values stored by the Continue handler back from the singleton and converts each
     * date from MM/dd/yyyy to yyyy-MM-dd; a date that fails to parse becomes empty and is then
     * left out. It builds the JSON body and, depending on whether the loaded policy has an id,
     * sends a PUT to update it or a POST to create one. The indicator shown here is hidden by
     * those requests' handlers.
     */
    private void saveInsurance(String lastName, String startDate, String etOtherProviderName) {
        parent.showIndicator();

        JSONObject params = new JSONObject();

        String insuranceProvider = dataSingleton.getInstance().insuranceProvider;
        String insuranceNumber = dataSingleton.getInstance().insuranceNumber;
        String insuranceHolder = dataSingleton.getInstance().insuranceHolder;
        String insuranceGroupNumber = dataSingleton.getInstance().insuranceGroupNumber;
        String insuranceProviderType = dataSingleton.getInstance().insuranceProviderType;
        String insuranceDOB = dataSingleton.getInstance().insuranceDOB;
        String insuranceAddress = dataSingleton.getInstance().insuranceAddress;
        // The Continue listener sets insuranceExpiryDate from the expiry date field.
        String insuranceExpiryDate = dataSingleton.getInstance().insuranceExpiryDate;

        // The formatter is rebuilt after parsing, so one variable parses the picker format and
        // then formats the server format.
        if(!TextUtils.isEmpty(dataSingleton.getInstance().insuranceDOB)){
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                Date d = sdf.parse(dataSingleton.getInstance().insuranceDOB);
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                insuranceDOB =  sdf.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
                insuranceDOB = "";
            }
        }

        if(!TextUtils.isEmpty(dataSingleton.getInstance().insuranceExpiryDate)){
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                Date d = sdf.parse(dataSingleton.getInstance().insuranceExpiryDate);
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                insuranceExpiryDate =  sdf.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
                insuranceExpiryDate = "";
            }
        }

        if(!TextUtils.isEmpty(startDate)){
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                Date d = sdf.parse(startDate);
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                startDate =  sdf.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
                startDate = "";
            }
        }

        // Only cards with a finished or loaded attachment contribute, each by its server file id;
        // rows still blank are skipped.
        JSONArray files = new JSONArray();
        for (Attachment a : dataSingleton.getInstance().insuranceCards) {
            if (a.isHasAttachment()) {
                files.put(a.getFilePath());
            }
        }

        try {

            params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("provider",insuranceProvider);
            params.put("number",insuranceNumber);
            params.put("holder_name",insuranceHolder);
            params.put("insurance_card",files);
            params.put("group_policy_number",insuranceGroupNumber);
            // The provider type was stored as "0" or "1" text and is sent as a number.
            params.put("provider_type", Integer.parseInt(insuranceProviderType));
            // DOB, end date and start date are included only when non-empty after conversion,
            // while the address is always sent, empty when providerType is 0.
            if(!TextUtils.isEmpty(insuranceDOB)) {
                params.put("dob", insuranceDOB);
            }
            params.put("policy_holder_address", insuranceAddress);
            if(!TextUtils.isEmpty(insuranceExpiryDate)) {
                params.put("policy_end_at", insuranceExpiryDate);
            }
            if (!TextUtils.isEmpty(startDate)) {
                params.put("policy_start_at", startDate);
            }
            params.put("holder_last_name", lastName);
            // This screen always sends is_primary as 0.
            params.put("is_primary", 0);
            params.put("other_provider", etOtherProviderName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //Set the current step of the Onboarding process
        ARHTTPClient.updateCurrentOnboardingStep(6);

        // A policy loaded with an id is updated in place; otherwise a new one is created, so
        // returning to this screen after a save reloads that policy and updates it instead of
        // creating another.
        if(policyData != null && policyData.getId()!= null){
            updateInsuranceData(params);
        }else {
            saveInsurance(params);
        }

    }

    /**
     * Posts a new policy to "policy". A "success" result opens the secondary policy question; any
     * other result shows the server's message at data.policy.message, or a generic retry message
     * when that path is missing. Network failures also show the retry message.
     */
    private void saveInsurance(JSONObject params){
        ARHTTPClient.post("policy", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                if (result.equalsIgnoreCase("success")) {
                    dialogAddSecondaryPolicy();
                } else {
                    try {
                        parent.simpleDialog(response.getJSONObject("data").getJSONObject("policy").getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();

                        parent.simpleDialog("Please try again later");
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {

                parent.hideIndicator();
                parent.simpleDialog("Please try again later");

            }

        });
    }

    /**
     * Sends the same body as a PUT to "policy/" plus the loaded policy id, with the same result
     * handling as the create call.
     */
    private void updateInsuranceData(JSONObject params){
        ARHTTPClient.put("policy/"+policyData.getId(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                if (result.equalsIgnoreCase("success")) {
                    dialogAddSecondaryPolicy();
                } else {
                    try {
                        parent.simpleDialog(response.getJSONObject("data").getJSONObject("policy").getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();

                        parent.simpleDialog("Please try again later");
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {

                parent.hideIndicator();
                parent.simpleDialog("Please try again later");

            }

        });
    }

    /**
     * Pops the back stack to the root, asks the activity to load its constants, shows
     * `AppFragment` without adding it to the back stack, then calls the activity's
     * `oneSignalSync`.
     */
    private void navigateToDashboard() {
        //Set the current step of the Onboarding process
        ARHTTPClient.updateCurrentOnboardingStep(7);

        parent.popToRoot();
        parent.getConstants();
        parent.replaceFragmentNoBackstack(new AppFragment());
        parent.oneSignalSync();
    }

    /**
     * Pops back to the root so the onboarding screens are cleared, then opens payment with a back
     * stack entry so Back returns to the root.
     */
    private void navigateToPayment() {
        //Set the current step of the Onboarding process
        ARHTTPClient.updateCurrentOnboardingStep(7);

        parent.popToRoot();

        ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(false));
    }


    /**
     * Shows the payer names as a plain alert list; the picked position indexes `payerCodeList`
     * because the two lists share their order.
     */
    private void openProviderPayerList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose a Provider");

        builder.setItems(pNameList.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The shown name and the stored payer code both come from the same payer entry.
                etProvider.setText(payerCodeList.get(i).getName());
                strProvider = payerCodeList.get(i).getPayerCode();

            }
        });
        builder.setNegativeButton(
                "Cancel",
                null);

        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Shared with `getPolicyProviderDetails`, so search results can replace the adapter on the
     * list the dialog is showing.
     */
    ArrayAdapter<String> pNameAdapter;
    ListView pNameListView;

    /**
     * Opens the searchable provider list. Search reloads the payers with the typed text; Cancel
     * closes and reloads the full list so the next open starts unfiltered. Picking a row sets the
     * provider name and code, shows the typed provider name field only for "other", and clears the
     * start date and group number.
     */
    private void dialogProviderPayerList() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_list);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        EditText etSearch = dialog.findViewById(R.id.etSearch);
        Button btnSearch = dialog.findViewById(R.id.btnSearch);
        // Stored in the field so a search reply can attach its new adapter to this list while the
        // dialog is open.
        pNameListView = dialog.findViewById(R.id.listView);

        tvTitle.setText("Choose a Provider");
        // Uses the adapter built by the last payer reply; before any reply it is null and the list
        // shows nothing.
        pNameListView.setAdapter(pNameAdapter);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPolicyProviderDetails(etSearch.getText().toString());
            }
        });
        Button btnCancel = dialog.findViewById(R.id.btnNo);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                getPolicyProviderDetails("");
            }
        });

        pNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position `i` indexes `payerCodeList`, which matches the shown list as long as
                // the adapter came from the latest reply.
                etProvider.setText(payerCodeList.get(i).getName());
                strProvider = payerCodeList.get(i).getPayerCode();

                if (strProvider.equalsIgnoreCase("other")) {
                    lytOtherProvider.setVisibility(View.VISIBLE);
                } else {
                    lytOtherProvider.setVisibility(View.GONE);
                }

                // Changing the provider clears the start date and group number, so Continue asks
                // for the start date again.
                dialog.dismiss();

                ((EditText) _view.findViewById(R.id.etStartDate)).setText("");
                ((EditText) _view.findViewById(R.id.groupPolicyNumber)).setText("");
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // Made non-cancelable after showing, so only a row pick or Cancel closes the dialog.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);
    }


}
