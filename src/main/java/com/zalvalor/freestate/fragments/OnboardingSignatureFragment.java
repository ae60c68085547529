/*
 * Collects a handwritten signature on an InkView and uploads it as the patient's signed terms,
 * then moves onboarding on to the payment plan screen. The start button runs uploadImage only when
 * the ink listener has set hasSignature. uploadImage writes the bitmap to a JPEG in the cache
 * directory and POSTs it to the "file" endpoint. It then PUTs the returned file id as
 * signed_terms_id on the current patient. Only a "success" result advances the onboarding step to
 * 3; the other outcomes hide the progress indicator and show a dialog.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.simplify.ink.InkView;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingSignatureFragment extends Fragment {

    View _view;
    InkView ink;
    MainActivity parent;
    /**
     * Set true by the ink listener on any stroke and false when the ink is cleared; the start
     * button reads it to decide whether to upload.
     */
    boolean hasSignature = false;

    ArrayList<Attachment> attachments = new ArrayList<>();

    /**
     * Seeds the list with one AVATAR attachment whose subtitle is empty.
     */
    public OnboardingSignatureFragment() {
        Attachment a = new Attachment();
        a.setFileTitle("Upload a photo of your Avatar");
        a.setFileSubtitle("");
        a.setType(Attachment.Type.AVATAR);
        attachments.add(a);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the hosting activity is a MainActivity.
        parent = (MainActivity)getActivity();
        //-- inflate the view
        _view = inflater.inflate(R.layout.fragment_onboarding_signature, container, false);

        TextView tv = (TextView) _view.findViewById(R.id.head_text);
        tv.setText("Sign");

        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // The listeners above read ink only when clicked, so assigning it further down is fine.
        _view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ink.clear();
            }
        });

        ink = (InkView) _view.findViewById(R.id.ink);


        ink.setColor(parent.getResources().getColor(R.color.blue));
        // Stroke width varies between 1.5 and 6.0.
        ink.setMinStrokeWidth(1.5f);
        ink.setMaxStrokeWidth(6.0f);

        ink.addListener(new InkView.InkListener() {
            @Override
            public void onInkClear() {
                hasSignature = false;
            }

            @Override
            public void onInkDraw() {
                hasSignature = true;
            }
        });


        // Without a stroke the user gets a prompt instead of an upload.
        _view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSignature) {
                    uploadImage(ink.getBitmap());
                } else {
                    parent.simpleDialog("Please sign before continuing.");
                }
            }
        });





        return _view;
    }

    public void uploadImage(Bitmap bitmap) {
        parent.showIndicator();
        RequestParams params = new RequestParams();

        Bitmap image = bitmap;

        // The fixed name means each upload reuses the same cache file; FileOutputStream truncates
        // it, so no earlier signature is left behind.
        File f = new File(parent.getCacheDir(), "patient_signature.jpg");
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(f));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Quality 100 is the highest JPEG quality setting.
        image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Sent as the multipart field "file" with an explicit JPEG content type, marked as a
            // non-temporary file.
            params.put("file", f, "image/jpeg");
            params.put("is_temp", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // A successful upload response is expected to carry the new file's id at data.file.id.
        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject tmp = response.getJSONObject("data");
                    String filename = tmp.getJSONObject("file").getString("id");
                    JSONObject requestParams = new JSONObject();
                    requestParams.put("signed_terms_id", filename);
                    // The patient id comes from the shared dataSingleton, so currentPatient must
                    // already be set when this callback runs.
                    ARHTTPClient.put("patient/" + dataSingleton.getInstance().currentPatient.getId(), requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            TinyDB tdb = new TinyDB(parent);
                            Log.w("rsp", response.toString());
                            String result = "";
                            try {
                                result = response.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parent.hideIndicator();
                            // A missing "result" leaves result as "", which fails this check and
                            // shows the retry message.
                            if (result.equalsIgnoreCase("success")) {
                                ARHTTPClient.updateCurrentOnboardingStep(3);
                                // Unwinds to the root first, then shows the payment plan without a
                                // back-stack entry, so back does not return to the signature
                                // screen.
                                parent.popToRoot();
                                dataSingleton.getInstance().subscribingFromMyAccount = false;
                                parent.replaceFragmentNoBackstack(new PaymentPlanFragment());
                            } else {
                                parent.simpleDialog("Please try again later");
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            parent.hideIndicator();
                            parent.simpleDialog(Global.getErrorString(errorResponse));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Failures with a non-JSON body reuse the JSON handler, passing null
                            // to Global.getErrorString.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    parent.hideIndicator();
                    parent.simpleDialog("Please try again later");
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Upload failures show a generic message whatever the status code.
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });

    }

}
