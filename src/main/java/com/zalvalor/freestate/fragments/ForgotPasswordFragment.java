/*
 * Takes an email address and asks the server to start a password reset for it. The input is
 * rejected with a dialog when it is empty or fails the application's isValidEmail, and only then
 * is the request sent. When result is "success", data.forgot_password true opens the confirmation
 * screen and false shows a no-user dialog. Any other result, or an HTTP failure, shows an error
 * dialog.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment{

    View view;
    MainActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        parent = (MainActivity) getActivity();
        ((TextView)view.findViewById(R.id.head_text)).setText(getString(R.string.forgot_password));
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleForgotPassword();
            }
        });

        return view;
    }
    private void handleForgotPassword() {
        // The field is read only at submit time, so the current text is what gets checked.
        String email = ((EditText)view.findViewById(R.id.email)).getText().toString();

        if (email.isEmpty()) {
            parent.simpleDialog("Email field is empty");
            return;
        }
        // The email check comes from the Global application object, so the host application must
        // be a Global.
        Global app = (Global) this.parent.getApplication();

        if (!app.isValidEmail(email)) {
            parent.simpleDialog("Email field is invalid");
            return;
        }

        parent.hideKeyboard();

        parent.showIndicator();

        RequestParams params = new RequestParams();
        // The server expects the key "username", and the email text is sent as its value.
        params.put("username", email); //username vs email
        ARHTTPClient.post("authentication/patient/forgot-password", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,  JSONObject response) {
                parent.hideIndicator();
                TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String result = "";
                // A reply without "result" leaves it empty, which falls into the else branch and
                // its dialog.
                try {result = response.getString("result");} catch (JSONException e) {e.printStackTrace();}
                if (result.equalsIgnoreCase("success")) {
                    try {
                        // A missing data or forgot_password key is only printed; no dialog appears
                        // and the screen stays as it was.
                        Boolean is_success = response.getJSONObject("data").getBoolean("forgot_password");
                        if(is_success){
                            parent.replaceFragmentNoBackstack(new ForgotPasswordConfirmFragment());
                        }
                        else{
                            parent.simpleDialog("No user found with this username");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    parent.simpleDialog("Username Password incorrect");
                }
            }

           @Override
           public void onFailure(int statusCode,  Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Global app = (Global) parent.getApplication();
                // errorResponse is passed through as given, including null, and
                // Global.getErrorString turns it into the message shown.
                parent.simpleDialog(Global.getErrorString(errorResponse));
           }
        });
    }
}
