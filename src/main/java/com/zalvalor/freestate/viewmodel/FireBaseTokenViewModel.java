/*
 * Saves or removes a Firebase messaging token through FireBaseTokenRepository, and both calls
 * return String LiveData from that repository.
 */
package com.zalvalor.freestate.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.repository.FireBaseTokenRepository;

public class FireBaseTokenViewModel extends AndroidViewModel {

    private LiveData<String> listRemoveTokenLiveData;
    private final FireBaseTokenRepository listRepository;

    public FireBaseTokenViewModel(@NonNull Application application) {
        super(application);
        listRepository = new FireBaseTokenRepository();
    }

    /**
     * This method and saveFireBaseToken write the same field, so it holds whichever call ran last.
     */
    public LiveData<String> removeFireBaseToken(String token) {
        listRemoveTokenLiveData = listRepository.removeFireBaseToken(token);
        return listRemoveTokenLiveData;
    }

    /**
     * isEnabled is a String rather than a boolean and is forwarded as-is along with the token.
     */
    public LiveData<String> saveFireBaseToken(String token, String isEnabled) {
        listRemoveTokenLiveData = listRepository.saveFireBaseToken(token, isEnabled);
        return listRemoveTokenLiveData;
    }
}
