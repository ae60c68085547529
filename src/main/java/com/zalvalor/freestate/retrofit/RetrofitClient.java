package com.zalvalor.freestate.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.zalvalor.freestate.helpers.PrivateConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance, on PrivateConstants.apiUrl with the Gson converter. It is made
 * again only if apiUrl has changed since. Its callbacks run on the main thread, where the
 * repositories set their LiveData.
 */
public class RetrofitClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitInstance() {
        // Compared as text. Retrofit rejects a base URL whose path does not end in a slash, so
        // apiUrl must keep its trailing slash.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(PrivateConstants.apiUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(PrivateConstants.apiUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
