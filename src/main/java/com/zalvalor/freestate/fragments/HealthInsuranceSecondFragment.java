/*
 * Runs the secondary-insurance step of onboarding. It collects provider, policy, holder and date
 * fields plus one or more insurance-card photos, then creates or updates a policy on the server.
 * Card rows live in the shared dataSingleton list insuranceSecondCards: the constructors seed it,
 * setViews renders it, uploadImage fills it with server file ids and saveInsurance reads it back.
 * The provider picker works from payerCodeList and pNameList, which getPolicyProviderDetails
 * refreshes on view creation, on resume and on each search; a pick stores the payer code in
 * strProvider. When a PolicyData is passed in, setUiData pre-fills the form and saving becomes a
 * PUT to that policy; otherwise it is a POST, and success leads to payment or the dashboard
 * depending on isInsurance.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
 * Implements the date-set callback so the fragment itself receives the date-of-birth picker
 * result; the start and expiry pickers use their own listeners.
 */
public class HealthInsuranceSecondFragment extends Fragment implements com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener {

    /**
     * Caption shown only on the first card row by setViews.
     */
    String cardsTitle = "Upload a photo of your Insurance Card";
    /**
     * Holds one inflated row per entry of insuranceSecondCards; setViews empties and refills it,
     * so it must be assigned in onCreateView before setViews first runs.
     */
    LinearLayout container_cards;

    View _view;
    /**
     * Host activity, cast in onCreateView; every network callback uses it for the progress
     * indicator and dialogs.
     */
    MainActivity parent;
    /**
     * Index in insuranceSecondCards of the row whose upload button was tapped last; uploadImage
     * reads it, and it stays -1 until some row's button is pressed.
     */
    int editingIndex = -1;
    
    Attachment.Type editingType;
    /**
     * Shared by all three date pickers: each pick writes into it and each picker opens on its
     * current value, so after an expiry date is picked, the start-date picker opens on that same
     * day.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * List view of the currently or most recently shown provider dialog, kept so a payer fetch
     * that finishes later can attach the new adapter to it.
     */
    ListView pNameListView;


    /**
     * False until the date-of-birth picker opens once; the first opening defaults to eighteen
     * years back and sets no upper limit.
     */
    boolean initialDOBLoaded = false;
    ArrayAdapter<String> pNameAdapter;
    /**
     * 0 for the self button and 1 for the other button of the tgType group; sent as provider_type
     * and, when 1, makes the address required.
     */
    int providerType = 0;

    /**
     * Payers from the last fetch that returned a non-empty list; positions match pNameList, which
     * the pickers rely on when they index this list by the tapped position.
     */
    private List<PayerCode> payerCodeList;
    private PolicyData policyData;
    /**
     * Chooses where a successful save goes: payment when true, dashboard when false.
     */
    private boolean isInsurance = false;
    private EditText etProvider, etOtherProviderName;
    /**
     * Payer code of the chosen provider, not its display name; empty until a pick or setUiData,
     * and an empty value blocks saving.
     */
    private String strProvider = "";
    private List<String> pNameList;
    /**
     * Row for a free-text provider name, shown only when strProvider equals other, ignoring case.
     */
    private View lytOtherProvider;

    /**
     * Used for editing: with a non-null policyData the view is pre-filled and saving updates that
     * policy by id. Like the other constructors, it puts one blank card attachment into the shared
     * list when that list is empty, so the form starts with one upload row.
     */
    public HealthInsuranceSecondFragment(PolicyData policyData, boolean isInsurance) {
        this.isInsurance = isInsurance;
        this.policyData = policyData;
        if (dataSingleton.getInstance().insuranceSecondCards.isEmpty()) {
            Attachment blankAttachment = new Attachment();
            blankAttachment.setFileTitle("");
            blankAttachment.setFileSubtitle("");
            blankAttachment.setType(Attachment.Type.HEALTHINSURANCECARDS);
            dataSingleton.getInstance().insuranceSecondCards.add(blankAttachment);
        }
    }

