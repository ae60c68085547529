/*
 * Registers or removes this device's push token. Both public methods build a JSON body with
 * tokenBody, send it through their own Retrofit service with the bearer token and
 * PrivateConstants.authToken, and return the LiveData from
 * SubscriptionDetailsRepository.responseText. They differ only in endpoint and in whether
 * isEnabled is given.
 */
package com.zalvalor.freestate.repository;

import android.os.Build;

import androidx.lifecycle.LiveData;

import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.retrofit.RetrofitApiService;
import com.zalvalor.freestate.retrofit.RetrofitClient;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Repository for registering and removing this device's push token; returns the raw response
 * text, or null on failure.
 */
public class FireBaseTokenRepository {

    private final RetrofitApiService.SaveFireBaseToken saveRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.SaveFireBaseToken.class);
    private final RetrofitApiService.RemoveFireBaseToken removeRequest = RetrofitClient.getRetrofitInstance().create(RetrofitApiService.RemoveFireBaseToken.class);

    public LiveData<String> removeFireBaseToken(String token) {
        return SubscriptionDetailsRepository.responseText(removeRequest.removeFireBaseToken(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, tokenBody(token, null)));
    }

    public LiveData<String> saveFireBaseToken(String token, String isEnabled) {
        // Passing null for isEnabled here also sends the short body, with the same keys as a
        // removal.
        return SubscriptionDetailsRepository.responseText(saveRequest.saveFireBaseToken(ARHTTPClient.getBearerToken(), PrivateConstants.authToken, tokenBody(token, isEnabled)));
    }

    /*
     * The keys the loopj calls of push/register-device and push/deregister-device send
     * */
    private RequestBody tokenBody(String token, String isEnabled) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Android's JSONObject removes a key put with a null value, so a null token leaves
            // registration_token out instead of sending JSON null.
            jsonObject.put("registration_token", token);
            jsonObject.put("device", "android");
            jsonObject.put("version", dataSingleton.getInstance().getAppVersion());
            if (isEnabled != null) {
                // Manufacturer and model joined by one space, e.g. manufacturer M and model X give
                // "M X".
                jsonObject.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                jsonObject.put("notification_enabled", isEnabled);
            }
        } catch (Exception e) {
            // After a failure the body is still sent, with whatever keys were put before it.
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), String.valueOf(jsonObject));
    }
}
