/*
 * Runs the screen where a patient removes a doctor from their list of doctors. When the view is
 * created, it hides the header controls and shows a back button. It then fetches removal reasons
 * from the server into a spinner whose first entry is a "Select" placeholder, and keeps the chosen
 * reason's id in tagValue. The continue button needs a chosen reason; it opens a confirmation
 * dialog and then sends a DELETE for the doctor held in dataSingleton.hcpToDelete, popping back on
 * success. A second chain, alertDialog, then changePrimaryHCP, then deleteCurrentPrimaryHCP, makes
 * another doctor primary, deletes the current primary and returns to the root screen.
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
import com.zalvalor.freestate.models.HCP;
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

public class RemoveDoctorFragment extends Fragment {
    /**
     * Set in onCreateView and used by every click and network callback to show dialogs, toggle the
     * progress indicator and navigate.
     */
    MainActivity parent;
    View _view;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Display options for loadImage2, which cache downloaded images on disk.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    /**
     * Stores the URL in dataSingleton.hcpImage before starting the load. The listener callbacks
     * are empty, so a failed or cancelled load leaves the ImageView unchanged and reports nothing.
     */
    public void loadImage2(ImageView img, String url){
        // load image here
        dataSingleton.getInstance().hcpImage = url;
        this.imageLoader.displayImage(url, img, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }
    private Spinner spReason;
    /**
     * Holds the server id of the selected reason. It is empty when the placeholder is selected,
     * and the continue button checks it before deleting.
     */
    String tagValue;
    /**
     * Spinner titles: index 0 is "Select" and index i+1 is ReasonList.get(i).getTitle(), so
     * spinner positions are offset by one from ReasonList.
     */
    List<String> mList;
    /**
     * Filled from the server response in getReason; it stays null until that request succeeds.
     */
    List<Reson> ReasonList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_remove_doctor, container, false);
        // The cast assumes the hosting activity is MainActivity; any other host throws
        // ClassCastException here.
        parent = (MainActivity) getActivity();
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        mList = new ArrayList<>();
        spReason = (Spinner) _view.findViewById(R.id.spReason);
        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The continue button only goes on to the confirmation dialog once a real reason
                // has been chosen; with the placeholder selected it shows a prompt instead.
                if(!TextUtils.isEmpty(tagValue))
                    deleteDoctor();
                else
                    parent.simpleDialog("Please select reason to remove doctor.");

            }
        });
        // hcpToDelete must be set in dataSingleton before this fragment is shown; if it is null,
        // reading its name throws.
        HCP hcp = dataSingleton.getInstance().hcpToDelete;
        final String name = hcp.name;
        TextView newname = (TextView)_view.findViewById(R.id.newname);
        newname.setText("Please let us know why you wish to remove " + name + " from your list of doctors");

        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Position 0 is the "Select" placeholder. Other positions are mapped back by
                    // subtracting one, e.g. position 2 reads ReasonList.get(1).
                    if(position != 0){
                        tagValue = ReasonList.get(position-1).getId();
                        // A reason whose needDescription is "1" shows the description box
                        // (scrollDesc); any other value hides it.
                        if (ReasonList.get(position-1).getNeedDescription().equalsIgnoreCase("1")) {
                            _view.findViewById(R.id.scrollDesc).setVisibility(View.VISIBLE);
                        } else {
                            _view.findViewById(R.id.scrollDesc).setVisibility(View.GONE);
                        }
                    } else {
                        // Choosing the placeholder clears both the reason id and any typed
                        // description.
                        tagValue = "";
                        ((TextView)_view.findViewById(R.id.field1)).setText("");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                tagValue = "";
            }
        });
        // The request is asynchronous, so the spinner has no adapter until the response arrives
        // and setReasonData runs.
        getReason();
        return _view;
    }

    private  void  deleteDoctor() {
        // Builds a confirmation dialog. Only the Yes button goes on to deleteDoctorConfirm; No
        // just dismisses it.
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);
        TextView txt = dialog.findViewById(R.id.txt_dia);
        txt.setText("ARE YOU SURE YOU WANT TO REMOVE THIS DOCTOR?");
        Button dialogButtonNo = (Button) dialog.findViewById(R.id.btn_no);
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button dialogButtonYes = (Button) dialog.findViewById(R.id.btn_yes);
        // if button is clicked, close the custom dialog
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // hcpToDelete is read again at click time rather than captured when the dialog was
                // built.
                deleteDoctorConfirm(dataSingleton.getInstance().hcpToDelete);
            }
        });
        // The window attributes are copied so only the width and height change: full screen width
        // and height fitted to the content. They are applied after show().
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // Made cancelable again after showing, so the back key can dismiss the dialog.
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(wmlp);
    }

    /**
     * Sends the description text from field1 as "reason" even when the description box is hidden,
     * and adds "cancel_reason" only when a reason id is set. For example, patient id 12 and doctor
     * id 5 give the path "patient/12/hcp/5".
     */
    private void deleteDoctorConfirm ( HCP hcp) {
        String reason = ((TextView)_view.findViewById(R.id.field1)).getText().toString();
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        if (!TextUtils.isEmpty(tagValue))
            params.put("cancel_reason", tagValue);
        parent.showIndicator();
        ARHTTPClient.delete("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp/" + hcp.id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB db = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String status = "";
                try {
                    // If "result" is missing, status stays empty and the response is handled as a
                    // failure.
                    status = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                // The screen is popped only when "result" is "success"; otherwise a message is
                // shown and the screen stays.
                if (status.equalsIgnoreCase("success")) {
                    parent.getSupportFragmentManager().popBackStack();
                } else {
                    parent.simpleDialog("Please try again later");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // On an HTTP failure, the message shown is built by Global.getErrorString from the
                // error body.
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }
    /**
     * Same dialog layout and sizing as deleteDoctor, but its Yes button starts changePrimaryHCP.
     */
    void alertDialog() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog3);
        TextView txt = dialog.findViewById(R.id.txt_dia);
        txt.setText("ARE YOU SURE?");
        Button dialogButtonNo = (Button) dialog.findViewById(R.id.btn_no);
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button dialogButtonYes = (Button) dialog.findViewById(R.id.btn_yes);
        // if button is clicked, close the custom dialog
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                changePrimaryHCP();
            }
        });
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(wmlp);
    }
    /**
     * Shows the indicator and posts {"hcp_id": id, "is_primary": true} for the patient, taking id
     * from dataSingleton.newPrimaryHCP. If newPrimaryHCP has no "id", an empty hcp_id is sent.
     */
    void changePrimaryHCP() {
        parent.showIndicator();

        JSONObject json = new JSONObject();

        String id = "";
        try {id = dataSingleton.getInstance().newPrimaryHCP.getString("id");} catch (JSONException e) {e.printStackTrace();}
        try {
            json.put("hcp_id", id);
            json.put("is_primary", true);
        }catch(JSONException e){
            e.printStackTrace();
        }
        ARHTTPClient.post("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp" , json, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB db = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {
                    // The delete of the old primary is started first, but the indicator is hidden
                    // and popToRoot runs straight away, without waiting for the delete's response.
                    // That response later hides the indicator and calls popToRoot again on
                    // success, or shows the retry message.
                    deleteCurrentPrimaryHCP();
                    parent.hideIndicator();
                    parent.popToRoot();
                } else {
                    parent.hideIndicator();
                    parent.simpleDialog("Please try again later");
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
     * Deletes the doctor in dataSingleton.primaryHCP, sending the field1 text as "reason". No
     * "cancel_reason" is sent on this path.
     */
    private void deleteCurrentPrimaryHCP() {
        String reason = ((TextView)_view.findViewById(R.id.field1)).getText().toString();
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        // The cached avatar is cleared before the request is sent, so it stays cleared even if the
        // delete fails.
        dataSingleton.getInstance().primaryHCP.avatar = "";
        ARHTTPClient.delete("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp/" + dataSingleton.getInstance().primaryHCP.id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB db = new TinyDB(parent);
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog(Global.getErrorString(errorResponse));
            }
        });
    }

    /**
     * Fetches the reason list and shows the indicator until any response arrives. A response whose
     * "result" is not "success" hides the indicator and shows nothing else.
     */
    private void getReason() {
        RequestParams params = new RequestParams();
        parent.showIndicator();
        ARHTTPClient.get("patient/hcpcancelreason", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parent.hideIndicator();
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("success")) {

                    try {
                        Gson gson = new Gson();
                        String jsonInString = String.valueOf(response);
                        // The whole response is turned back into a string and parsed by Gson into
                        // ReasonDTO. A missing data object throws, and the catch below ignores it.
                        ReasonDTO obj = gson.fromJson(jsonInString,ReasonDTO.class);
                        ReasonList = obj.getData().getResons();
                        // A null or empty list leaves mList and the spinner unchanged. Otherwise
                        // mList is rebuilt with the placeholder first.
                        if (ReasonList != null && ReasonList.size() > 0){
                            mList.clear();
                            mList.add("Select");
                            for (int i = 0; i < ReasonList.size(); i++){
                                mList.add(ReasonList.get(i).getTitle());
                            }
                            setReasonData();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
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
        // Wraps mList in an adapter; the dropdown uses single-choice rows. getActivity() must
        // still be attached when the response arrives.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, mList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        spReason.setAdapter(dataAdapter);
    }
}
