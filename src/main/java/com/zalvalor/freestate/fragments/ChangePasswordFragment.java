/*
 * Shows a full-screen, non-cancelable dialog where the current patient changes their password.
 * Each of the three fields has an eye icon; clicks go through onClick to a toggle that switches
 * the field between masked and plain text. Save runs continuePressed, which checks the input in a
 * fixed order and shows only the first failing message. If every check passes, it posts the old
 * and new passwords to "patient/changed-password/{id}". On success an alert appears, and its OK
 * button closes this dialog; other outcomes show a message and keep the form open.
 */
package com.zalvalor.freestate.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends DialogFragment implements View.OnClickListener {


    /**
     * The hosting activity, set in onCreateView; it is used for the message dialogs and the
     * progress indicator.
     */
    MainActivity parent;
    View _view;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    private ImageView imgNewPasswordStatus;
    private ImageView imgOldPasswordStatus;
    private ImageView imgConfirmPasswordStatus;

    /**
     * Each flag is true while its field shows plain text; false means masked.
     */
    private boolean isViewNewPass = false;
    private boolean isViewOldPass = false;
    private boolean isViewConfirmPass = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_change_password, container, false);
        parent = (MainActivity) getActivity();
        // Hides the shared header's menu, account icon and title, and leaves only a back arrow
        // that closes this dialog.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        etOldPassword = _view.findViewById(R.id.etOldPassword);
        etNewPassword = _view.findViewById(R.id.etNewPassword);
        etConfirmPassword = _view.findViewById(R.id.etConfirmPassword);

        imgNewPasswordStatus = _view.findViewById(R.id.imgNewPasswordStatus);
        imgOldPasswordStatus = _view.findViewById(R.id.imgOldPasswordStatus);
        imgConfirmPasswordStatus = _view.findViewById(R.id.imgConfirmPasswordStatus);

        imgNewPasswordStatus.setOnClickListener(this);
        imgOldPasswordStatus.setOnClickListener(this);
        imgConfirmPasswordStatus.setOnClickListener(this);

        _view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continuePressed();
            }
        });
        _view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With setCancelable(false), the system back key and taps outside do not close the dialog;
        // only the two back controls and the success OK do.
        setCancelable(false);
        return _view;
    }

    /**
     * Uses matches(), so the whole string must fit the pattern, not just part of it. A bad pattern
     * or a null input throws a RuntimeException, which is turned into false.
     */
    private static boolean IsMatch(String s, String pattern) {
        try {
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(s);
            return matcher.matches();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The checks run top to bottom, and the first failure shows its message and stops. For
     * example, "abcdefgh" passes the length check but fails the pattern, which needs an uppercase
     * letter, a lowercase letter and a digit, so password_length is shown; "Abcdefg1" passes both.
     */
    private void continuePressed() {

        final String old_pass = etOldPassword.getText().toString();
        final String new_pass = etNewPassword.getText().toString();
        String confirm_pass = etConfirmPassword.getText().toString();


        if (old_pass.isEmpty()) {
            parent.simpleDialog(getString(R.string.please_enter_old_password));
            return;

        } else if (new_pass.isEmpty()) {
            parent.simpleDialog(getString(R.string.please_enter_new_password));
            return;

        } else if (confirm_pass.isEmpty()) {
            parent.simpleDialog(getString(R.string.please_enter_confirm_password));
            return;

        } else if (new_pass.length() < 8) {
            parent.simpleDialog(getString(R.string.password_should_be_8_characters_long));
            return;

        } else if (!IsMatch(new_pass, "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{8,}$")) {
            parent.simpleDialog(getString(R.string.password_length));
            return;

        } else if (old_pass.equals(new_pass)) {
            parent.simpleDialog(getString(R.string.old_password_new_password_not_same));
            return;

        } else if (!new_pass.equals(confirm_pass)) {
            parent.simpleDialog(getString(R.string.please_confirm_your_password_matches));
            return;
        }

        // The indicator is shown only after all local checks pass, so a rejected form never starts
        // a request.
        parent.showIndicator();

        RequestParams params = new RequestParams();
        try {
            params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("old_password", old_pass);
            params.put("new_password", new_pass);


        } catch (Exception e) {
            e.printStackTrace();
        }


        // The patient id is sent both in the path and as patient_id in the parameters.
        ARHTTPClient.post("patient/changed-password" + "/" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB sharedPrefs = new TinyDB(parent);
                Log.w("rsp", response.toString());
                // Starts empty, so a missing "result" field ends in the "Please try again later"
                // branch.
                String result = "";

                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();

                if (result.equalsIgnoreCase("success")) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(parent);

                    // The alert cannot be cancelled; its OK button dismisses this fragment as
                    // well.
                    builder.setMessage("Password has been updated.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Centres the message text when the dialog's standard message view is found.
                    TextView messageText = alert.findViewById(android.R.id.message);
                    if (messageText != null) {
                        messageText.setGravity(Gravity.CENTER);
                    }
                    Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnNegative.setTextColor(getResources().getColor(R.color.black));
                    Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextColor(getResources().getColor(R.color.black));

                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            // A failure with a JSON body shows the text built by Global.getErrorString from that
            // body.
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(response));
            }

            // A failure whose body is not JSON shows a generic retry message.
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

    @Override
    public void onClick(View view) {

        // The three eye icons share this listener; each id goes to the toggle for its own field.
        switch (view.getId()) {

            case R.id.imgNewPasswordStatus:
                visibilityNewPassword();
                break;

            case R.id.imgOldPasswordStatus:
                visibilityOldPassword();
                break;

            case R.id.imgConfirmPasswordStatus:
                visibilityConfirmPassword();
                break;
        }
    }

    /**
     * PasswordTransformationMethod masks the text, and HideReturnsTransformationMethod shows it
     * plainly. The icon is set to openeye while the text is visible and closeeye while it is
     * masked.
     */
    private void visibilityNewPassword() {
        if (isViewNewPass) {
            isViewNewPass = false;
            etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imgNewPasswordStatus.setImageResource(R.drawable.closeeye);
        } else {
            isViewNewPass = true;
            etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imgNewPasswordStatus.setImageResource(R.drawable.openeye);
        }

    }

    /**
     * Same toggle as visibilityNewPassword, for the old-password field.
     */
    private void visibilityOldPassword() {
        if (isViewOldPass) {
            isViewOldPass = false;
            etOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imgOldPasswordStatus.setImageResource(R.drawable.closeeye);
        } else {
            isViewOldPass = true;
            etOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imgOldPasswordStatus.setImageResource(R.drawable.openeye);
        }
    }

    /**
     * Same toggle as visibilityNewPassword, for the confirm field.
     */
    private void visibilityConfirmPassword() {
        if (isViewConfirmPass) {
            isViewConfirmPass = false;
            etConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imgConfirmPasswordStatus.setImageResource(R.drawable.closeeye);
        } else {
            isViewConfirmPass = true;
            etConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imgConfirmPasswordStatus.setImageResource(R.drawable.openeye);
        }
    }
}
