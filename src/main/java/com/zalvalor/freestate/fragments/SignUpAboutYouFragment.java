/*
 * Collects the second sign-up step's personal and address details, checks them, and registers a
 * patient account on the server. Text watchers format the phone number as digits are typed. Once
 * the zip has five or more characters, a server lookup fills city and state. Picker dialogs fill
 * state, country, gender and birth date, and picking a date runs the 18-year age check and a
 * duplicate-account request using the names held in dataSingleton. Continue checks the form and
 * posts the registration with the email and password from dataSingleton; on success it logs in
 * with the same credentials, stores the token and patient JSON in TinyDB, and opens the next
 * onboarding fragment.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpAboutYouFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Root of the inflated layout; every later findViewById in this class goes through it, so it
     * must be set before any listener or helper runs.
     */
    View _view;
    EditText zip, city, state, country, dobField, phoneField, gender;
    /**
     * selectedState holds the state code that is actually sent to the server, not the displayed
     * name. It is set by the state picker (from state_codes) or by the zip lookup ("state" field),
     * and it is cleared on every zip edit. selectedCountry mirrors the picked country name.
     */
    String selectedState = "", selectedCountry = "";
    /**
     * Toggled only by clickGuardianCheck; it decides whether is_guardian is sent as 1 or 0 and
     * whether the patient name fields are required and sent.
     */
    boolean isGuardian = false;
    /**
     * The first birth-date dialog opens 18 years before today with no max date; later openings
     * show the last picked date and cap it at today.
     */
    boolean initialDOBLoaded = false;
    /**
     * Starts at the current moment and is overwritten by onDateSet, so later date dialogs reopen
     * at the last chosen date.
     */
    Calendar myCalendar = Calendar.getInstance();
    MainActivity parent;
    AppCompatImageView imgGuardianInfo;
    /**
     * Stays false until the guardian info alert is acknowledged with OK; after that, taps on the
     * checkbox toggle it directly.
     */
    boolean isGuardianChecked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_sign_up_about_you, container, false);
        dobField = _view.findViewById(R.id.dob);
        zip = _view.findViewById(R.id.zip);
        city = _view.findViewById(R.id.city);
        state = _view.findViewById(R.id.state);
        country = _view.findViewById(R.id.country);
        // The hosting activity must be a MainActivity, or this cast throws ClassCastException;
        // every dialog, indicator and navigation call goes through parent.
        parent = (MainActivity) getActivity();
        phoneField = _view.findViewById(R.id.phone);
        gender = _view.findViewById(R.id.gender);
        imgGuardianInfo = _view.findViewById(R.id.imgGuardianInfo);

        // Formats the typed digits as "(XXX) XXX-XXXX"; editedFlag skips the change caused by our own setText
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            // Number of characters between the cursor and the end of the text before an edit, so
            // the cursor can be put back the same distance from the end after reformatting.
            private int cursorComplement;
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Example: text "(555) 12" with the cursor at the end gives 8 - 8 = 0, so the
                // cursor ends up at the end of the reformatted text.
                cursorComplement = s.length() - phoneField.getSelectionStart();
                // More characters removed than added means a deletion; formatting is then skipped
                // so the user can delete past the parentheses, space and dash.
                if (count > after) {
                    backspacingFlag = true;
                } else {
                    backspacingFlag = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // All non-digits are stripped, so the formatted text is rebuilt from the raw
                // digits every time.
                string = string.replaceAll("[^\\d]", "");

                // setText below fires afterTextChanged again; editedFlag makes that nested call
                // skip formatting and only reset the flag, which prevents endless recursion.
                if (!editedFlag) {
                    // Six or more digits give the full pattern: "5551234" becomes "(555) 123-4",
                    // and exactly "555123" becomes "(555) 123-" because substring(6) is empty.
                    if (string.length() >= 6 && !backspacingFlag) {
                        editedFlag = true;
                        String ans = "(" + string.substring(0, 3) + ") " + string.substring(3, 6) + "-" + string.substring(6);
                        phoneField.setText(ans);
                        phoneField.setSelection(phoneField.getText().length() - cursorComplement);
                    } else if (string.length() >= 3 && !backspacingFlag) {
                        editedFlag = true;
                        String ans = "(" + string.substring(0, 3) + ") " + string.substring(3);
                        phoneField.setText(ans);
                        phoneField.setSelection(phoneField.getText().length() - cursorComplement);
                    }
                } else {
                    editedFlag = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ((TextView) _view.findViewById(R.id.header_title2)).setVisibility(View.VISIBLE);
        // The header shows "Step 2/2" with the step number in bold.
        GlobalMethods.setHTMLText(((TextView) _view.findViewById(R.id.header_title2)), "Step <b>2</b>/2");
        setUpHeader();

        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuePressed();
            }
        });
        _view.findViewById(R.id.guardiancheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the guardian info alert, whose OK marks it acknowledged and
                // ticks the box; later taps toggle without the alert.
                if(isGuardianChecked)
                    clickGuardianCheck();
                else
                    simpleDialogAlert(getString(R.string.signup_guardian_info));
            }
        });
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currDate = Calendar.getInstance();
                // On the first open, the default year is the current year minus 18, with today's
                // month and day.
                if(!initialDOBLoaded){
                    int x =  myCalendar.get(Calendar.YEAR) - 18;
                    new SpinnerDatePickerDialogBuilder()
                            .context(parent)
                            .callback(SignUpAboutYouFragment.this)
                            .dialogTheme(R.style.DatePickerSpinner)
                            .spinnerTheme(R.style.DatePickerSpinner)
                            .defaultDate(x, myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
                            .build()
                            .show();
                    initialDOBLoaded = true;
                }else{
                // On later opens, the dialog starts from myCalendar, which holds the last picked
                // date, and future dates are blocked.
                new SpinnerDatePickerDialogBuilder()
                        .context(parent)
                        .callback(SignUpAboutYouFragment.this)
                        .dialogTheme(R.style.DatePickerSpinner)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .maxDate(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH),
                                currDate.get(Calendar.DAY_OF_MONTH))
                        .defaultDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
                        .build()
                        .show();
                }
            }
        });
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Country");
                // The chosen index "which" is read back from the same countries array, so the text
                // shown and the stored selectedCountry are the same name.
                builder.setItems(getResources().getStringArray(R.array.countries), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        country.setText(getResources().getStringArray(R.array.countries)[which]);
                        selectedCountry = getResources().getStringArray(R.array.countries)[which];
                    }
                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            }
        });
        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a State");
                builder.setItems(getResources().getStringArray(R.array.state_names), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        state.setText(getResources().getStringArray(R.array.state_names)[which]);
                        // The name is shown but the code at the same index is stored, so
                        // state_names and state_codes must have the same length and order.
                        selectedState = getResources().getStringArray(R.array.state_codes)[which];
                    }
                });
                builder.setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            }
        });
        _view.findViewById(R.id.tvgGuardianInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the same guardian text as the checkbox alert, but as a plain dialog that
                // does not toggle the checkbox.
                parent.simpleDialog(getString(R.string.signup_guardian_info));
            }
        });
        gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Gender");
                builder.setItems(getResources().getStringArray(R.array.gender), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gender.setText(getResources().getStringArray(R.array.gender)[which]);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
            }
        });

        zip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every zip edit first clears city, the displayed state and selectedState, so
                // values from an earlier lookup never stay paired with a new zip.
                selectedState = "";
                city.setText("");
                state.setText("");

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The lookup fires on each change while the text is longer than four characters,
                // so a fifth character and every one after it sends a new request.
                if (s.length() > 4) {
                    getDataByZipCode(s.toString());
                }

            }
        });

        return _view;
    }

    private void setUpHeader() {
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the current back-stack entry and returns to the previous sign-up
                // screen.
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void clickGuardianCheck() {
        // The checkbox image and the patient section both follow the new value; the patient
        // section is shown only while isGuardian is true.
        isGuardian = !isGuardian;
        ((ImageView) _view.findViewById(R.id.check)).setImageResource((isGuardian) ? R.drawable.checkon : R.drawable.checkoff);
        _view.findViewById(R.id.patient).setVisibility((isGuardian) ? View.VISIBLE : View.GONE);
    }

    private void continuePressed() {
        // All values are read as text through parent.getString, so phone arrives in its formatted
        // "(XXX) XXX-XXXX" form and dob as MM/dd/yyyy.
        String phone = parent.getString(_view, R.id.phone);
        String lastName = parent.getString(_view, R.id.lname);
        String firstName = parent.getString(_view, R.id.fname);
        String dob = parent.getString(_view, R.id.dob);
        String address = parent.getString(_view, R.id.address1);
        String address2 = parent.getString(_view, R.id.address2);
        String city = parent.getString(_view, R.id.city);
        String state = parent.getString(_view, R.id.state);
        String zip = parent.getString(_view, R.id.zip);
        String country = parent.getString(_view, R.id.country);
        String gender = parent.getString(_view, R.id.gender);

        // Names and the second address line are not required at this point; gender, phone length
        // and guardian names are checked separately below.
        if (phone.isEmpty()||dob.isEmpty() || address.isEmpty() || city.isEmpty() || state.isEmpty() || zip.isEmpty() || country.isEmpty()) {
            parent.simpleDialog("Please fill out all fields");
        } else {
            // Formatting characters are removed only to count the digits; the formatted phone
            // string is what gets sent.
            String phoneStr = phone.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
            if (gender.isEmpty()) {
                parent.simpleDialog("Please choose a Gender");
                return;
            }
            // Example: "(555) 123" strips to "555123", which has 6 digits and is rejected. The
            // length > 0 test never matters here because an empty phone was already caught above.
            if(phoneStr.length()>0 && phoneStr.length() < 10){
                parent.simpleDialog("The Phone number field must be 10 digits.");
                return;
            }
            if (isGuardian) {
                // A guardian must give at least one patient name; the request is blocked only when
                // both names are empty.
                if (firstName.isEmpty() && lastName.isEmpty()) {
                    parent.simpleDialog("Please fill out all fields");
                    return;
                }
            }

            // The server expects the state code, not the displayed name
            state = selectedState;

            // The server receives the guardian flag as 1 or 0.
            int x = isGuardian ? 1 : 0;

            // The field holds MM/dd/yyyy as written by onDateSet; after passing the age check it
            // is rewritten as yyyy-MM-dd for the request.
            SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Date reqDate = null;
            try {
                reqDate = inputFormat.parse(dob);
                // Anyone younger than 18 whole years by getDiffYears is stopped here, before the
                // indicator is shown or any request is made.
                if (getDiffYears(reqDate, new Date()) < 18) {
                    parent.simpleDialog("Please enter a valid birth date (minimum 18 years old)");
                    return;
                } else {
                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    dob = outputFormat.format(reqDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The indicator stays up through the registration and login requests; it is hidden on
            // a failure, on a non-success result, or when the login response arrives.
            parent.showIndicator();
            RequestParams rp = new RequestParams();

            rp.put("date_of_birth", dob);
            // The names, email and password come from dataSingleton, not from this form; the
            // form's name fields are used only for the patient below.
            rp.put("first_name", dataSingleton.getInstance().fName);
            rp.put("last_name", dataSingleton.getInstance().lName);

            rp.put("email", dataSingleton.getInstance().email);
            rp.put("password", dataSingleton.getInstance().password);
            rp.put("phone", phone);

            rp.put("address_line_1", address);
            rp.put("address_line_2", address2);
            rp.put("city", city);
            rp.put("state", state);
            rp.put("zip", zip);
            rp.put("country", country);
            rp.put("is_guardian", x);
            rp.put("sex", gender);
            // The device time zone ID, such as "America/New_York", is added only when it is
            // non-null.
            String mCurrTmZone = TimeZone.getDefault().getID();
            if (mCurrTmZone != null)
                rp.put("timezone", mCurrTmZone);

            // Patient names are sent only for guardian sign-ups.
            if (isGuardian) {
                rp.put("patient_first_name", firstName);
                rp.put("patient_last_name", lastName);
            }

            // A "success" result chains straight into getUserToken without hiding the indicator;
            // any other result, or a missing result, shows a retry message.
            ARHTTPClient.post("patient", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    TinyDB db = new TinyDB(parent);
                    Log.w("rsp", response.toString());
                    String result = "";
                    try {
                        // If "result" is missing, result stays "" and the else branch runs.
                        result = response.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (result.equalsIgnoreCase("success")) {
                        getUserToken();
                    } else {
                        parent.hideIndicator();
                        parent.simpleDialog("Please try again later");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                    // The message shown is built from the error body by Global.getErrorString.
                    parent.simpleDialog(Global.getErrorString(errorResponse));
                }
            });
        }
    }

    /**
     * Logs in with the same email and password just registered. On a "success" result it stores
     * the session and moves on; a non-success result only hides the indicator.
     */
    void getUserToken() {
        RequestParams rp3 = new RequestParams();
        rp3.put("username", dataSingleton.getInstance().email);
        rp3.put("password", dataSingleton.getInstance().password);

        ARHTTPClient.post("authentication/patient/login", rp3, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB db = new TinyDB(parent);
                // The indicator is hidden for any successful HTTP response, before the result is
                // checked, so a non-success result leaves the user on the form with no message.
                parent.hideIndicator();

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        String mToken = response.getJSONObject("data").getString("token");
                        Gson gson = new Gson();
                        // The patient object is parsed with Gson into the singleton and also kept
                        // as raw JSON in TinyDB under "patient", next to the token and the
                        // logged_in flag.
                        Patient mPartient = gson.fromJson(response.getJSONObject("data").getJSONObject("patient").toString(), Patient.class);
                        dataSingleton.getInstance().currentPatient = mPartient;
                        db.putString("token", mToken);
                        db.putBoolean("logged_in", true);
                        db.putString("patient", response.getJSONObject("data").getJSONObject("patient").toString());
                        // Records onboarding step 1 through ARHTTPClient before navigating.
                        ARHTTPClient.updateCurrentOnboardingStep(1);
                        // popToRoot is called first, then the next fragment replaces the current
                        // one without a back-stack entry, so back does not lead into the sign-up
                        // screens.
                        parent.popToRoot();
                        parent.replaceFragmentNoBackstack(new DocusignIntroFragment(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
     * Counts whole years from first to last: the difference in year numbers, minus one when
     * first's day of the year falls later than last's. Example: years 18 apart, with first on day
     * 200 and last on day 150, gives 17.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.DAY_OF_YEAR) > b.get(Calendar.DAY_OF_YEAR)) {
            diff--;
        }
        return diff;
    }

    public static Calendar getCalendar(Date date) {
        // A Locale.US calendar in the default time zone; only YEAR and DAY_OF_YEAR are read from
        // it.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, day);

        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        dobField.setText(sdf.format(myCalendar.getTime()));
        // Runs the duplicate check right after each pick, reading back the text just written.
        getDuplicateAccount();
    }


    /**
     * Non-cancelable alert whose only button, OK, marks the guardian info as acknowledged and
     * turns the checkbox on through clickGuardianCheck.
     */
    public void simpleDialogAlert(String msg)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isGuardianChecked = true;
                        clickGuardianCheck();
                    }
                });


        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
        // The message view is looked up after show() so that it exists; its text is centered and
        // its line spacing widened by 3dp.
        TextView textView = alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }
        ((TextView) alert.findViewById(android.R.id.message)).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 3, getResources().getDisplayMetrics()), 1);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
    }


    /**
     * Asks the server for the city and state of a zip. On a "success" result it fills city, the
     * displayed state name and the state code; failures are only logged, so the fields stay
     * cleared.
     */
    private void getDataByZipCode(String strZip) {
        RequestParams rp = new RequestParams();
        // The zip is URL-encoded with Uri.encode before being put in the query string.
        ARHTTPClient.get("authentication/city-state?zip=" + Uri.encode(strZip), rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("===ZipCode===", "===========getDataByZipCode============"+response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    try {
                        // "state" is the code stored for the request; "state_name" is only what
                        // the user sees.
                        selectedState  = response.getJSONObject("data").getString("state");
                        city.setText(response.getJSONObject("data").getString("city"));
                        state.setText(response.getJSONObject("data").getString("state_name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("===ByZipCode===", "===========getDataByZipCode onFailure============");
            }
        });


    }
    /**
     * Repeats the 18-year check on the picked date; under 18, it shows a dialog and sends no
     * request. Otherwise it posts the singleton's names with the yyyy-MM-dd date, and a result of
     * "error" shows the server's message and calls popToRoot.
     */
    private void getDuplicateAccount() {
        String dob = parent.getString(_view, R.id.dob);
        SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Date reqDate = null;
        try {
            reqDate = inputFormat.parse(dob);
            if (getDiffYears(reqDate, new Date()) < 18) {
                parent.simpleDialog("Please enter a valid birth date (minimum 18 years old)");
                return;
            } else {
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dob = outputFormat.format(reqDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        RequestParams rp = new RequestParams();
        rp.put("first_name", dataSingleton.getInstance().fName);
        rp.put("last_name", dataSingleton.getInstance().lName);
        rp.put("date_of_birth", dob);
        Log.e("==params===", "=========DuplicateAccount params============="+rp.toString());
            ARHTTPClient.post("patient/duplicate-account", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("==rsp===", "=========DuplicateAccount============="+response.toString());
                    parent.hideIndicator();
                    String result = "";
                    try {
                        result = response.getString("result");
                        // Only an "error" result stops the sign-up; any other result leaves the
                        // user on the form.
                        if (result.equalsIgnoreCase("error")) {
                            parent.simpleDialog((response.getJSONObject("data").getString("message")));
                            parent.popToRoot();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                    parent.simpleDialog("Please try again later");
                }
            });
    }
}
