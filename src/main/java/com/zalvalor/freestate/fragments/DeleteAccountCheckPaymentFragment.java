/*
 * Shows the pending balance that must be paid before an account can be deleted, then starts the
 * OTP step once the payment succeeds. onCreateView binds the views and fills the name, email,
 * avatar and amount from the shared dataSingleton and the constructor argument. It then fires an
 * async subscription request whose callback stores the subscription and its default payment source
 * on the singleton. handleDefaultSource reads that source to show or hide the masked card row.
 * Tapping the next button runs payPendingPayment, which pops this screen and then either opens
 * DeleteAccountOTPFragment or shows an error toast.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.deleteaccount.GetPendingPaymentCompleteResponse;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.CheckPendingPaymentViewModel;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountCheckPaymentFragment extends Fragment implements View.OnClickListener {
    private MainActivity parent;
    private View view;
    private TextView tvName, tvEmail, tvDate, tvStatusDays, tvBillAmount;
    private ImageView imgProfile;

    /**
     * Amount shown in tvBillAmount; onCreate reloads it from the arguments bundle, so it survives
     * a re-creation that goes through the no-argument constructor.
     */
    private int totalAmount;

    /**
     * The framework uses this constructor when it re-creates the fragment; totalAmount then comes
     * only from the arguments set by the other constructor.
     */
    public DeleteAccountCheckPaymentFragment() {
    }

    /**
     * The amount is kept both in the field and in the arguments under "totalAmount", so onCreate
     * can restore it after re-creation.
     */
    public DeleteAccountCheckPaymentFragment(int totalAmount) {
        this.totalAmount = totalAmount;
        Bundle args = new Bundle();
        args.putInt("totalAmount", totalAmount);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field keeps its current value, which is 0 for an instance built
        // with the no-argument constructor.
        if (getArguments() != null) totalAmount = getArguments().getInt("totalAmount");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delete_account_check_payment, container, false);
        // The cast requires the host to be MainActivity; parent supplies the loading indicator and
        // the fragment manager used below.
        parent = (MainActivity) getActivity();
        // setUpUI must run first, because setHeaderTitle and the subscription callback both look
        // up child views through the inflated view.
        setUpUI();
        setHeaderTitle();
        // The request is asynchronous, so the card row is filled in later by handleDefaultSource,
        // after the view has been returned.
        getSubscription();
        return view;
    }

    private void setHeaderTitle() {
        TextView title = view.findViewById(R.id.head_text);
        title.setText(getResources().getString(R.string.pending_payment));
    }

    private void setUpUI() {
        tvName = view.findViewById(R.id.tvName);
        tvEmail = view.findViewById(R.id.tvEmail);
        imgProfile = view.findViewById(R.id.imgProfile);
        tvDate = view.findViewById(R.id.tvDate);
        tvStatusDays = view.findViewById(R.id.tvStatusDays);
        tvBillAmount = view.findViewById(R.id.tvBillAmount);
        view.findViewById(R.id.head_back).setOnClickListener(this);
        view.findViewById(R.id.btnNext).setOnClickListener(this);


        setUserDetails();

    }

    private void setUserDetails() {
        tvName.setText(dataSingleton.getInstance().currentPatient.getName());
        tvEmail.setText(dataSingleton.getInstance().currentPatient.getEmail());
        loadImage(imgProfile);
        // The int is formatted as plain text, so a totalAmount of 25 becomes "25" in the
        // amount_dynamic_text string, with no currency formatting added here.
        tvBillAmount.setText(getString(R.string.amount_dynamic_text, String.valueOf(totalAmount)));
    }

    /**
     * Shows the cached avatar bitmap at once if one exists, then, when profileImage is non-empty,
     * loads that URL with disk caching. The finished bitmap is saved back on the singleton so
     * later screens can show it without waiting. profileImage must not be null, because isEmpty is
     * called on it.
     */
    public void loadImage(final ImageView img) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .build();
        if (dataSingleton.getInstance().profileAvatar != null) {
            img.setImageBitmap(dataSingleton.getInstance().profileAvatar);
        }
        if (!dataSingleton.getInstance().profileImage.isEmpty()) {
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options);
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    dataSingleton.getInstance().profileAvatar = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * The indicator stays up until the observer receives its first value.
     */
    private void payPendingPayment() {
        parent.showIndicator();
        // Scoping the provider to this fragment means repeated taps reuse the same view model
        // instance.
        CheckPendingPaymentViewModel mViewModel = new ViewModelProvider(DeleteAccountCheckPaymentFragment.this).get(CheckPendingPaymentViewModel.class);
        // The observer is tied to the view lifecycle, so it stops receiving results once this view
        // is destroyed.
        mViewModel.payOutstandingPendingPayment(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object response) {
                // The indicator is hidden before the null check, so it is cleared even when no
                // response arrives.
                parent.hideIndicator();
                if (response != null) {
                    // The response is turned into a string and then parsed, so any object whose
                    // toString gives the expected JSON can be handled here.
                    GetPendingPaymentCompleteResponse model = new Gson().fromJson(response.toString(), GetPendingPaymentCompleteResponse.class);
                    GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse======="+response);
                    // Results other than "success" or "error" leave the screen unchanged apart
                    // from hiding the indicator.
                    if(model.getResult().equalsIgnoreCase("success")){
                        // This screen is popped first, so dismissing the OTP dialog does not bring
                        // the payment screen back.
                        parent.getSupportFragmentManager().popBackStack();
                        new DeleteAccountOTPFragment().show(parent.getSupportFragmentManager(),"deleteAccountOTPFragment");
                    }else if(model.getResult().equalsIgnoreCase("error")){
                        parent.getSupportFragmentManager().popBackStack();
                        Toast.makeText(getActivity(), getString(R.string.unable_proceed_plz_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_back) {
            parent.getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.btnNext) {
            payPendingPayment();
        }
    }

    /**
     * Requests the patient's subscription together with its customer record. Only a "success"
     * result updates the singleton and redraws the card row.
     */
    private void getSubscription() {
        RequestParams params = new RequestParams();
        ARHTTPClient.get("subscription?patient="+dataSingleton.getInstance().currentPatient.getId()+"&with_customer=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Starting from an empty string means a missing "result" key fails the success
                // check instead of throwing.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(result.equalsIgnoreCase("success")){
                    // The source is cleared before parsing, so a payload without
                    // customer.default_source leaves it null and handleDefaultSource does nothing.
                    dataSingleton.getInstance().currentSubscriptionSource = null;
                    try {
                        JSONArray subArray = response.getJSONObject("data").getJSONArray("subscription");
                        // Only the first subscription in the array is used.
                        dataSingleton.getInstance().currentSubcription = subArray.getJSONObject(0);
                        dataSingleton.getInstance().currentSubscriptionSource = dataSingleton.getInstance().currentSubcription.getJSONObject("customer").getJSONObject("default_source");

                    } catch (JSONException e) {

                        // If any key is missing, including a missing customer after the
                        // subscription was already read, the stored subscription is reset to null.
                        dataSingleton.getInstance().currentSubcription = null;
                        e.printStackTrace();
                    }

                    handleDefaultSource();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                ArrayList<HCP> tempHCPsArray = dataSingleton.getInstance().hcpsArray;

            }

        });
    }
    /**
     * When the source's "object" contains "bank_account", the card row is hidden. Otherwise it
     * shows the last four digits and month/year with no zero padding; for example, last4 "1234"
     * with exp_month 7 gives "**** **** **** 1234" and "7/" followed by the year. A null source
     * leaves the row's visibility as it is in the layout.
     */
    private void handleDefaultSource() {
        if( dataSingleton.getInstance().currentSubscriptionSource != null){
            try {

                if(!dataSingleton.getInstance().currentSubscriptionSource.getString("object").contains("bank_account")){
                    view.findViewById(R.id.ccview).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.ccnum)).setText("**** **** **** "+dataSingleton.getInstance().currentSubscriptionSource.getString("last4"));
                    ((TextView)view.findViewById(R.id.ccdate)).setText(dataSingleton.getInstance().currentSubscriptionSource.getInt("exp_month")+"/"+dataSingleton.getInstance().currentSubscriptionSource.getInt("exp_year"));

                }else{
                    view.findViewById(R.id.ccview).setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                // A missing field after the row has been made visible leaves it shown with only
                // the values that were set before the failure.
                e.printStackTrace();
            }
        }
    }
}
