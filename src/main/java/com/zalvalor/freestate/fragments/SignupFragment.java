/*
 * Collects first name, last name, email and password for step one of a two-step signup and checks
 * them on the device before contacting the server. The start button calls checkParams. It stops at
 * the first failing field and shows that field's message through the hosting MainActivity. When
 * every field passes, the values go into the shared dataSingleton and two requests run one after
 * the other. First a POST to "anonymous" returns a token that is saved in TinyDB. Then an email
 * lookup decides whether to move on to SignUpAboutYouFragment. The eye icon switches the password
 * field between masked and plain text.
 */
package com.zalvalor.freestate.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment implements View.OnClickListener {
    View _view;
    MainActivity parent;
    private EditText password;
    private ImageView imgPasswordStatus;
    /**
     * False means the next tap on the eye icon reveals the password; true means it masks it again.
     */
    private boolean isViewPass = false;
    public SignupFragment() {
        // required empty constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_signup, container, false);
        // The cast requires this fragment to be hosted by MainActivity, which supplies field
        // reading, dialogs, the progress indicator and the TinyDB context.
        parent = ((MainActivity) getActivity());

        ((TextView) _view.findViewById(R.id.header_title)).setText(getString( R.string.signup_header));
        ((TextView) _view.findViewById(R.id.header_title2)).setVisibility(View.VISIBLE);
        GlobalMethods.setHTMLText((TextView) _view.findViewById(R.id.header_title2), "Step <b>1</b>/2");
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the activity's back stack, returning to whichever screen
                // added it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        _view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkParams();
            }
        });
        setUpUi();

        return _view;
    }

    @SuppressLint("WrongViewCast")
    private void setUpUi() {
        password = (EditText) _view.findViewById(R.id.password);
        imgPasswordStatus = (ImageView) _view.findViewById(R.id.imgPasswordStatus);
        imgPasswordStatus.setOnClickListener(this);
    }

    private static boolean IsMatch(String s, String pattern)
    {
        try {
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(s);
            return matcher.matches();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Checks run in a fixed order: first name, last name, email, empty password, length, then
     * character mix. Each failure shows one message and returns, so only the first problem is
     * reported.
     */
    private void checkParams(){
        String email = parent.getString(_view, R.id.email);
        String lname = parent.getString(_view, R.id.lname);
        String fname = parent.getString(_view, R.id.fname);
        String pass = parent.getString(_view, R.id.password);
        String validations;
        if (fname.isEmpty()) {
            validations = "Please enter first name.";
            parent.simpleDialog(validations);
            return;
        }else if (lname.isEmpty()) {
            validations = "Please enter last name.";
            parent.simpleDialog(validations);
            return;
        }else if (!MainActivity.isEmailValid(email)) {
            validations = "Please enter a valid email address.";
            parent.simpleDialog(validations);
            return;
        }else if (pass.isEmpty()){
            validations = "Password is empty.";
            parent.simpleDialog(validations);
            return;
        }else if (pass.length() < 8) {
            validations = "The password field must be a minimum of 8 characters containing letters and numbers.";
            parent.simpleDialog(validations);
            return;
        }else {
            boolean hasDigit = false;
            boolean hasLetter = false;
            char[] ch = pass.toCharArray();
            // Any character that is not a digit sets hasLetter, so symbols and spaces count too.
            // "12345678" fails, while "1234567!" and "abcd1234" both pass.
            for (char a: ch) {
                if(Character.isDigit(a))
                    hasDigit = true;
                else
                    hasLetter = true;
            }
            if (!(hasDigit && hasLetter)){
                validations = "The password field must be a minimum of 8 characters containing letters and numbers.";
                parent.simpleDialog(validations);
                return;
            }else {
                // The values are stored before any request so that checkEmailAvailability can read
                // the email. They remain in the singleton even if a later request fails.
                dataSingleton.getInstance().email = email;
                dataSingleton.getInstance().password = pass;
                dataSingleton.getInstance().fName = fname;
                dataSingleton.getInstance().lName = lname;


                // No fields are added to params, so the POST carries an empty body of parameters.
                RequestParams params = new RequestParams();
                // This indicator stays up across both requests. It is hidden by
                // checkEmailAvailability's callbacks or by this request's failure handler.
                parent.showIndicator();
                ARHTTPClient.post("anonymous", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        TinyDB tinyDB = new TinyDB(parent);
                        Log.w("rsp",response.toString());
                        try {
                            String token = "";
                            // The token is read from data.token. If either key is missing, the
                            // JSONException is caught and the email check never starts.
                            token = response.getJSONObject("data").getString("token");
                            tinyDB.putString("token", token);
                            // logged_in is stored as false alongside the new token.
                            tinyDB.putBoolean("logged_in", false);
                            checkEmailAvailability();

                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        parent.hideIndicator();
                        parent.simpleDialog(Global.getErrorString(errorResponse));
                    }
                });
            }
        }
    }

    /**
     * Queries the "patient" endpoint with the email saved by checkParams. It runs only after the
     * token has been stored.
     */
    private void checkEmailAvailability(){
        RequestParams params = new RequestParams();
        params.put("email", dataSingleton.getInstance().email);
        ARHTTPClient.get("patient", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp",response.toString());
                JSONArray array = null;
                try {
                    array = response.getJSONObject("data").getJSONArray("patient");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // A missing or empty data.patient array means the email is free, so a parse
                // failure also lets signup continue. One or more entries shows "Email is already
                // taken" and keeps the user here.
                if (array == null || array.length() == 0){
                    ((MainActivity)getActivity()).replaceFragmentAddBackstack(new SignUpAboutYouFragment());
                }else {
                    parent.simpleDialog("Email is already taken");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Swaps the transformation method, where PasswordTransformationMethod masks the text and
     * HideReturnsTransformationMethod shows it. The icon changes in the same branch, so it always
     * matches isViewPass.
     */
    private void visibilityPassword() {
        // hide password
        if (isViewPass) {
            isViewPass = false;
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imgPasswordStatus.setImageResource(R.drawable.openeye);
        } else {// show password
            isViewPass = true;
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imgPasswordStatus.setImageResource(R.drawable.closeeye);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the eye icon is registered with this listener, in setUpUi.
        switch (view.getId()) {
            case R.id.imgPasswordStatus:
                visibilityPassword();
               break;
        }
    }
}
