package com.zalvalor.freestate.retrofit;

import com.zalvalor.freestate.helpers.PrivateConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance, on PrivateConstants.apiUrl with the Gson converter. It is made
 * again only if apiUrl has changed since.
 */
public class RetrofitClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitInstance() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(PrivateConstants.apiUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(PrivateConstants.apiUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
