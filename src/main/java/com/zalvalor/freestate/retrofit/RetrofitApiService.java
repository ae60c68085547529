/*
 * Declares backend endpoints as separate one-method Retrofit interfaces, each turned into a
 * working client by calling create on the shared Retrofit instance, as the profile repository
 * does. Every method takes the Authorization header and the X-AUTH-TOKEN header as its first two
 * arguments, so callers must supply both on each request. Paths are relative and resolve against
 * the Retrofit instance's base URL. Responses are either mapped model types or a raw ResponseBody
 * that the caller parses itself.
 */
package com.zalvalor.freestate.retrofit;

import com.zalvalor.freestate.models.GetPatientProfileDetailsResponse;
import com.zalvalor.freestate.models.deleteaccount.DeleteAccountData;
import com.zalvalor.freestate.models.deleteaccount.GetDeletePolicyResponse;
import com.zalvalor.freestate.models.deleteaccount.GetDownloadNotesReportsResponse;
import com.zalvalor.freestate.models.deleteaccount.GetOTPData;
import com.zalvalor.freestate.models.deleteaccount.GetPendingChargesResponse;
import com.zalvalor.freestate.models.deleteaccount.VerifyOTPData;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Only a namespace for the nested interfaces; it has no fields or methods of its own.
 */
public class RetrofitApiService {

    /**
     * Posts a JSON body the caller builds to push/register-device.
     */
    public interface SaveFireBaseToken {
        @Headers("Content-Type: application/json")
        @POST("push/register-device")
        Call<ResponseBody> saveFireBaseToken(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Body RequestBody jstring);
    }

    public interface RemoveFireBaseToken {
        @HTTP(method = "DELETE", path = "push/deregister-device", hasBody = true)//Remove Firebase Token
        Call<ResponseBody> removeFireBaseToken(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Body RequestBody jsonelement);
    }

    public interface PayOutstandingPendingPayment {
        @Headers("Content-Type: application/json")
        @POST("subscription/delete-account/pending-amount")
        Call<ResponseBody> payOutstandingPendingPayment(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Body RequestBody jstring);
    }

    public interface CheckPendingPaymentDeleteAccount {
        /**
         * The value passed as user_id is sent as the query parameter hcp; a null value drops the
         * parameter, since Retrofit omits null query values.
         */
        @GET("patient/delete-account/pending-amount")
        Call<GetPendingChargesResponse> getPendingPayment(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Query("hcp") String user_id);
    }

    public interface RestoreDeleteAccount {
        @Headers("Content-Type: application/json")
        @PUT("patient/restore-account/{id}")
        Call<ResponseBody> restoreDeleteAccount(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth,@Path("id") String user_id, @Body RequestBody jstring);
    }

    public interface DeleteAccount {
        /**
         * The argument named hcp fills {patient_id}; this DELETE carries no body.
         */
        @DELETE("patient/{patient_id}")
        Call<DeleteAccountData> deleteAccount(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Path("patient_id") String hcp);
    }
    public interface VerifyOTPForDeleteAccount {
        @Headers("Content-Type: application/json")
        @POST("patient/delete-account/verify-otp")
        Call<VerifyOTPData> postVerifyOTP(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Body RequestBody jstring);
    }

    /**
     * Same send-otp endpoint and signature as GetOTPForDeleteAccount, so the two send identical
     * requests.
     */
    public interface ResendOTPForDeleteAccount {
        @GET("patient/delete-account/send-otp")
        Call<GetOTPData> getOTP(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth);
    }

    public interface GetOTPForDeleteAccount {
        @GET("patient/delete-account/send-otp")
        Call<GetOTPData> getOTP(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth);
    }

    public interface GetDeleteAccountPolicy {
        @GET("patient/delete-account-summary")
        Call<GetDeletePolicyResponse> getDeleteAccountPolicy(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth);
    }

    public interface GetUserProfileDetails {
        /**
         * The fixed with_hcps=true query stays in the relative URL while {patient_id} is
         * substituted, so an id of 42 gives patient/42?with_hcps=true.
         */
        @GET("patient/{patient_id}?with_hcps=true")
        Call<GetPatientProfileDetailsResponse> getUserProfileDetails(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Path("patient_id") String hcp);
    }

    public interface GetDownloadNotesReports {
        /**
         * The patient argument is appended after the fixed query, giving
         * file/download-data?with_embed=true&patient=<value>.
         */
        @GET("file/download-data?with_embed=true")
        Call<GetDownloadNotesReportsResponse> getDownloadNotesReports(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Query("patient") String hcp);
    }

    public interface GetSubscriptionPlan{
        @GET("subscription/plans")
        Call<ResponseBody> getSubscriptionPlan(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Query(value = "coupon") String coupon);
    }

    public interface GetBillingInfo{
        @GET("subscription/invoices?")
        Call<ResponseBody> getBillingInfo(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Query(value = "patient") String patient);
    }

    public interface  GetSubscriptionWithId{
        /**
         * Combines the fixed with_plan=1 query with the {id} path value; the response stays a raw
         * ResponseBody.
         */
        @GET("subscription/{id}?with_plan=1")
        Call<ResponseBody> getSubscriptionWithId(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Path("id") String Id);
    }

    public interface GetSubscriptionInfo{
        @GET("subscription?with_customer=true")
        Call<ResponseBody> getSubscriptionInfo(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Query(value = "patient") String memberId);
    }

    public interface CancelSubscription {
        /**
         * Same subscription/{id} path as GetSubscriptionWithId, so only the HTTP verb separates
         * cancelling from fetching.
         */
        @DELETE("subscription/{id}")
        Call<ResponseBody> cancelSubscription(@Header("Authorization") String token, @Header("X-AUTH-TOKEN") String xs_auth, @Path("id") String Id);
    }
}
