/*
 * Wraps one shared AsyncHttpClient in static methods that attach auth headers and turn relative
 * endpoint paths into full URLs. Each request method first calls addHeaders or addHeadersNoUUID.
 * These change the shared client's header set, so headers and timeouts persist into later requests
 * until replaced or removed. JSONObject bodies are sent as UTF-8 application/json entities, and
 * RequestParams overloads send params through the library. getImage and getImage2 use the given
 * URL unchanged.
 */
package com.zalvalor.freestate.helpers;

import android.util.Log;

import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ARHTTPClient {
    /**
     * One static client serves every caller. Headers, timeout and protocol parameters set on it
     * apply to all requests that follow.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static final String HTTP_HEADER_KEY = "X-AUTH-TOKEN";
    public static final String URL_PRIVACY_POLICY = "https://patient.clinic-portal.example/privacy-policy";
    public static final String API_PLANS = "subscription/plans";
    public static final String API_POLICY_PAYERS = "policy/payers";
    public static final String API_INSURANCE_DISSOCIATE = "subscription/insudissociate";
    public static final String API_SEND_INVITE = "subscription/invites";
    public static final String API_ADD_INVITE = "subscription/addinvites";
    public static final String API_LOGIN = "authentication/patient/login";
    public static final String API_FORGOT_PASSWORD = "authentication/patient/forgot-password";
    public static final String API_ADD_INVITE_NEW = "subscription/add-invitees";


    public static final String API_SIGNUP = "create-account";
    public static final String API_PATIENT = "patient";
    public static final String API_SPECIALIST_APPOINTMENT = "patient/specialist-appointment";
	public static final String API_APPOINTMENT = "appointment";
    public static final String API_HCP_CANCEL_REASON = "patient/hcpcancelreason";
    public static final String API_CALL_LOG = "patient/calllog";
    public static final String API_MEDICAL_AUTHORIZATION = "patient/medicalauthorization";
    public static final String API_GEO_LOCATION = "patient/geolocation";
    public static final String API_NETWORK_SPEED = "patient/network-speed";
    public static final String API_CHANGE_PASSWORD = "patient/changed-password";
    public static final String API_LEARN_MORE = "authentication/learn-more";
    public static final String API_CITY_STATE_BY_ZIP = "authentication/city-state";
    public static final String API_INVITE_CALL = "video-session/invite-call";
    public static final String API_VIDEO_CALL_STATUS = "video-session/video-call-status";
    public static final String API_HOTLINE= "hcp/hotline";

    public static final String API_RESET_PASSWORD = "reset-password";
    public static final String API_UPDATE_USER = "update-account";

    public static final String API_USER_INFO = "users/info";
    public static final String API_DUPLICATE_ACCOUNT = "patient/duplicate-account";


    public static final String API_GET_PRODUCTS = "get-products";
    public static final String API_PURCHASE = "make-purchase";
    public static final String API_SUBMIT_PURCHASE = "submit-order";
    public static final String API_LOG_PURCHASE = "log-purchase";
    public static final String API_GET_QUESTIONAIRE = "standards/questionnaires";
    public static final String API_GET_PURCHASE_HISTORY = "get-logged-purchases";
    public static final String API_GET_ORDER_HISTORY = "get-order-history";
    public static final String API_PAY_BY_PARENT_CC = "pay-by-parent-cc";

    public static final String API_GET_INTRO = "get-introduction-slides";


    public static final String API_GET_SLIDES = "get-landing-slides";
    public static final String API_GET_LEGAL_TEXT = "get-legal-text";
    public static final String API_GET_FAQ= "get-faqs";
    public static final String API_GET_FAQ_TEXT = "get-faq-text";
    public static final String API_GET_TERMS = "get-terms-of-service";
    public static final String API_GET_SHARE_TEXT = "get-share-text";
    public static final String API_POST_SHARE = "send-share";
    public static final String API_GET_PROMOTIONS = "get-promotional-pages";
    public static final String API_GET_ACCOUNT = "get-account";
    public static final String API_SAVE = "users/login";

    public static final String API_ANON = "anonymous";

    public static final String API_RELATIONSHIP = "subscription/relationship";
    public static final String API_SUBSCRIPTION = "subscription" ;
    /**
     * These paths already contain a query string and are passed whole to getAbsoluteUrl.
     */
    public  static  final  String API_FILTERS_AUDITS="standards/filters?pagename=Standards.AuditFilterFields.GET";
    public  static  final  String API_FILTERS_SUMMARY="standards/filters?pagename=Standards.ActionsFilterFields.GET";
    public  static  final  String API_GET_AUDITS="standards/audits";
    public  static  final  String API_GET_AUDITS_AUDIT_VIEW="standards/audits?view=audit";
    public  static  final  String API_GET_AUDIT_SUMMARY="standards/actionsummary";
    public static final String API_UPLOAD = "standards/evidence";
    public static final String API_FILE =  "file";

    public static final String API_APPOINTMENT_BOOK_FOR = "subscription/subspecialist-addinvites";
    public static final String API_POST_FIREBASE_TOKEN = "push/register-device";
    public static final String API_REMOVE_FIREBASE_TOKEN = "push/deregister-device";
    public static final String API_CREDIT_CARD_ACCESS = "subscription/cc-access";
    public static final String API_SUBSCRIPTION_SPECIALIST_FEES = "subscription/sub-specialist";
    public static final String API_HOSPITAL_PATIENT = "hcp/hospital/hospital-patient";
    public static final String API_HOSPITAL_PATIENT_DOCUMENT = "hcp/hospital/hospital-patient-document";
    public static final String API_GET_RATES = "get-rates";
    public static final String API_GET_SAVED_CARDS = "get-saved-cards";
    public static final String API_GET_SAVED_CARS = "get-saved-vehicles";
    public static final String API_VIDEO_MESSAGE = "video-session/video-message";
    public static final String API_ADMIN_EMAIL = "patient/admin-email";
    public static final String API_ADJUST_BILLING = "subscription/adjust-billing";
    public static final String API_VIDEO_MESSAGE_START = "video-session/video-message-start";
    /**
     * Ends with "?", so any text appended after it becomes the query string.
     */
    public static final String API_CALL_PAYMENT_DETAILS = "subscription/paymentdetails?";

    /**
     * The waiting-room prompt reads this with a GET that carries patient and status params, and
     * deletes an entry by appending "/" and its id.
     */
    public static final String API_WAITING_ROOM = "patient/waiting-room";
    public static final String API_TOGGLE_FAVORITE = "toggle-favorite-product";
    public static final String API_WAITING_ROOM_RESEND = "patient/waiting-room/resend";

    public static final String API_SEND_INVITE_INSURANCE = "subscription/insuinvitee";
    public static final String API_SEPARATE_INVITE = "subscription/separateinvitee";

    public static final String API_ISSUE_REPORT = "patient/issue-report";

    public static final String API_SEARCH_PRACTICES = "search-practices";

    public static final String API_SUBMIT_VITAL = "vitals/blood-pressure";
    public static final String API_SUBMIT_VITAL_BATCH = "vitals/blood-pressure/batch";

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        // For a GET, the library encodes RequestParams into the URL's query string.
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        // The DELETE request also carries its params in the URL query string, not in a body.
        client.delete(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * myUrl is used as given, with no base prefix. The 100000 ms timeout stays on the shared
     * client until the next addHeaders call sets 200000 again.
     */
    public static void getImage(String myUrl, FileAsyncHttpResponseHandler responseHandler) {
        addHeaders();
        client.get(myUrl, null,responseHandler );
        client.setTimeout(100000);
    }

    public static void getImage2(String myUrl, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        // This redirect setting is made on the underlying shared client, so it stays in force for
        // every later request.
        client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
        client.get(myUrl, null,responseHandler );
        client.setTimeout(40000);
    }

    public static void post(String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        ByteArrayEntity entity = null;
        try {
            // Java guarantees UTF-8 support, so this catch is not reached in practice.
            entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        // The null context means the request is not registered under any context, which matters
        // for the library's per-context cancellation.
        client.post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Sends a PUT to "patient/<id>" with the step as a string. For example, step 3 sends
     * {"onboarding_step":"3"}. The outcome is only logged, and nothing is returned to the caller.
     */
    public static void updateCurrentOnboardingStep(int step) {
        JSONObject params = new JSONObject();
        try {
            params.put("onboarding_step", "" + step);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        put("patient/" + dataSingleton.getInstance().currentPatient.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("rsp","======updateCurrentOnboardingStep======" + response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Log.e("==rsp==","======updateCurrentOnboardingStep======");
            }
        });
    }

    /**
     * Differs from the JSON post only in its header call. addHeadersNoUUID sets the same two
     * headers but leaves the timeout at whatever the previous call set.
     */
    public static void postIgnoreUUID(String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
        addHeadersNoUUID();
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    public static void put(String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.put(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * Adds the fixed X-AUTH-TOKEN header, and a Bearer Authorization header when a token is
     * stored. It also sets a 200000 ms timeout for all requests. When the stored token is empty,
     * any Authorization header set by an earlier call is removed from the shared client.
     */
    public static void addHeaders() {
        client.addHeader("X-AUTH-TOKEN", PrivateConstants.authToken);
        // Reads the stored token under the "token" key every time, so a token saved or cleared
        // between requests takes effect on the next call.
        String authToken = new TinyDB(Global.getInstance()).getString("token");
        if(!authToken.isEmpty()) {
            client.addHeader("Authorization", "Bearer " + authToken);
        } else {
            client.removeHeader("Authorization");
        }
        client.setTimeout(200000);
    }

    /**
     * Uses the same Authorization logic as addHeaders but adds the fixed header afterwards and
     * never changes the timeout.
     */
    public static void addHeadersNoUUID() {
        String authToken = new TinyDB(Global.getInstance()).getString("token");
        if(!authToken.isEmpty()) {
            client.addHeader("Authorization", "Bearer " + authToken);
        } else {
            client.removeHeader("Authorization");
        }
        client.addHeader("X-AUTH-TOKEN", PrivateConstants.authToken);
    }

    /**
     * Builds the Authorization value for callers that set headers themselves. It returns "Bearer
     * <token>", or "" when no token is stored.
     */
    public static String getBearerToken() {
        String authToken = new TinyDB(Global.getInstance()).getString("token");
        if(!authToken.isEmpty()) {
           return  "Bearer " + authToken;
        }
        return "";

    }


    /**
     * Joins the base URL and the relative path exactly as given, with no separator added. Each
     * full URL is also written to the error log.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.e("====getAbsoluteUrl===","======="+"getAbsoluteUrl======" +PrivateConstants.apiUrl + relativeUrl);
        return PrivateConstants.apiUrl + relativeUrl;
    }
}
