/*
 * Lets the user edit the current patient's profile (phone, address, gender, country, state, zip
 * and timezone) and saves it back to the server. onCreateView fills the fields from
 * dataSingleton's currentPatient and wires list dialogs, a phone formatter and a zip watcher. The
 * zip watcher calls getDataByZipCode, which fills city and state from a lookup request. The
 * pickers and the lookup write the shared selectedState, selectedStateCode, selectedCountry and
 * selectedTimezone fields, and continuePressed reads them to build the PUT to "patient/<id>".
 * uploadImage and continuePressed use _view and parent, so they need onCreateView to have run
 * first.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditFragment extends Fragment {
    View _view;

    MainActivity parent;

    EditText phoneField;
    EditText address1;
    EditText address2;
    EditText city;
    EditText state;
    EditText country;
    EditText zip;
    EditText gender;

    EditText timezone;

    /**
     * Text shown in the state field when the country is switched back to United States. It starts
     * as the patient's stored state and is cleared on each zip edit.
     */
    String selectedState = "";
    /**
     * State code sent on save when the country is United States. It is set from the patient's
     * stored state, the state picker or the zip lookup.
     */
    String selectedStateCode = "";
    String selectedCountry = "";
    /**
     * Timezone id, not its label. It is sent as "timezone" on save.
     */
    String selectedTimezone = "";

    /**
     * Set only when the user picks from the timezone dialog. continuePressed then raises
     * dataSingleton's showTimeZoneAlert.
     */
    boolean editedTimezone = false;

    /**
     * Kept in step with timezonesIdArray, so a dialog index chosen from the labels picks the
     * matching id from the other list.
     */
    ArrayList<String> timezonesArray = new ArrayList<>();
    ArrayList<String> timezonesIdArray = new ArrayList<>();

    /**
     * Index 0 is the avatar row added by the constructor; uploadImage and continuePressed always
     * read that entry.
     */
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Builds the single avatar row before any view exists, so attachments.get(0) is valid for the
     * fragment's whole life.
     */
    public AccountEditFragment(){
        //This is the upload row
        Attachment a = new Attachment();
        a.setFileTitle("Upload a photo of your Avatar");  // So names shows in row
        a.setFileSubtitle("");  // So summary shows in row
        a.setType(Attachment.Type.AVATAR);

        attachments.add(a);

    }

    /**
     * Posts the image at path to the "file" endpoint and stores the returned file id in the avatar
     * row, which continuePressed later sends as "avatar". _view and parent must already be set by
     * onCreateView.
     */
    public void uploadImage(final String path, boolean retry){

        // A retried call skips showIndicator because the first call already showed it and
        // hideIndicator runs only once when the request ends.
        if (!retry) {
            parent.showIndicator();
        }

        RequestParams params = new RequestParams();

        try {
            // If the file can't be found, the exception is printed and the request is still posted
            // with only the is_temp field.
            params.put("file", new File(path), "image/jpeg");
            params.put("is_temp", false);
        } catch(FileNotFoundException e) {

            e.printStackTrace();
        }


        // The row is marked as uploading and the label reads "Uploading" until one of the handlers
        // below resets it.
        attachments.get(0).setUploading(true);

        TextView tvAvatarfile= (TextView) _view.findViewById(R.id.avatarfile);
        tvAvatarfile.setText("Uploading");

        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject  rsp) {
                parent.hideIndicator();

                attachments.get(0).setUploading(false);
                attachments.get(0).setHasAttachment(true);

                try {
                    // The server's file id is stored as the path, so continuePressed sends an id
                    // rather than a local path.
                    attachments.get(0).setFilePath(rsp.getJSONObject("data").getJSONObject("file").getString("id"));    // file id returned by the server
                    attachments.get(0).setFileName("avatar_1.jpeg");
                }catch(JSONException e) {
                    e.printStackTrace();
                    // A reply without data.file.id leaves an empty path, and continuePressed then
                    // leaves "avatar" out of the request.
                    attachments.get(0).setFilePath("");
                    attachments.get(0).setFileName("");

                }
                Log.w("rsp",rsp.toString());
                TextView tvAvatarfile = (TextView) _view.findViewById(R.id.avatarfile);
                tvAvatarfile.setText(attachments.get(0).getFileName());


            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject rsp) {
                // A failure ends the upload and tells the user; picking the photo again starts
                // a new one.
                parent.hideIndicator();
                attachments.get(0).setUploading(false);
                TextView tvAvatarfile = (TextView) _view.findViewById(R.id.avatarfile);
                tvAvatarfile.setText(attachments.get(0).getFileName());
                parent.simpleDialog(Global.getErrorString(rsp));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body goes through the handler above with a null
                // response, so the user gets the same dialog either way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built in a fixed order: header, pickers, stored values, then the zip
        // watcher. The order matters because setText on a watched field fires its watcher.
        _view = inflater.inflate(R.layout.fragment_account_edit, container, false);

        parent = (MainActivity)getActivity();
        // back button
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        // The header reuses the app's menu bar, hiding the menu items and showing a back button
        // that pops this fragment off the back stack.
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });


        // Tapping the avatar opens the image picker on the activity, limited to size 500;
        // cancelling does nothing.
        _view.findViewById(R.id.avatarview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickImageDialog.build(new PickSetup().setMaxSize(500))
                        .setOnPickCancel(new IPickCancel() {
                            @Override
                            public void onCancelClick() {
                            }
                        }).show(parent);
            }
        });
        gender     = (EditText) _view.findViewById(R.id.gender);
        timezone     = (EditText) _view.findViewById(R.id.timezone);
        zip     = (EditText) _view.findViewById(R.id.zip);
        city     = (EditText) _view.findViewById(R.id.city);
        state     = (EditText) _view.findViewById(R.id.state);
        country     = (EditText) _view.findViewById(R.id.country);

        parent= (MainActivity) this.getActivity();

        phoneField = (EditText)_view.findViewById(R.id.phone);

        // None of the overrides call super, so the base formatter's own formatting never runs and
        // only the rules below shape the text.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            private int cursorComplement;
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stores the cursor's distance from the end so the cursor can be put back at the
                // same distance after the text is rewritten.
                cursorComplement = s.length()- phoneField.getSelectionStart();
                // detect backspacing
                if (count > after){
                    backspacingFlag = true;
                }
                else {
                    backspacingFlag = false;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Formatting is rebuilt from digits alone, so existing brackets, spaces and dashes
                // are dropped before the text is rewritten.
                String phone = string.replaceAll("[^\\d]","");
                if(!editedFlag) {
                    // format once at least 6 (or 3) digits are entered
                    if (phone.length() >= 6 && !backspacingFlag) {
                        // skip the change caused by the setText below
                        editedFlag = true;
                        // For example, typed digits 555123 become "(555) 123-" and 5551234567
                        // becomes "(555) 123-4567". Digits past ten are kept after the dash.
                        String ans = "(" + phone.substring(0, 3)+") "+phone.substring(3,6)+"-"+phone.substring(6);
                        phoneField.setText(ans);
                        // With the cursor at the end the stored distance is 0, so it stays at the
                        // end of the longer formatted text.
                        phoneField.setSelection(phoneField.getText().length() - cursorComplement);
                    }else
                        if (phone.length() >= 3 && !backspacingFlag) {
                            // skip the change caused by the setText below
                            editedFlag = true;
                            String ans = "("+phone.substring(0, 3)+") "+phone.substring(3);
                            phoneField.setText(ans);
                            phoneField.setSelection(phoneField.getText().length() - cursorComplement);
                        }
                }
                else {
                    // The second call, caused by setText, only resets the flag, so the next user
                    // edit is formatted again.
                    editedFlag = false;
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Country");

                // The resource array is read again inside the click handler, so the country text
                // and selectedCountry get the same entry for the chosen index.
                builder.setItems(getResources().getStringArray(R.array.countries), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        country.setText(getResources().getStringArray(R.array.countries)[which]);
                        selectedCountry = getResources().getStringArray(R.array.countries)[which];
                        // Picking United States puts back the last known state; any other country
                        // shows "Not Applicable", and continuePressed then sends "na".
                        if(selectedCountry.equalsIgnoreCase("united states"))
                        {
                            state.setText(selectedState);
                        }else {
                            state.setText("Not Applicable");
                        }

                    }
                });

                builder.setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();

                dialog.show();

                // The buttons are fetched after show() because the dialog builds its button views
                // only when shown.
                Button c = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setTextColor(getResources().getColor(R.color.black));

                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Gender");

                builder.setItems(getResources().getStringArray(R.array.gender), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gender.setText(getResources().getStringArray(R.array.gender)[which]);

                    }
                });

                builder.setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();

                dialog.show();

                Button c = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setTextColor(getResources().getColor(R.color.black));

                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // The stored country decides which state list the state picker offers until the user picks
        // another country.
        selectedCountry=dataSingleton.getInstance().currentPatient.getCountry();

        selectedState=dataSingleton.getInstance().currentPatient.getState();
        selectedStateCode=dataSingleton.getInstance().currentPatient.getState();
        // Shows the state's name instead of its stored code. state_codes and state_names are read
        // as parallel arrays, so the code at index k is shown as the name at index k. A value
        // matching no code is shown as it is.
        String stateConvertedFromCode = selectedState;
        int cnt = 0;
        for (String stateCode : getResources().getStringArray(R.array.state_codes)) {
            if(stateCode.equalsIgnoreCase(stateConvertedFromCode)) {
                stateConvertedFromCode = getResources().getStringArray(R.array.state_names)[cnt];
            }
            cnt++;
        }

        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a State");

                // Outside the United States the list comes from state_na, and any choice only sets
                // "Not Applicable".
                String[] stateStringArrayResource=getResources().getStringArray(R.array.state_names);
                if(!selectedCountry.equalsIgnoreCase("united states")) {
                    stateStringArrayResource=getResources().getStringArray(R.array.state_na);
                }
                builder.setItems(stateStringArrayResource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!selectedCountry.equalsIgnoreCase("united states")) {
                            state.setText("Not Applicable");
                        }
                        else {
                            // The index picks from both state_names and state_codes, so the two
                            // arrays must keep the same order and length.
                            state.setText(getResources().getStringArray(R.array.state_names)[which]);
                            selectedStateCode = getResources().getStringArray(R.array.state_codes)[which];
                        }

                    }
                });

                builder.setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();

                dialog.show();

                Button c = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setTextColor(getResources().getColor(R.color.black));

                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // The lists are fields, so they are cleared in case the view is built again for the same
        // fragment instance and would otherwise double.
        timezonesArray.clear();
        timezonesIdArray.clear();
        String timezoneConverted=dataSingleton.getInstance().currentPatient.getTimezone();
        selectedTimezone=dataSingleton.getInstance().currentPatient.getTimezone();
        // Builds the label and id lists from dataSingleton's timezones and finds the label for the
        // patient's stored timezone id.
        for(int i =0; i< dataSingleton.getInstance().timezones.length(); i++)
        {

            try {
                JSONObject tempData = dataSingleton.getInstance().timezones.getJSONObject(i);

                String key = tempData.getString("id");
                String value = tempData.getString("label");
                if(timezoneConverted.equalsIgnoreCase(key)) {
                    timezoneConverted = value;
                }
                // Both adds run only after both getString calls succeed, so an entry missing "id"
                // or "label" is skipped without misaligning the two lists.
                timezonesArray.add(value);
                timezonesIdArray.add(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }


        // Continue button
        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                continuePressed();
            }
        });

        timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Timezone");
                // The labels are copied once per tap, and the chosen index picks the id from
                // timezonesIdArray.
                final String[] arraySpinner = timezonesArray.toArray(new String[timezonesArray.size()]);
                builder.setItems(arraySpinner, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editedTimezone = true;
                        timezone.setText(arraySpinner[which]);
                        selectedTimezone = timezonesIdArray.get(which);

                    }
                });

                builder.setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();

                dialog.show();

                Button c = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setTextColor(getResources().getColor(R.color.black));

                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // Fill in the patient's current values

        TextView sexfield = (TextView) _view.findViewById(R.id.gender);
        // The gender field is filled with the patient's stored sex value; continuePressed sends it
        // back as "sex".
        sexfield.setText(dataSingleton.getInstance().currentPatient.getSex());

        TextView phoneField = (TextView) _view.findViewById(R.id.phone);
        // The phone watcher is already attached, so the stored number is reformatted as it is set.
        phoneField.setText(dataSingleton.getInstance().currentPatient.getPhone());

        TextView address1field = (TextView) _view.findViewById(R.id.address1);
        address1field.setText(dataSingleton.getInstance().currentPatient.getAddressLine1());

        TextView address2field = (TextView) _view.findViewById(R.id.address2);
        address2field.setText(dataSingleton.getInstance().currentPatient.getAddressLine2());

        TextView cityfield = (TextView) _view.findViewById(R.id.city);
        cityfield.setText(dataSingleton.getInstance().currentPatient.getCity());

        TextView statefield = (TextView) _view.findViewById(R.id.state);
        // The name found by the state_codes lookup above is shown, or the raw stored value when no
        // code matched.
        statefield.setText(stateConvertedFromCode);

        TextView zipfield = (TextView) _view.findViewById(R.id.zip);
        zipfield.setText(dataSingleton.getInstance().currentPatient.getZip());

        TextView countryfield = (TextView) _view.findViewById(R.id.country);
        countryfield.setText(dataSingleton.getInstance().currentPatient.getCountry());

        TextView timezonefield = (TextView) _view.findViewById(R.id.timezone);
        // Shows the timezone label, or the raw stored id when no timezone entry matched it.
        timezonefield.setText(timezoneConverted);

        setHeaderTitle();

        // Look up city and state when the zip code changes
        zip.addTextChangedListener(new TextWatcher() {

            // A lookup starts only from five characters on, so typing "1234" sends nothing and
            // "12345" sends a request. Each longer edit sends another one.
            public void afterTextChanged(Editable s) {
                if(s.length() > 4) {
                    getDataByZipCode(s.toString());
                }
            }

            // Every zip edit clears city and state first, so a failed lookup leaves them empty.
            // This watcher is added after the stored zip is set, so loading the form neither
            // clears them nor starts a lookup.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                city.setText("");
                state.setText("");
                selectedState = "";
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        return _view;
    }

    private void setHeaderTitle() {
        _view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        TextView tv = (TextView) _view.findViewById(R.id.nav_title);
        tv.setText(getResources().getString(R.string.my_account));
    }

    private void continuePressed() {
        // Values are read from the screen fields through parent.getString, except state and
        // timezone, which come from the selected fields.
        String phone = parent.getString(_view, R.id.phone);
        String sex = parent.getString(_view, R.id.gender);
        String address1 = parent.getString(_view, R.id.address1);
        String address2 = parent.getString(_view, R.id.address2);
        String city = parent.getString(_view, R.id.city);
        String zip = parent.getString(_view, R.id.zip);
        String country = parent.getString(_view, R.id.country);

        // Only brackets, spaces and dashes are stripped, so "(555) 123-4567" gives 10 digits.
        String phoneDigits = phone.replace("(", "").replace(")", "").replace(" ","").replace("-","");

        // An empty phone is allowed and 1 to 9 digits are rejected; more than 10 pass. The number
        // is sent with its formatting as shown.
        if ((phoneDigits.length()<10) && (phoneDigits.length()>0)) {
            parent.simpleDialog("The Phone number field must be 10 digits.");
            return;
        }

        parent.showIndicator();

        JSONObject info =new JSONObject();

        // The path is the server file id set by uploadImage; null or empty means no new avatar,
        // and "avatar" is left out.
        String avatar = attachments.get(0).getFilePath();
            try {
                if(avatar==null){
                    avatar = "";
                }
                info.put("phone", phone);
                info.put("address_line_1", address1);
                info.put("address_line_2", address2);
                info.put("city", city);
                // Sending a new avatar id also clears dataSingleton's profileAvatar.
                if(!avatar.isEmpty()){
                    info.put("avatar",avatar);
                    dataSingleton.getInstance().profileAvatar = null;
                }

                // If country isn't united states then the state must be n/a
                if(!country.equalsIgnoreCase("united states"))
                {
                    info.put("state", "na");
                }else
                {
                    // For the United States the code comes from the stored state, the state picker
                    // or the last zip lookup, whichever set it last.
                    info.put("state", selectedStateCode);
                }

                info.put("zip", zip);
                info.put("country", country);
                info.put("sex", sex);
                info.put("timezone", selectedTimezone);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.w("params", info.toString());

        // The alert flag is set before the request is sent, so it is raised even if the save
        // fails.
        if(editedTimezone)
        {
            dataSingleton.getInstance().showTimeZoneAlert = true;
        }

        // The patient id from dataSingleton forms the path, and the JSON built above is the body.
        ARHTTPClient.put("patient/"+dataSingleton.getInstance().currentPatient.getId(), info, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject  rsp) {
                new TinyDB(parent);

                Log.w("rsp",rsp.toString());
                String result ="";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();

                // A reply without a "result" key leaves result empty, which counts as failure and
                // shows the retry message.
                if(result.equalsIgnoreCase("success")) {
                    parent.popToRoot();
                }
                else {
                    parent.simpleDialog("Please try again later");
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });


    }

    /**
     * Counts whole years from first to last, taking one off when last's month and day fall before
     * first's. For example, dates 20 years apart where last is one day short of first's month and
     * day give 19.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // Months are compared first and days only when the months are equal; Calendar's zero-based
        // months don't change the comparison.
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public static Calendar getCalendar(Date date) {
        // Locale.US fixes the calendar system; the time zone is the device default.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }


    private void getDataByZipCode(String zipCode)
    {
        final RequestParams params = new RequestParams();

        // The zip is URI-encoded into the query string, so the empty params add nothing.
        ARHTTPClient.get("authentication/city-state?zip="+Uri.encode(zipCode), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.e("===ZipCode===", "===========getDataByZipCode============" + rsp.toString());

                String result ="";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // A reply without "result" or with any other value changes nothing, leaving city
                // and state as the watcher cleared them.
                if(result.equalsIgnoreCase("success")) {
                    try {
                        selectedStateCode = rsp.getJSONObject("data").getString("state");
                        city.setText(rsp.getJSONObject("data").getString("city"));
                        state.setText(rsp.getJSONObject("data").getString("state_name"));
                        selectedState = rsp.getJSONObject("data").getString("state_name");
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // A failed lookup is only logged; city and state stay empty and the user has to
                // fill them in.
                Log.e("===ByZipCode===", "===========getDataByZipCode onFailure============");
            }
        });

    }

}
