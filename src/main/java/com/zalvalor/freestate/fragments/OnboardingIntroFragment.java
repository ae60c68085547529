/*
 * Runs the patient login screen: it checks the email and password locally, posts them to the
 * authentication endpoint and routes the user by the response. If the response has a non-empty kid
 * list, the user goes to an account picker that receives the whole response. Otherwise the patient
 * is stored in dataSingleton, the token and patient JSON are saved through TinyDB, and the user
 * lands on the deleted-account screen or the main app. The forgot-password, sign-up and learn-more
 * links open their screens through replaceFragmentAddBackstack, and an eye icon toggles password
 * visibility.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingIntroFragment extends Fragment implements View.OnClickListener {
    MainActivity parent;
    private EditText password;
    /**
     * True while the password is shown as plain text; the field starts masked.
     */
    private boolean isViewPass = false;
    private ImageView imgPasswordStatus;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
        parent = (MainActivity) getActivity();

        TextView headerTitle = view.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.log_in_to_your_freestate_account));

        TextView forgot = view.findViewById(R.id.forgot);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.replaceFragmentAddBackstack(new ForgotPasswordFragment());
            }
        });
        view.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-up and login both reset dataSingleton's currentSubcription to null before
                // going on.
                clearLoginData();
                parent.replaceFragmentAddBackstack(new SignupFragment());
            }
        });
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLoginData();
                handleLogin();
            }
        });

        // Clears the cached profile avatar and image each time this view is built.
        dataSingleton.getInstance().profileAvatar = null;
        dataSingleton.getInstance().profileImage = "";
        setUpUi();
        return view;
    }

    private void setUpUi() {
        password = view.findViewById(R.id.password);
        imgPasswordStatus = view.findViewById(R.id.imgPasswordStatus);
        imgPasswordStatus.setOnClickListener(this);
        view.findViewById(R.id.btnLearnMore).setOnClickListener(this);
    }

    private void clearLoginData() {
        dataSingleton.getInstance().currentSubcription = null;
    }

    private void handleLogin() {
        EditText edtEmail = view.findViewById(R.id.email);
        EditText edtPassword = view.findViewById(R.id.password);

        String username = edtEmail.getText().toString();
        String password = edtPassword.getText().toString();

        // The checks run in order and stop at the first failure, each with its own dialog: email
        // format, then empty password, then length under 8.
        if (!MainActivity.isEmailValid(username)) {
            parent.simpleDialog("Please enter a valid email address.");
            return;
        }
        if (password.isEmpty()) {
            parent.simpleDialog("Password is empty");
            return;
        }
        if (password.length() < 8) {
            parent.simpleDialog("Password should be at least 8 characters long");
            return;
        }

        if (!username.isEmpty() && !password.isEmpty()) {
            // A password passes only if it has at least one digit and one non-digit. For example,
            // abcdefgh fails for having no digit, 12345678 fails for having no non-digit, and
            // abc12345 passes.
            char[] chars = password.toCharArray();

            boolean hasDigit = false;
            boolean hasNonDigit = false;

            for (char c : chars) {
                if (Character.isDigit(c)) {
                    hasDigit = true;
                } else {
                    hasNonDigit = true;
                }
            }

            if (hasDigit && hasNonDigit) {
                parent.hideKeyboard();
                parent.showIndicator();

                // Email and password are saved in the singleton before the request, so they stay
                // set even if the login is rejected.
                dataSingleton.getInstance().email = username;
                dataSingleton.getInstance().password = password;

                RequestParams params = new RequestParams();
                params.put("username", username);
                params.put("password", password);
                ARHTTPClient.post("authentication/patient/login", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                        parent.hideIndicator();
                        TinyDB prefs = new TinyDB(parent);
                        GlobalMethods.GlobalLogs("====rsp====", "=======LOGIN======== ");

                        // If result is missing it stays empty, and the response is handled as
                        // wrong credentials.
                        String result = "";
                        try {
                            result = rsp.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (result.equalsIgnoreCase("success")) {
                            try {
                                String token = rsp.getJSONObject("data").getString("token");

                                Gson gson = new Gson();
                                ArrayList<Patient> patientList = null;
                                // kid_list is optional; when present, Gson parses it into a list
                                // of Patient objects.
                                if (rsp.getJSONObject("data").has("kid_list"))
                                    patientList = gson.fromJson(rsp.getJSONObject("data").get("kid_list").toString(), new TypeToken<ArrayList<Patient>>() {
                                    }.getType());

                                if (patientList != null && patientList.size() > 0) {
                                    // With linked accounts the token is not saved here; the full
                                    // response is passed on to the next screen.
                                    parent.replaceFragmentNoBackstack(new UserListAccountFragment(rsp));
                                } else {
                                    // currentPatient is set before the deleted_at check below,
                                    // which reads it.
                                    Patient currentPatient = gson.fromJson(rsp.getJSONObject("data").getJSONObject("patient").toString(), Patient.class);
                                    dataSingleton.getInstance().currentPatient = currentPatient;

                                    prefs.putString("token", token);
                                    prefs.putBoolean("logged_in", true);
                                    prefs.putString("patient", rsp.getJSONObject("data").getJSONObject("patient").toString());

                                    parent.getConstants();
                                    parent.oneSignalSync();

                                    // A non-empty deleted_at sends the user to the deleted-account
                                    // screen instead of the app.
                                    if (!TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getDeleted_at())) {
                                        parent.replaceFragmentAddBackstack(new DeleteAccountInformationFragment());
                                    } else {
                                        parent.replaceFragmentNoBackstack(new AppFragment());
                                    }

                                    // Reached only on the single-patient path, after navigation
                                    // has been requested.
                                    dataSingleton.getInstance().connectAbly();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            parent.simpleDialog("Username Password incorrect");
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        parent.hideIndicator();
                        parent.simpleDialog(Global.getErrorString(errorResponse));
                    }
                });

            } else {
                parent.simpleDialog("The password field must be a minimum of 8 characters containing letters and numbers.");
            }

        } else {
            parent.simpleDialog("Please fill out the form");
        }
    }

    private void visibilityPassword() {
        // Toggles the display: HideReturnsTransformationMethod shows the text plainly and
        // PasswordTransformationMethod masks it. The icon shows a closed eye while the text is
        // visible.
        if (isViewPass) {
            isViewPass = false;
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imgPasswordStatus.setImageResource(R.drawable.openeye);
        } else {
            isViewPass = true;
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imgPasswordStatus.setImageResource(R.drawable.closeeye);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the learn-more button and the eye icon, the two views registered with this
        // listener in setUpUi.
        switch (v.getId()) {
            case R.id.btnLearnMore:
                parent.replaceFragmentAddBackstack(new LearnMoreFragment("login"));
                break;
            case R.id.imgPasswordStatus:
                visibilityPassword();
                break;
        }
    }
}
