/*
 * Wraps CheckPendingPaymentRepository for the UI: one call looks up a patient's pending charges
 * and another asks to pay them, each handing back the repository's LiveData. Both use the
 * repository built in the constructor.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.models.deleteaccount.GetPendingChargesResponse;
import com.zalvalor.freestate.repository.CheckPendingPaymentRepository;

public class CheckPendingPaymentViewModel extends AndroidViewModel {

    private LiveData<GetPendingChargesResponse> listPendingPaymentLiveData;
    private LiveData<Object> listPayPendingPaymentLiveData;
    private final CheckPendingPaymentRepository listRepository;

    public CheckPendingPaymentViewModel(@NonNull Application application) {
        super(application);
        listRepository = new CheckPendingPaymentRepository();
    }

    /**
     * The result is typed GetPendingChargesResponse, and the field keeps only the LiveData from
     * the most recent lookup.
     */
    public LiveData<GetPendingChargesResponse> getPendingPayment(String patientId) {
        listPendingPaymentLiveData = listRepository.getPendingPayment(patientId);
        return listPendingPaymentLiveData;
    }

    /**
     * Returns LiveData of plain Object, so callers must cast or inspect the result themselves.
     */
    public LiveData<Object> payOutstandingPendingPayment(String patientId) {
        listPayPendingPaymentLiveData = listRepository.payOutstandingPendingPayment(patientId);
        return listPayPendingPaymentLiveData;
    }

}
