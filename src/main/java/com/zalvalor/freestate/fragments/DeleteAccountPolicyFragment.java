/*
 * Shows the account-deletion policy and lets the current patient start deleting their account
 * after ticking an agreement box. On creation, it loads the policy HTML into a WebView and fetches
 * the patient's pending charges into totalAmount. Submit needs the box ticked and then a yes/no
 * alert; yes fetches the pending charges again and routes to DeleteAccountCheckPaymentFragment
 * with the amount, or to the DeleteAccountOTPFragment dialog. Both fetches go through the
 * CheckPendingPaymentViewModel created in initialization, so that must run before any submit.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.interfaces.GlobalDialogAlertClickEvent;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalDialogAlert;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.CheckPendingPaymentViewModel;
import com.zalvalor.freestate.viewmodel.DeleteAccountPolicyViewModel;

public class DeleteAccountPolicyFragment extends Fragment implements View.OnClickListener {

    private View view;
    private MainActivity parent;

    private TextView tvTerms, tvTitle;
    private CheckBox chkBoxAgree;

    private WebView webDesc;

    /**
     * Stays null until initialization assigns it; checkPendingPayment relies on that having
     * happened.
     */
    private CheckPendingPaymentViewModel checkPendingPaymentViewModel;
    /**
     * Assigned only when a response reports a positive amount, so once it is positive it never
     * goes back to 0 in this fragment instance.
     */
    private int totalAmount;

    public DeleteAccountPolicyFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored, and the fragment gets an empty argument bundle.
     */
    public static DeleteAccountPolicyFragment newInstance(String param1, String param2) {
        DeleteAccountPolicyFragment fragment = new DeleteAccountPolicyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delete_account_policy, container, false);
        parent = (MainActivity) getActivity();

        // Views are bound first because the policy observer writes to tvTitle, tvTerms and
        // webDesc.
        setUpUI();
        setHeaderTitle();
        initialization();
        deleteAccountPolicy();

        return view;
    }

    private void setUpUI() {
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTerms = view.findViewById(R.id.tvTerms);
        webDesc = view.findViewById(R.id.webDesc);
        chkBoxAgree = view.findViewById(R.id.chkBoxAgree);

        view.findViewById(R.id.head_back).setOnClickListener(this);
        view.findViewById(R.id.btnSubmit).setOnClickListener(this);


        // The terms text is set even though the next lines hide it in favour of the web view.
        GlobalMethods.setHTMLText(tvTerms,getString(R.string.delete_account_info_terms));

        tvTitle.setVisibility(View.GONE);
        tvTerms.setVisibility(View.GONE);
        webDesc.setVisibility(View.VISIBLE);


        // The checkbox only changes the Submit background; Submit stays clickable, and onClick
        // checks the box state itself.
        chkBoxAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked){
                    view.findViewById(R.id.btnSubmit).setBackgroundResource(R.drawable.bg_button_blue);
                }else{
                    view.findViewById(R.id.btnSubmit).setBackgroundResource(R.drawable.bg_button_gray);
                }
            }
        });
    }

    private void setHeaderTitle(){
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.delete_account_policy));
    }

    @Override public void onClick(View view) {
        if (view.getId() == R.id.head_back){
            parent.getSupportFragmentManager().popBackStack();
        }else if (view.getId() == R.id.btnSubmit){
            // An unticked box shows a simple dialog, and no request is made.
            if(!chkBoxAgree.isChecked()){
                parent.simpleDialog(getString(R.string.agree_delete_account_policy));
            }else{
                deleteAccountConfirmation();
            }
        }
    }

    //region Delete Account Confirmation
    private void deleteAccountConfirmation() {

        // Only the positive choice continues; the negative choice leaves the screen as it is.
        GlobalDialogAlert.getInstance().globalDialogAlert(new GlobalDialogAlertClickEvent() {
            @Override
            public void onClickPosValue(String className, int value, Object obj) {
                checkPendingPayment();
            }

            @Override
            public void onClickNegativeValue(String className, int value, Object obj) {

            }
        }, parent, getString(R.string.delete_account), getString(R.string.you_want_to_delete_account), getString(R.string.yes),getString(R.string.no), "", R.drawable.ic_warning_yellow);
    }

    /**
     * The route is chosen inside the observer, once this new response has arrived.
     */
    private void checkPendingPayment(){

        // A new observer is attached each time the user confirms.
        checkPendingPaymentViewModel.getPendingPayment(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), response -> {
            if(response != null) {
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                // For example, a total of 250 sets totalAmount to 250 and opens the payment screen
                // with 250. A total of 0 leaves any earlier positive value in place, so the OTP
                // dialog opens only if no positive amount was ever seen.
                if(response.getData().getPendingCharges().getTotalAmount() > 0){
                    totalAmount = response.getData().getPendingCharges().getTotalAmount();
                }

                // A positive amount routes to the payment screen. Otherwise the OTP dialog opens.
                if(totalAmount > 0){
                    parent.replaceFragmentAddBackstack(new DeleteAccountCheckPaymentFragment(totalAmount));
                }else{
                    DeleteAccountOTPFragment fragment = new DeleteAccountOTPFragment();
                    // The dialog is shown on the activity's fragment manager under a fixed tag,
                    // not as a child of this fragment.
                    fragment.show(parent.getSupportFragmentManager(), "deleteAccountOTPFragment");
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.server_error_plz_try_again), Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region Pending Payment
    private void initialization() {
        // Scoped to this fragment, so checkPendingPayment reuses this same instance later.
        checkPendingPaymentViewModel = new ViewModelProvider(this).get(CheckPendingPaymentViewModel.class);
        checkPendingPaymentViewModel.getPendingPayment(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), response -> {
            if(response != null) {
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                // This prefetch only records a positive amount; a null response here shows no
                // error, unlike in checkPendingPayment.
                if(response.getData().getPendingCharges().getTotalAmount() > 0){
                    totalAmount = response.getData().getPendingCharges().getTotalAmount();
                }
            }
        });
    }

    //endregion

    // region Delete Account Policy
    private void deleteAccountPolicy() {
        // The indicator is hidden as soon as any response, even a null one, reaches the observer.
        parent.showIndicator();
        DeleteAccountPolicyViewModel viewModel = new ViewModelProvider(this).get(DeleteAccountPolicyViewModel.class);
        viewModel.deleteAccountPolicy().observe(getViewLifecycleOwner(), response -> {
            parent.hideIndicator();
            if(response != null) {
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + response);
                if(response.getResult().equalsIgnoreCase("success")){
                    // Empty content leaves the web view showing nothing.
                    if(!TextUtils.isEmpty(response.getData().getContent())){
                        tvTitle.setVisibility(View.GONE);
                        tvTerms.setVisibility(View.GONE);
                        webDesc.setVisibility(View.VISIBLE);
                        // With a null base URL, the HTML is rendered as UTF-8 text with no site to
                        // resolve relative links against.
                        webDesc.loadDataWithBaseURL(null, response.getData().getContent(), "text/html", "UTF-8", null);
                    }

                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.server_error_plz_try_again), Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion
}