    /**
     * Leaves isInsurance false, so a successful save goes to the dashboard, and leaves policyData
     * null, so saving posts a new policy.
     */
    public HealthInsuranceSecondFragment() {
        if (dataSingleton.getInstance().insuranceSecondCards.isEmpty()) {
            Attachment blankAttachment = new Attachment();
            blankAttachment.setFileTitle("");
            blankAttachment.setFileSubtitle("");
            blankAttachment.setType(Attachment.Type.HEALTHINSURANCECARDS);
            dataSingleton.getInstance().insuranceSecondCards.add(blankAttachment);
        }

    }


    /**
     * Sets only the destination after saving; policyData stays null, so saving posts a new policy.
     */
    public HealthInsuranceSecondFragment(boolean isInsurance) {
        this.isInsurance = isInsurance;

        if (dataSingleton.getInstance().insuranceSecondCards.isEmpty()) {
            Attachment blankAttachment = new Attachment();
            blankAttachment.setFileTitle("");
            blankAttachment.setFileSubtitle("");
            blankAttachment.setType(Attachment.Type.HEALTHINSURANCECARDS);
            dataSingleton.getInstance().insuranceSecondCards.add(blankAttachment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_health_insurance_second, container, false);
        // Requires the host to be MainActivity; the cast fails otherwise.
        parent = (MainActivity) super.getActivity();

        etProvider = _view.findViewById(R.id.provider);
        etOtherProviderName = _view.findViewById(R.id.etOtherProviderName);
        lytOtherProvider = _view.findViewById(R.id.lytOtherProvider);

        TextView headText = _view.findViewById(R.id.head_text);
        headText.setText(getString(R.string.secondary_insurance));
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the fragment back stack without saving anything.
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        // Reports onboarding step 7 as soon as the view is built; saveInsurance later reports 6
        // before its request, and the navigation methods report 7 again.
        ARHTTPClient.updateCurrentOnboardingStep(7);
        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInsurance();
            }
        });

        _view.findViewById(R.id.etDOB).setOnClickListener(view -> {
            Calendar mcurrentDate = Calendar.getInstance();

            // First opening: the default is eighteen years before myCalendar's year, with the same
            // month and day. For example, if myCalendar holds year Y, the picker opens at Y-18. No
            // maxDate is set on this first dialog.
            if (!initialDOBLoaded) {
                int mYear = myCalendar.get(Calendar.YEAR) - 18;
                int mMonth = myCalendar.get(Calendar.MONTH);
                int mDay = myCalendar.get(Calendar.DAY_OF_MONTH);

                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(this)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .defaultDate(mYear, mMonth, mDay)
                        .build()
                        .show();

                // Set when the dialog is shown, not when a date is chosen, so cancelling the first
                // dialog still switches later openings to the else branch.
                initialDOBLoaded = true;
            } else {
                // Later openings cap the choice at today and open on whatever myCalendar holds,
                // which may be a date set by another picker.
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(this)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .maxDate(mYear, mMonth, mDay)
                        .defaultDate(myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();
            }
        });


        MaterialButtonToggleGroup bt = _view.findViewById(R.id.tgType);
        bt.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The listener also fires for the button being unchecked; only the newly checked
                // event is handled, and the group's checked id decides the type.
                if (isChecked) {
                    switch (group.getCheckedButtonId()) {
                        case R.id.btnSelf:
                            providerType = 0;
                            _view.findViewById(R.id.lytOther).setVisibility(View.GONE);
                            break;
                        case R.id.btnOther:
                            _view.findViewById(R.id.lytOther).setVisibility(View.VISIBLE);
                            providerType = 1;
                            break;
                    }
                }
            }
        });
        // Writes the picked expiry date into myCalendar and shows it as MM/dd/yyyy, the form that
        // saveInsurance parses back.
        DatePickerDialog.OnDateSetListener etExpiryDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.tsongkha.spinnerdatepicker.DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "MM/dd/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                ((EditText) _view.findViewById(R.id.etExpiryDate)).setText(sdf.format(myCalendar.getTime()));
            }
        };
        // The expiry picker does not allow dates before today.
        _view.findViewById(R.id.etExpiryDate).setOnClickListener(view -> { //DatePicker on EditText

            Calendar mcurrentDate = Calendar.getInstance();

                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(etExpiryDateListener)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .minDate(mYear, mMonth, mDay)
                        .defaultDate(myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();
        });

        // Works like the expiry listener but fills the start-date field, which saveInsurance
        // requires.
        DatePickerDialog.OnDateSetListener etStartDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.tsongkha.spinnerdatepicker.DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "MM/dd/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                ((EditText) _view.findViewById(R.id.etStartDate)).setText(sdf.format(myCalendar.getTime()));
            }
        };
        // The start-date picker sets neither a minimum nor a maximum date.
        _view.findViewById(R.id.etStartDate).setOnClickListener(view -> { //DatePicker on EditText

            Calendar mcurrentDate = Calendar.getInstance();

                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(etStartDateListener)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .defaultDate(myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();
        });


        // Tapping the provider field opens the searchable payer dialog, whose pick sets
        // strProvider.
        etProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogProviderPayerList();
            }
        });

        // Must be assigned before setViews, which adds rows to it.
        container_cards = (LinearLayout) _view.findViewById(R.id.cards);
        setViews();

        // Loads the unfiltered payer list; onResume requests it again, so the first display sends
        // two requests.
        getPolicyProviderDetails("");
        // setUiData runs after setViews, so the policy's cards, when it has any, replace the
        // seeded blank row, and setViews redraws the list.
        if (policyData != null) {
            setUiData(policyData);
        }

        return _view;
    }

    /**
     * Rebuilds all card rows from insuranceSecondCards, then copies holder name, last name and
     * date of birth from the singleton into their fields. It is called after every list change.
     * Because setUiData calls it last, any non-null singleton value overrides what setUiData wrote
     * into those three fields.
     */
    void setViews() {
        if (container_cards != null) {
            if (container_cards.getChildCount() > 0)
                container_cards.removeAllViews();
        }

        // Each row's handlers capture its Attachment and look up its position again on click, so
        // positions stay correct after other rows change.
        for (Attachment att : dataSingleton.getInstance().insuranceSecondCards) {
            int i = dataSingleton.getInstance().insuranceSecondCards.indexOf(att);
            View lst = getLayoutInflater().inflate(R.layout.list_attachment2, null);

            if (i == 0) {
                TextView titl = ((TextView) lst.findViewById(R.id.title));
                titl.setText(cardsTitle);
            } else {
                TextView titl = ((TextView) lst.findViewById(R.id.title));
                titl.setText("");
            }

            ((TextView) lst.findViewById(R.id.file)).setText(att.getFileName());

            // While an upload is in flight, the file name is replaced with a status text.
            if (att.isUploading()) {
                ((TextView) lst.findViewById(R.id.file)).setText("Uploading...");
            }

            lst.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Records which row the next uploadImage call writes to; the picker dialog is
                    // shown on the activity.
                    editingIndex = dataSingleton.getInstance().insuranceSecondCards.indexOf(att);
                    editingType = att.getType();

                    PickImageDialog.build(new com.vansuita.pickimage.bundle.PickSetup().setMaxSize(1000)).setOnPickCancel(new IPickCancel() {
                        @Override
                        public void onCancelClick() {
                        }
                    }).show(parent);
                }
            });

            // Turns the 0-based position into a count: with three rows, the row at index 2 becomes
            // 3, equal to the size, so only that row gets the plus icon.
            i++;

            // the last row gets the "add" button, all others get "remove"
            if (i == dataSingleton.getInstance().insuranceSecondCards.size())
                ((ImageView) lst.findViewById(R.id.action)).setImageResource(R.drawable.plusicon);
            else
                ((ImageView) lst.findViewById(R.id.action)).setImageResource(R.drawable.minusicon);

            lst.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = dataSingleton.getInstance().insuranceSecondCards.indexOf(att);

                    // Tapping the last row's icon appends a blank attachment of type NOTES;
                    // tapping any other row's icon removes that row. Since only non-last rows can
                    // be removed, these handlers never empty the list.
                    if (i + 1 == dataSingleton.getInstance().insuranceSecondCards.size()) {
                        Attachment blankAttachment = new Attachment();
                        blankAttachment.setFileTitle("");
                        blankAttachment.setFileSubtitle("");
                        blankAttachment.setType(Attachment.Type.NOTES);
                        dataSingleton.getInstance().insuranceSecondCards.add(blankAttachment);

                        setViews();
                    } else {
                        dataSingleton.getInstance().insuranceSecondCards.remove(i);

                        setViews();
                    }
                }
            });
            container_cards.addView(lst);
        }


        // Each field is null-checked separately, so a missing value leaves that field as it was.
        if (dataSingleton.getInstance().insuranceHolder != null) {
            EditText edt = ((EditText)_view.findViewById(R.id.holder));
            edt.setText(dataSingleton.getInstance().insuranceHolder);
        }
        if (dataSingleton.getInstance().insuranceHolderLastName != null) {
            EditText edt = ((EditText)_view.findViewById(R.id.etLastName));
            edt.setText(dataSingleton.getInstance().insuranceHolderLastName);
        }
        if (dataSingleton.getInstance().insuranceDOB != null) {
            EditText edt = ((EditText)_view.findViewById(R.id.etDOB));
            edt.setText(dataSingleton.getInstance().insuranceDOB);
        }
    }


    /**
     * Writes the bitmap as a JPEG at quality 60 into app file storage, marks the editingIndex row
     * as uploading, and posts it to the file endpoint with is_temp false. editingIndex must point
     * at a valid row when this is called, or the get throws. The file name uses only hours,
     * minutes and seconds, so two uploads in the same second write the same file.
     */
    public void uploadImage(final Bitmap bmp) {
        // The indicator is hidden in both callbacks.
        parent.showIndicator();

        RequestParams params = new RequestParams();

        File f = new File(parent.getFilesDir(), "attachment_" + new SimpleDateFormat("HHmmss").format(new Date()) + ".jpg");
        // Errors while writing are caught and ignored, and the request is still built afterwards.
        try {
            OutputStream fOut = null;
            fOut = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
        }

        try {
            params.put("file", f, "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Marks and redraws before the request so the row shows the uploading text at once.
        dataSingleton.getInstance().insuranceSecondCards.get(editingIndex).setUploading(true);
        setViews();

        // Both callbacks use the row captured when the request is sent, so the result lands on
        // that row even if rows are added, removed or edited meanwhile.
        final Attachment uploadAtt = dataSingleton.getInstance().insuranceSecondCards.get(editingIndex);
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject data) {
                parent.hideIndicator();
                uploadAtt.setUploading(false);
                uploadAtt.setHasAttachment(true);
                // Keeps the local JPEG path next to the server id.
                uploadAtt.imagePath = f.getPath();

                try {
                    // The server file id at data.file.id becomes the row's filePath, which
                    // saveInsurance sends in insurance_card.
                    uploadAtt.setFilePath(data.getJSONObject("data").getJSONObject("file").getString("id"));
                    // The name follows the row's current position: the row at index 2 gets
                    // insurance_2.jpeg, and a row removed in the meantime gets insurance_-1.jpeg.
                    uploadAtt.setFileName("insurance_" + dataSingleton.getInstance().insuranceSecondCards.indexOf(uploadAtt) + ".jpeg");

                } catch (JSONException e) {
                    e.printStackTrace();
                    // If the response lacks that id, the row keeps hasAttachment true but gets an
                    // empty path and name.
                    uploadAtt.setFilePath("");
                    uploadAtt.setFileName("");
                }

                setViews();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure clears the uploading flag but leaves hasAttachment and any earlier path
                // as they were.
                parent.hideIndicator();
                uploadAtt.setUploading(false);
                setViews();
            }
        });
    }

    /**
     * Callback for the date-of-birth picker, which is given this fragment; it stores the date in
     * the shared myCalendar and shows it as MM/dd/yyyy.
     */
    @Override
    public void onDateSet(com.tsongkha.spinnerdatepicker.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        ((EditText) _view.findViewById(R.id.etDOB)).setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Fetches the current patient's policies and fills the form from the first one. With an empty
     * or absent list, policyData keeps its earlier value and is still passed to setUiData. Any
     * exception there is printed, and the indicator is still hidden.
     */
    private void getPolicyDetails() {

        parent.showIndicator();


        RequestParams params = new RequestParams();


        params.put("patient", dataSingleton.getInstance().currentPatient.getId());

        ARHTTPClient.get("policy", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                Log.e("getPolicyHistory", "=========getPolicyHistory Response:============ " + jsonObject);

                try {
                    Gson gson = new Gson();
                    GetPolicyResponse getPolicyResponse = gson.fromJson(String.valueOf(jsonObject), GetPolicyResponse.class);
                    if (getPolicyResponse.getData().getPolicy() != null && getPolicyResponse.getData().getPolicy().size() > 0) {
                        policyData = getPolicyResponse.getData().getPolicy().get(0);
                    }
                    setUiData(policyData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }

        });

    }

    /**
     * Copies a policy into the form fields. When the policy lists insurance cards, it replaces the
     * shared card list with one attachment per card, carrying the server id as filePath and the
     * name as fileName, with no local image path. A policy without cards leaves the current card
     * list untouched.
     */
    private void setUiData(PolicyData policyData) {

        // Keeps the payer code so that saving without a new pick sends the same provider; the
        // provider field shows the provider name.
        strProvider = policyData.getProvider();

        ((EditText) _view.findViewById(R.id.provider)).setText(policyData.getProviderName());
        if (strProvider.equalsIgnoreCase("other")) {
            lytOtherProvider.setVisibility(View.VISIBLE);
            etOtherProviderName.setText(policyData.getOtherProvider() != null ? policyData.getOtherProvider() : "");
        } else {
            lytOtherProvider.setVisibility(View.GONE);
        }
        ((EditText) _view.findViewById(R.id.policynumber)).setText(policyData.getNumber());
        ((EditText) _view.findViewById(R.id.holder)).setText(policyData.getHolderName());
        ((EditText) _view.findViewById(R.id.etLastName)).setText(policyData.getHolderLastName());
        ((EditText) _view.findViewById(R.id.groupPolicyNumber)).setText(policyData.getGroupPolicyNumber());
        ((EditText) _view.findViewById(R.id.etAddress)).setText(policyData.getPolicyHolderAddress());


        // Checking btnOther fires the group listener with isChecked true, which sets providerType
        // to 1. Unchecking it fires only with false, which the listener ignores, so providerType
        // keeps its previous value.
        if (policyData.getProviderType() != null && policyData.getProviderType().equalsIgnoreCase("1")) {
            ((MaterialButton) _view.findViewById(R.id.btnOther)).setChecked(true);
        } else {
            ((MaterialButton) _view.findViewById(R.id.btnOther)).setChecked(false);
        }

        // Server dates arrive as yyyy-MM-dd and are shown as MM/dd/yyyy; an empty date leaves its
        // field as it was.
        if (!TextUtils.isEmpty(policyData.getPolicyStartAt())) {
            ((EditText) _view.findViewById(R.id.etStartDate)).setText(getFormattedDate(policyData.getPolicyStartAt()));
        }
        if (!TextUtils.isEmpty(policyData.getDob())) {
            ((EditText) _view.findViewById(R.id.etDOB)).setText(getFormattedDate(policyData.getDob()));
        }

        boolean hasImages = (policyData.getInsuranceCards() != null) && (policyData.getInsuranceCards().size() > 0);
        if (hasImages) {
            dataSingleton.getInstance().insuranceSecondCards.clear();
            for (int i = 0; i < policyData.getInsuranceCards().size(); i++) {
                Attachment attachment = new Attachment();
                dataSingleton.getInstance().insuranceSecondCards.add(attachment);
                dataSingleton.getInstance().insuranceSecondCards.get(i).setUploading(false);
                dataSingleton.getInstance().insuranceSecondCards.get(i).setHasAttachment(true);
                dataSingleton.getInstance().insuranceSecondCards.get(i).imagePath = "";
                dataSingleton.getInstance().insuranceSecondCards.get(i).setFilePath(policyData.getInsuranceCards().get(i).getId());
                dataSingleton.getInstance().insuranceSecondCards.get(i).setFileName(policyData.getInsuranceCards().get(i).getName());
            }
        }

        // Redraws the card rows and re-applies the singleton holder fields.
        setViews();
    }

    /**
     * Converts yyyy-MM-dd to MM/dd/yyyy and returns an empty string when parsing fails.
     * SimpleDateFormat.parse reads only as much text as it needs, so a value with a time after the
     * date converts on its date part. Both formats use Locale.US so parsing and digits do not
     * follow the device locale.
     */
    private String getFormattedDate(String mDate) {
        String finalDate = "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Date date = inputFormat.parse(mDate);
            finalDate = outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * The search text is sent as a request parameter, which the HTTP client encodes. Responses without "success" or without payers
     * leave the previous list in place.
     */
    private void getPolicyProviderDetails(String strSearh) {

        RequestParams params = new RequestParams();

        params.put("search", strSearh);
        ARHTTPClient.get("policy/payers", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                Log.e("==API_POLICY_PAYERS==", "=========getPolicyProviderDetails Response:============ " + jsonObject);
                String result = "";
                try {
                    // A missing result key leaves result empty, which fails the success check
                    // below.
                    result = jsonObject.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        PayerCodeDTO payerCodeDTO = gson.fromJson(String.valueOf(jsonObject), PayerCodeDTO.class);
                        // A null or empty payer list keeps the old lists, so positions shown in an
                        // open dialog still match payerCodeList.
                        if (payerCodeDTO.getData().getPayers() != null && payerCodeDTO.getData().getPayers().size() > 0) {
                            payerCodeList = payerCodeDTO.getData().getPayers();
                            pNameList = getPayCodeList(payerCodeList);
                            // Once an adapter exists, a fresh one is made and attached to the last
                            // dialog's list view. The first adapter is only stored, and
                            // dialogProviderPayerList attaches it when the dialog opens.
                            if (pNameAdapter != null) {
                                pNameAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, pNameList);
                                if (pNameListView != null)
                                    pNameListView.setAdapter(pNameAdapter);
                            } else {
                                pNameAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, pNameList);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

        });

    }

    /**
     * Maps payers to names in the same order, so position i in the result names
     * payerCodeList.get(i).
     */
    public static ArrayList<String> getPayCodeList(List<PayerCode> payerCodeList) {
        ArrayList<String> listdata = new ArrayList<String>();
        for (PayerCode item : payerCodeList) {
            listdata.add(item.getName());
        }
        return listdata;
    }

    /**
     * Reads the form, checks required fields, converts dates to yyyy-MM-dd and builds the JSON
     * body, then posts a new policy or puts to the existing one. Checks stop at the first failure
     * in this order: provider, policy number, holder name and at least one uploaded card share one
     * message; then come last name, the free-text provider name when the code is other, date of
     * birth, start date, and the address when providerType is 1.
     */
    private void saveInsurance() {
        String strPolicyNumber = ((EditText) _view.findViewById(R.id.policynumber)).getText().toString();
        String strHolderName = ((EditText) _view.findViewById(R.id.holder)).getText().toString();
        String strDOB = ((EditText) _view.findViewById(R.id.etDOB)).getText().toString();
        String strGroupPolicyNumber = ((EditText) _view.findViewById(R.id.groupPolicyNumber)).getText().toString();
        String strAddress = ((EditText) _view.findViewById(R.id.etAddress)).getText().toString();
        String strLastName = ((EditText) _view.findViewById(R.id.etLastName)).getText().toString();
        String strStartDate = ((EditText) _view.findViewById(R.id.etStartDate)).getText().toString();
        String strOtherProvider = etOtherProviderName.getText().toString();

        boolean hasCards = false;

        // A card counts once its upload succeeded or it came from the server policy; blank rows do
        // not count.
        for (Attachment item : dataSingleton.getInstance().insuranceSecondCards)
            if (item.isHasAttachment()) hasCards = true;


        if (TextUtils.isEmpty(strProvider)
                || (strPolicyNumber.isEmpty())
                || strHolderName.isEmpty()
                || !hasCards) {
            parent.simpleDialog("Please fill out the form");
            return;
        } else if (TextUtils.isEmpty(strLastName)) {
            parent.simpleDialog("Please enter last name");
            return;
        } else if (strProvider.equalsIgnoreCase("other") && TextUtils.isEmpty(strOtherProvider)) {
            parent.simpleDialog("Please enter provider name");
            return;
        } else if (TextUtils.isEmpty(strDOB)) {
            parent.simpleDialog("Select Date of Birth");
            return;
        } else if (TextUtils.isEmpty(strStartDate)) {
            parent.simpleDialog("Select Policy Start Date");
            return;
        } else if ((providerType == 1) & (TextUtils.isEmpty(strAddress))) {
            parent.simpleDialog("Please enter address");
            return;
        } else {
            // The singleton address is cleared for type 0; the request body still carries
            // strAddress under policy_holder_address for both types.
            if (providerType == 0) {
                dataSingleton.getInstance().insuranceAddress = "";
            } else {
                dataSingleton.getInstance().insuranceAddress = strAddress;
            }


        }

        JSONObject mParams = new JSONObject();

        // A date that fails to parse stays null or empty and is left out of the body, so only
        // parsed dates are sent.
        String strFormattedDob = null, strFormattedStartDate = null, strFormattedEndDate = "";

        if (!TextUtils.isEmpty(strDOB)) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                Date date = sdf.parse(strDOB);

                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                strFormattedDob = sdf.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(strStartDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                Date date = sdf.parse(strStartDate);

                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                strFormattedStartDate = sdf.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The expiry date is not validated above and may be empty.
        String strExpiryDate = ((EditText) _view.findViewById(R.id.etExpiryDate)).getText().toString();
        if (!TextUtils.isEmpty(strExpiryDate)) {
            try {
                strFormattedEndDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(strExpiryDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Only the server file ids of rows that hold an attachment are sent, in row order.
        JSONArray insJsonCards = new JSONArray();

        for (Attachment item : dataSingleton.getInstance().insuranceSecondCards) {
            if (item.isHasAttachment()) {
                insJsonCards.put(item.getFilePath());
            }
        }

        try {
            mParams.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            mParams.put("provider", strProvider);
            mParams.put("number", strPolicyNumber);
            mParams.put("holder_name", strHolderName);
            mParams.put("insurance_card", insJsonCards);
            mParams.put("group_policy_number", strGroupPolicyNumber);
            // providerType goes out as 0 or 1, and is_primary is sent as 1 for this form.
            mParams.put("provider_type", providerType);
            if (!TextUtils.isEmpty(strFormattedDob))
                mParams.put("dob", strFormattedDob);
            mParams.put("policy_holder_address", strAddress);
            // policy_end_at is sent only when an expiry date was picked.
            if (!TextUtils.isEmpty(strFormattedEndDate))
                mParams.put("policy_end_at", strFormattedEndDate);
            if (!TextUtils.isEmpty(strFormattedStartDate))
                mParams.put("policy_start_at", strFormattedStartDate);
            mParams.put("holder_last_name", strLastName);
            mParams.put("is_primary", 1);
            mParams.put("other_provider", strOtherProvider);

            Log.e("===params====","===params==="+mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Step 6 is reported before the request; both navigation paths report 7 again after a
        // successful save.
        ARHTTPClient.updateCurrentOnboardingStep(6);
        // A policy with an id is updated in place; otherwise a new one is created.
        if (policyData == null || policyData.getId() == null)
            saveInsurance(mParams);
        else
            updateInsuranceData(mParams);
    }

    /**
     * Creates a policy with a POST; the response counts as saved only when its result field equals
     * success, ignoring case. Any other result, or a failed request, shows a retry message and
     * keeps the user on the form.
     */
    private void saveInsurance(JSONObject params) {
        parent.showIndicator();
        ARHTTPClient.post("policy", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject rsp) {
                parent.hideIndicator();
                Log.e("=====rsp====","=====save policy===="+rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                if (result.equalsIgnoreCase("success")) {
                    if (isInsurance) {
                        navigateToPayment();
                    } else {
                        navigateToDashboard();
                    }
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }

        });
    }

    /**
     * Follows the same flow as the POST save but sends a PUT to the policy's own id path, so
     * policyData and its id must be set, which saveInsurance checks before calling.
     */
    private void updateInsuranceData(JSONObject params) {
        parent.showIndicator();
        ARHTTPClient.put("policy/" + policyData.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject rsp) {
                parent.hideIndicator();
                Log.e("=====rsp====","=====update policy===="+rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                if (result.equalsIgnoreCase("success")) {
                    if (isInsurance) {
                        navigateToPayment();
                    } else {
                        navigateToDashboard();
                    }
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }

        });
    }

    /**
     * Ends onboarding: returns to the root fragment, reloads constants, shows AppFragment with no
     * back-stack entry and calls oneSignalSync on the activity.
     */
    private void navigateToDashboard() {
        ARHTTPClient.updateCurrentOnboardingStep(7);
        parent.popToRoot();
        parent.getConstants();
        parent.replaceFragmentNoBackstack(new AppFragment());
        parent.oneSignalSync();
    }

    /**
     * Returns to the root and pushes PaymentFragment, built with false, onto the back stack, so
     * back leads to the root rather than to this form.
     */
    private void navigateToPayment() {
        ARHTTPClient.updateCurrentOnboardingStep(7);
        parent.popToRoot();
        ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(false));
    }


    /**
     * Looks up a payer name by code, ignoring case. Returns an empty string when no payer matches,
     * or when the list or an entry's code is null, since the exception is caught.
     */
    public static String getPayCodeNameById(List<PayerCode> payerCodeList, String strPayerId) {
        try {
            for (PayerCode item : payerCodeList) {
                if (item.getPayerCode().equalsIgnoreCase(strPayerId)) {
                    return item.getName();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Simple list alternative to the search dialog; a pick sets the field text and strProvider but
     * does not change the other-provider row. pNameList must already be loaded.
     */
    private void openProviderPayerList() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose a Provider");
        builder.setItems(pNameList.toArray(new String[]{}), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int pos) {
                etProvider.setText(payerCodeList.get(pos).getName());
                strProvider = payerCodeList.get(pos).getPayerCode();
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Shows the searchable provider dialog. Its list shows whatever adapter exists when it opens,
     * and each search replaces that adapter through getPolicyProviderDetails, which is why the
     * list view is kept in a field.
     */
    private void dialogProviderPayerList() {
        final Dialog dialog = new Dialog(parent);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable while it is being built; cancelling is allowed again after
        // show.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_list);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        EditText etSearch = dialog.findViewById(R.id.etSearch);
        Button btnSearch = dialog.findViewById(R.id.btnSearch);
        pNameListView = dialog.findViewById(R.id.listView);
        tvTitle.setText("Choose a Provider");
        pNameListView.setAdapter(pNameAdapter);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each search starts a new request; the results update this dialog's list when
                // they arrive.
                getPolicyProviderDetails(etSearch.getText().toString());
            }
        });
        Button noBtn = dialog.findViewById(R.id.btnNo);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button yesBtn = dialog.findViewById(R.id.btnYes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons only close the dialog; a choice takes effect only through a tap on
                // a list item.
                dialog.dismiss();
            }
        });
        pNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes payerCodeList, which stays aligned with the adapter's names as long
                // as both come from the same fetch.
                etProvider.setText(payerCodeList.get(pos).getName());
                strProvider = payerCodeList.get(pos).getPayerCode();
                if (strProvider.equalsIgnoreCase("other")) {
                    lytOtherProvider.setVisibility(View.VISIBLE);
                } else {
                    lytOtherProvider.setVisibility(View.GONE);
                }
                // Changing the provider also clears the start date and group policy number fields,
                // so they must be entered again.
                dialog.dismiss();
                ((EditText) _view.findViewById(R.id.etStartDate)).setText("");
                ((EditText) _view.findViewById(R.id.groupPolicyNumber)).setText("");
            }
        });
        // Copies the window's attributes to widen the dialog to full width; they are applied after
        // show.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());


        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches with an empty search, so returning to this screen resets the payer list to
        // unfiltered results.
        getPolicyProviderDetails("");
    }
}
