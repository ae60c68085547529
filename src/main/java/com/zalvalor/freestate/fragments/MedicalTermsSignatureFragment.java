/*
 * Captures the user's drawn signature, uploads it as a JPEG to "file", then posts the returned
 * file id with the current patient's id to "patient/medicalauthorization". The JSON passed to the
 * constructor is kept in params and also stored as a string argument. When the fragment is
 * recreated through the empty constructor, onCreateView parses that argument back. The ink
 * listener keeps hasSignature current, and the Start button uploads only when it is true. The
 * upload callback passes the new file id to sendMedicalAuthorizationData, which returns to the
 * root screen when the server reports success.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalTermsSignatureFragment extends Fragment {
    View _view;
    MainActivity parent;
    InkView ink;
    boolean hasSignature = false;
    TextView tvDate;
    JSONObject params;
    ArrayList<Attachment> attachments = new ArrayList<>();

    public MedicalTermsSignatureFragment() {
    }

    /**
     * Saves the JSON as a string argument so params can be rebuilt after the fragment is recreated
     * from its arguments.
     */
    public MedicalTermsSignatureFragment(JSONObject param) {

        Attachment attachment = new Attachment();
        attachment.setFileTitle("Upload a photo of your Avatar");
        attachment.setFileSubtitle("");
        attachment.setType(Attachment.Type.AVATAR);
        attachments.add(attachment);
        params = param;
        Bundle args = new Bundle();
        args.putString("params", param.toString());
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field is set only when this instance was built by the JSON constructor. Otherwise it
        // is parsed from the argument, and a parse failure leaves it null.
        if (params == null && getArguments() != null) {
            try {
                params = new JSONObject(getArguments().getString("params"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parent = (MainActivity) getActivity();
        _view = inflater.inflate(R.layout.fragment_medical_terms_signature, container, false);
        tvDate = _view.findViewById(R.id.tvDate);

        ((TextView) _view.findViewById(R.id.head_text)).setText("Signature");

        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        _view.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ink is assigned below before any click can run, and hasSignature is reset only
                // through the listener's onInkClear.
                ink.clear();
            }
        });

        ink = (InkView) _view.findViewById(R.id.ink);
        ink.setColor(parent.getResources().getColor(R.color.blue));
        // Strokes vary between 1.5 and 6 in width.
        ink.setMinStrokeWidth(1.5f);
        ink.setMaxStrokeWidth(6f);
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

        _view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts as false and becomes true on the first stroke, so an untouched pad shows
                // the prompt instead of uploading.
                if (hasSignature) {
                    uploadImage(ink.getBitmap());
                }
                else
                    parent.simpleDialog("Please sign before continuing.");
            }
        });
        // Shows today's date in MM/DD/YYYY form.
        tvDate.setText("Sign Date: "+ GlobalMethods.getTimeFormatFromDate(Calendar.getInstance().getTime(),GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        return _view;
    }

    /**
     * Writes the bitmap to a cache file and posts it as multipart "file". On success the server's
     * file id is chained into sendMedicalAuthorizationData.
     */
    public void uploadImage(Bitmap signatureBitmap) {
        parent.showIndicator();
        RequestParams params = new RequestParams();

        // The name is fixed, so each upload overwrites the previous signature file.
        File file = new File(parent.getCacheDir(), "authorization_signature.jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        OutputStream outStream = null;
        try {
            outStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Written at JPEG quality 100, the highest setting.
        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            params.put("file", file, "image/jpeg");
            params.put("is_temp", Boolean.valueOf(false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                try {
                    parent.hideIndicator();
                    // The file id is read from data.file.id; if any level is missing, the catch
                    // shows the retry dialog.
                    String id = rsp.getJSONObject("data").getJSONObject("file").getString("id");
                    sendMedicalAuthorizationData(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                    parent.hideIndicator();
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }

            // This overload handles error bodies that are not JSON, which the JSONObject overload
            // above does not receive.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

    /**
     * Adds the patient id and signature file id to params and posts them. Only a "success" result
     * moves on; any other result leaves the user on this screen with no message.
     */
    private void sendMedicalAuthorizationData(String fileId) {
        try {
            // Returns without a message when params could not be restored; the indicator was
            // already hidden by the upload callback.
            if (params == null)
                return;

            // The id of the current patient is read from the shared dataSingleton.
            params.put("user_id", dataSingleton.getInstance().currentPatient.getId());
            params.put("term_signature", fileId);
            ARHTTPClient.post("patient/medicalauthorization", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                    try {
                        if (rsp.getString("result").equalsIgnoreCase("success")) {
                            // Returns the user to the root screen, leaving the terms and signature
                            // screens behind.
                            parent.popToRoot();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.simpleDialog("Please try again later");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    parent.simpleDialog("Please try again later");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
