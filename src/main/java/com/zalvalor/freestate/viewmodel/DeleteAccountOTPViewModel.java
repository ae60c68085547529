/*
 * Drives the OTP steps of the delete-account flow through DeleteAccountOTPRepository: request a
 * code, resend it if needed, then verify what the user typed. Each step returns the repository's
 * LiveData and stores it in its own field.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.models.deleteaccount.GetOTPData;
import com.zalvalor.freestate.models.deleteaccount.VerifyOTPData;
import com.zalvalor.freestate.repository.DeleteAccountOTPRepository;

public class DeleteAccountOTPViewModel extends AndroidViewModel {
    private LiveData<GetOTPData> listGetOtpResponseLiveData;
    private LiveData<GetOTPData> listResendOtpLiveData;
    private LiveData<VerifyOTPData> listVerifyOtpLiveData;
    private final DeleteAccountOTPRepository listRepository;

    public DeleteAccountOTPViewModel(@NonNull Application application) {
        super(application);
        listRepository = new DeleteAccountOTPRepository();
    }

    /**
     * Takes no patient id, unlike the other account calls, so whatever identifies the user must
     * come from the repository itself.
     */
    public LiveData<GetOTPData> getOTPData() {
        listGetOtpResponseLiveData = listRepository.getOTPDetails();
        return listGetOtpResponseLiveData;
    }

    public LiveData<GetOTPData> resendOTPData() {
        listResendOtpLiveData = listRepository.resendOTPDetails();
        return listResendOtpLiveData;
    }

    /**
     * The otp string is passed through unchanged, with no format or length check here.
     */
    public LiveData<VerifyOTPData> verifyOTPData(String otp) {
        listVerifyOtpLiveData = listRepository.verifyOTPDetails(otp);
        return listVerifyOtpLiveData;
    }

}
