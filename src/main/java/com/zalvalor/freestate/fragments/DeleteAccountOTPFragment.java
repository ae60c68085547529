/*
 * Shows a cancelable dialog that asks the current patient for a one-time code sent to their phone
 * and, once the code is confirmed, deletes their account. When the view is created, it observes
 * OTP data from DeleteAccountOTPViewModel while a busy indicator is shown, and Resend asks the
 * same view model for another code. Verify checks the entry locally and sends it for verification;
 * only a verified code leads to deleteAccount. On success, deleteAccount stamps the patient's
 * deletion time and moves on to DeleteAccountInformationFragment. The patient's phone and id come
 * from dataSingleton's currentPatient, so it must be set before this dialog opens.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.DeleteAccountOTPViewModel;
import com.zalvalor.freestate.viewmodel.DeleteAccountViewModel;
import com.zalvalor.freestate.views.OtpEditText;

import java.util.Calendar;
import java.util.Objects;

public class DeleteAccountOTPFragment extends DialogFragment implements View.OnClickListener {

    private View view;
    /**
     * Host activity, used for the busy indicator and for navigation; the cast in onCreateView
     * throws ClassCastException if a different activity hosts this dialog.
     */
    private MainActivity parent;

    private TextView tvMobileLbl;
    private OtpEditText edtOtp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delete_account_o_t_p, container, false);
        parent = (MainActivity) getActivity();
        // Both steps read the view and parent fields, so they must run after the two assignments
        // above.
        setUpUI();
        initialization();

        return view;
    }

    private void setUpUI() {
        tvMobileLbl = view.findViewById(R.id.tvMobileLbl);
        edtOtp = view.findViewById(R.id.edtOtp);

        view.findViewById(R.id.tvResend).setOnClickListener(this);
        view.findViewById(R.id.btnVerify).setOnClickListener(this);
        view.findViewById(R.id.btnNext).setOnClickListener(this);

        // Back or an outside tap closes the dialog without deleting anything.
        setCancelable(true);

        // The phone number is filled into a formatted string resource; a null currentPatient would
        // throw here.
        tvMobileLbl.setText(getString(R.string.please_enter_otp_sent_phone_dynamic,dataSingleton.getInstance().currentPatient.getPhone()));

        edtOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable otp) {
                int len = Objects.requireNonNull(edtOtp.getText()).toString().trim().length();
            }
        });

    }

    private void setHeaderTitle(){
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.delete_account));
    }

    private void initialization() {
        // The indicator is hidden inside the observer, so it stays up until the first OTP result
        // arrives.
        parent.showIndicator();
        // ViewModelProvider(this) scopes the view model to this fragment, so initialization,
        // resendOTP and verifyOTP all get the same instance.
        DeleteAccountOTPViewModel viewModel = new ViewModelProvider(this).get(DeleteAccountOTPViewModel.class);
        // Observing with the view lifecycle owner stops delivery once the dialog's view is
        // destroyed.
        viewModel.getOTPData().observe(getViewLifecycleOwner(), data -> {
            parent.hideIndicator();
            if (data != null) {
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + data);
            }
        });
    }

    private void deleteAccount(){
        parent.showIndicator();
        // A new observer is attached on each call, that is, once per successful verification.
        DeleteAccountViewModel viewModel = new ViewModelProvider(this).get(DeleteAccountViewModel.class);
        viewModel.deleteUserAccount(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), data -> {
            parent.hideIndicator();
            if (data != null) {
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + data);
                // Only "success" and "error" results are handled; any other result just hides the
                // indicator.
                if(data.getResult().equalsIgnoreCase("success")){

                    if(data.getData().getDeleted()){
                        // Dismissing first keeps the dialog from staying on top of the information
                        // screen that replaces the content.
                        dismiss();
                        // The deletion time is stored as Unix seconds in a String; for example,
                        // 1700000000123 ms divided by 1000 gives "1700000000".
                        dataSingleton.getInstance().currentPatient.setDeleted_at(String.valueOf((Calendar.getInstance().getTimeInMillis())/1000));
                        parent.replaceFragmentAddBackstack(new DeleteAccountInformationFragment());
                    }

                } else if(data.getResult().equalsIgnoreCase("error")) {
                    dismiss();
                    Toast.makeText(getActivity(), getString(R.string.delete_account_failed), Toast.LENGTH_LONG).show();
                }
            }else {
                // A null response is treated as a server failure.
                Toast.makeText(getActivity(), getString(R.string.server_error_plz_try_again), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void resendOTP(){
        // Unlike the other calls, no busy indicator is shown while the code is resent.
        DeleteAccountOTPViewModel viewModel = new ViewModelProvider(this).get(DeleteAccountOTPViewModel.class);
        viewModel.resendOTPData().observe(getViewLifecycleOwner(), data -> {
            if(data != null) {
                if(data.getResult().equalsIgnoreCase("success")) {
                    // A smsSent value of "success" shows the localized confirmation; any other
                    // value is shown to the user as the server sent it.
                    Toast.makeText(getActivity(), data.getData().getSmsSent().equalsIgnoreCase("success")? getString(R.string.otp_sent_success): data.getData().getSmsSent(), Toast.LENGTH_SHORT).show();
                }else if (data.getResult().equalsIgnoreCase("error")){
                    Toast.makeText(getActivity(), data.getData().getSmsSent(), Toast.LENGTH_LONG).show();
                }

                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + data);
            } else {
                Toast.makeText(getActivity(), getString(R.string.server_error_plz_try_again), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void verifyOTP(){
        parent.showIndicator();
        DeleteAccountOTPViewModel viewModel = new ViewModelProvider(this).get(DeleteAccountOTPViewModel.class);
        // The raw, untrimmed text is sent, which matches what the length check in onClick
        // measured.
        viewModel.verifyOTPData(Objects.requireNonNull(edtOtp.getText()).toString()).observe(getViewLifecycleOwner(), data -> {
            parent.hideIndicator();
            if(data != null) {
                if(data.getResult().equalsIgnoreCase("success")){

                    if(data.getData().getOtpVerification().equalsIgnoreCase("success")){
                        // Only a verified code proceeds; deleteAccount then shows the indicator
                        // again for the second request.
                        deleteAccount();
                    }

                }else if(data.getResult().equalsIgnoreCase("error")) {
                    // On an error result, the server's message is shown as is.
                    Toast.makeText(getActivity(), data.getData().getMessage(), Toast.LENGTH_LONG).show();
                }
                GlobalMethods.GlobalLogs("========getResponse==========", "=========getResponse=======" + data);
            } else {
                Toast.makeText(getActivity(), getString(R.string.server_error_plz_try_again), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override public void onClick(View view) {

        if (view.getId() == R.id.head_back){
            parent.getSupportFragmentManager().popBackStack();
        }else if (view.getId() == R.id.tvResend){
            resendOTP();
        }else if (view.getId() == R.id.btnVerify){
            // Empty input asks for a code, and fewer than 4 characters is rejected; for example,
            // "123" is refused, while "1234" or longer goes on to verifyOTP.
            if(TextUtils.isEmpty(Objects.requireNonNull(edtOtp.getText()).toString())){
                Toast.makeText(getActivity(), getString(R.string.plz_enter_otp), Toast.LENGTH_LONG).show();
            } else if(edtOtp.getText().toString().length() < 4){
                Toast.makeText(getActivity(), getString(R.string.plz_enter_valid_otp), Toast.LENGTH_LONG).show();
            } else {
                verifyOTP();
            }
        }else if (view.getId() == R.id.btnNext){
            // Next closes the dialog and takes no other action.
            dismiss();
        }
    }
}
