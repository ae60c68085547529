/*
 * Lets a patient change their primary doctor. It shows the current doctor, asks for a reason from
 * a server-supplied list and, after a confirmation dialog, posts the new doctor as primary.
 * onCreateView fills the screen from dataSingleton (hcpImage, primaryHCP, newPrimaryHCP) and
 * starts getReason. getReason builds mList as a "Select" placeholder followed by the reason
 * titles, and setReasonData binds it to the spinner. A spinner selection sets tagValue. The
 * continue button accepts only a non-empty tagValue and opens alertDialog, whose yes button calls
 * changePrimaryHCP. mList and ReasonList stay aligned with an offset of one for the placeholder.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.ReasonDTO;
import com.zalvalor.freestate.models.Reson;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDoctorFragment extends Fragment  {
    MainActivity parent;
    View _view;

    /**
     * This is the library's shared loader, which must be initialised with a configuration before
     * displayImage is called.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Disk caching lets the same avatar URL load again without refetching.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .build();
    private Spinner spReason;
    List<String> mList;
    List<Reson> ReasonList;
    /**
     * The id of the chosen reason, or null or "" when none is chosen. It decides whether continue
     * proceeds and whether a reason is sent.
     */
    String tagValue;

    public void loadImage2(ImageView img, String url)
    {

        // The URL is written back to the singleton before display. Every loading callback is
        // empty, so a failed load leaves the image view as laid out.
        dataSingleton.getInstance().hcpImage = url;
        imageLoader.displayImage(url, img, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_edit_doctor, container, false);

        parent = (MainActivity) getActivity();
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        mList = new ArrayList<>();
        spReason = _view.findViewById(R.id.spReason);

        _view.findViewById(R.id.head_back).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // hcpImage must be non-null. An empty value means no image is requested.
        if (!dataSingleton.getInstance().hcpImage.isEmpty())
            loadImage2((ImageView) _view.findViewById(R.id.profileimage), dataSingleton.getInstance().hcpImage);

        // The name, the prompt and the continue handler are set only when a current primary doctor
        // exists. Otherwise continue has no listener.
        if (dataSingleton.getInstance().primaryHCP != null) {
            ((TextView) _view.findViewById(R.id.name)).setText(dataSingleton.getInstance().primaryHCP.name);
            String newHcpName = "";
            try {
                // If "name" is missing, the prompt ends with "to " and no name.
                newHcpName = dataSingleton.getInstance().newPrimaryHCP.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TextView) _view.findViewById(R.id.newname)).setText("Please let us know why you wish to change your primary doctor to "+newHcpName);

            _view.findViewById(R.id.change).setVisibility(View.GONE);
            ((TextView) _view.findViewById(R.id.change)).setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    parent.getSupportFragmentManager().popBackStack();

                }
            });

            ((TextView) _view.findViewById(R.id.cont)).setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // Example: with the "Select" row chosen, tagValue is "" and tapping continue
                    // shows the reason prompt instead of the confirmation.
                    if (!TextUtils.isEmpty(tagValue)){
                        alertDialog();
                    }
                    else {
                        parent.simpleDialog("Please enter the reason for the change.");
                    }
                }
            });
        }

        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (position != 0) {
                        // Row 0 is the placeholder, so row n maps to ReasonList.get(n-1). For
                        // example, row 2 gives the reason at index 1.
                        tagValue = ReasonList.get(position-1).getId();



                        // Only a needDescription of "1" shows the description box. Hiding the box
                        // does not clear the text already in field1.
                        if (ReasonList.get(position-1).getNeedDescription().equalsIgnoreCase("1")) {
                            _view.findViewById(R.id.scrollDesc).setVisibility(View.VISIBLE);
                        } else {
                            _view.findViewById(R.id.scrollDesc).setVisibility(View.GONE);
                        }
                    } else {
                        // Choosing the placeholder also clears the description, so no stale text
                        // stays in field1.
                        tagValue = "";
                        ((TextView)_view.findViewById(R.id.field1)).setText("");


                    }
                }
                catch (Exception e){
                    // If an exception comes after tagValue is set, such as a null needDescription,
                    // the new id is kept but the box's visibility is not changed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                tagValue = "";
            }
        });

        getReason();
        return _view;
    }
    void alertDialog() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog3);
        TextView txtMessage = (TextView)dialog.findViewById (R.id.txt_dia);
        txtMessage.setText("ARE YOU SURE?");
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_no);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        Button btnNext = (Button) dialog.findViewById(R.id.btn_yes);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                changePrimaryHCP();
            }
        });
        // The full-width layout is applied after show(), so it takes effect on the dialog's window
        // once it is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // The dialog becomes cancelable once shown, so back or an outside touch can dismiss it
        // without calling changePrimaryHCP.
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }

    void changePrimaryHCP() {
        parent.showIndicator();
        String newHCPId = "";
        try {
            // If "id" is missing, hcp_id is sent as an empty string.
            newHCPId = dataSingleton.getInstance().newPrimaryHCP.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("hcp_id", newHCPId);
            json.put("is_primary", true);
            // The reason and its description text are sent only when a reason was chosen.
            if (!TextUtils.isEmpty(tagValue)){
                json.put("cancel_reason", tagValue);
                json.put("reason", ((TextView) _view.findViewById(R.id.field1)).getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The indicator shown on entry is hidden on every response branch below.
        ARHTTPClient.post("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp",json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    parent.hideIndicator();
                    // On success the user returns to the root screen.
                    parent.popToRoot();
                } else {
                    parent.hideIndicator();
                    // Any result other than "success" gets the same generic message.
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                parent.hideIndicator();
                // The error text is built from the failure body, which may be null.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    private void deleteCurrentPrimaryHCP() {
        String reason = ((TextView) _view.findViewById(R.id.field1)).getText().toString();

        RequestParams params = new RequestParams();
        params.put("reason", reason);
        if (!TextUtils.isEmpty(tagValue)){
            params.put("cancel_reason", tagValue);
        }

        dataSingleton.getInstance().primaryHCP.avatar = "";

        ARHTTPClient.delete("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp/" +
                dataSingleton.getInstance().primaryHCP.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                if (status.equalsIgnoreCase("success")) {

                    parent.popToRoot();

                } else {
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }




    private void getReason() {
        RequestParams params = new RequestParams();
        // The indicator is hidden on both the success and failure paths, whether or not the
        // reasons parse.
        parent.showIndicator();
        ARHTTPClient.get("patient/"+"hcpcancelreason", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                Log.e("====Reason====","===========get Reason=========="+response.toString());
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    try {
                        Gson gson = new Gson();
                        ReasonDTO floor_info_response = gson.fromJson(String.valueOf(response), ReasonDTO.class);
                        ReasonList = floor_info_response.getData().getResons();
                        // A null or empty reason list leaves the spinner without an adapter.
                        // tagValue then stays empty, so continue only ever shows the prompt.
                        if (ReasonList != null
                                && ReasonList.size() > 0) {
                            // Clearing first keeps a repeat load from duplicating entries. The
                            // "Select" row at index 0 creates the offset of one used in
                            // onItemSelected.
                            mList.clear();
                            mList.add("Select");
                            for (int i = 0; i < ReasonList.size(); i++) {
                                mList.add(ReasonList.get(i).getTitle());
                            }
                            setReasonData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                parent.hideIndicator();
                // A failure is reported to the user and the request is not repeated.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });

    }

    private void setReasonData() {

        // A newly set adapter starts at row 0, the placeholder, which maps to no reason.
        ArrayAdapter<String> dataAdapter0 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mList);
        // Drop-down rows use the platform's single-choice layout, so the current reason shows as
        // checked.
        dataAdapter0.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spReason.setAdapter(dataAdapter0);


    }

}
