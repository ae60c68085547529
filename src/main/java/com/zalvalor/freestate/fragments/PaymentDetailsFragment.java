/*
 * Shows and manages the patient's subscription and saved payment method, and keeps that data in
 * the shared dataSingleton so the subscription, plan and source stay in one place. onCreateView
 * first paints from whatever the singleton already holds. getSubscription then fetches the
 * subscription through PaymentDetailsViewModel and re-runs handleCurrentSubscription and
 * handleDefaultSource, and handleCurrentSubscription in turn fetches the plan by id and ends in
 * handleCurrentSubscriptionPlan. Adding or editing payment details is a round trip: the continue
 * button sets a flag and opens CardActivity or PlaidActivity, and onStart, when the fragment comes
 * back, reads the flag and the token left in the singleton and sends it with a PUT to
 * subscription/{id}. Most successful changes (payment, cancel, re-enable, policy update) end with
 * getSubscription, so the screen redraws from fresh server data.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PlaidActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.policy.GetPolicyResponse;
import com.zalvalor.freestate.models.policy.PolicyData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.zalvalor.freestate.viewmodel.PaymentDetailsViewModel;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Root view inflated in onCreateView; every findViewById in the helpers goes through it, so
     * none of them may run before onCreateView has set it.
     */
    View _view;
    TextView tvStatus;
    TextView tvPlanInfo;
    /**
     * Host activity, taken from the parent fragment; used for the progress indicator, message
     * dialogs and fragment navigation.
     */
    MainActivity parent;
    Button cc;
    Button bank;
    /**
     * Which payment tab is shown: true for card, false for bank. Tab clicks set it, and
     * handleDefaultSource overwrites it after each refresh to match the source on file.
     */
    boolean ccIsActiveView = true;
    /**
     * Set only by handleDefaultSource from the subscription's default source; updateViews uses
     * them to choose between showing saved details and the ADD DETAILS label.
     */
    boolean hasCCOnFile = false;
    boolean hasBankOnFile = false;
    /**
     * Set just before CardActivity or PlaidActivity is started and consumed in onStart; the
     * continue button sets one true and the other false.
     */
    boolean didSelectCCPayment = false;
    boolean didSelectACHPayment = false;
    /**
     * First policy returned by getPolicyDetails; stays null until that call succeeds with a
     * non-empty list. cancelInsurance and updateInsuranceData read it.
     */
    private PolicyData policyData;
    /**
     * Coupon text from the subscription-by-id response, shown in the struck-through price line
     * when the plan reports a coupon.
     */
    private String strCoupon;
    private TextView tvSubscribeEmail;
    private TextView tvSubscribePhone;

    @Override
    public void onStart() {
        super.onStart();

        if (didSelectCCPayment) {
            didSelectCCPayment = false;

            if (dataSingleton.getInstance().CCToken != null) {
                processCCPayment();
            }
        } else if (didSelectACHPayment) {
            didSelectACHPayment = false;

            if (!dataSingleton.getInstance().plaidId.isEmpty()) {
                processAchPayment();
            }

        }
    }

    /**
     * Sends the card token stored in dataSingleton with a PUT on subscription/{id}, with use_plaid
     * false to mark a card source. If there is no current subscription, subId stays empty and the
     * path is just subscription/. A success result refreshes the screen, an error result shows the
     * server message, and a transport failure shows a generic retry message.
     */
    private void processCCPayment() {
        // Perform CC payment process

        JSONObject jsonParams = new JSONObject();
        String subId ="";
        try {
            jsonParams.put("stripeToken", dataSingleton.getInstance().CCToken.getId());
            jsonParams.put("use_plaid", false);
            if (dataSingleton.getInstance().currentSubcription != null) {
                subId = dataSingleton.getInstance().currentSubcription.getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARHTTPClient.put("subscription/" + subId, jsonParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp", response.toString());
                parent.hideIndicator();
                // Starts empty, so a response without a result field falls through both branches
                // and only hides the indicator.
                String s = "";
                try {
                    s = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (s.equalsIgnoreCase("success")) {

                    JSONObject obJect = null;
                    try {
                        obJect = response.getJSONObject("data");
                        // The refresh runs only if the response also carries a data object; a
                        // success without data throws first and leaves the screen unchanged.
                        getSubscription();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else if (s.equalsIgnoreCase("error")) {
                    JSONObject obJect = null;
                    try {
                        obJect = response.getJSONObject("data");

                        // Expected error shape is data.errors.message; any other shape is
                        // swallowed by the catch and no dialog appears.
                        String msg = obJect.getJSONObject("errors").getString("message");

                        parent.simpleDialog(msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");

            }
        });

    }

    /**
     * Bank counterpart of processCCPayment: sends the account id and token kept in dataSingleton,
     * with use_plaid true, to the same subscription/{id} endpoint. A success with a data object
     * refreshes via getSubscription, a non-success result is ignored, and either failure callback
     * shows a generic retry message.
     */
    private void processAchPayment() {
        // Perform ACH payment process
        JSONObject jsonParams = new JSONObject();
        String subId = "";
        try {
            jsonParams.put("plaidAccountId", dataSingleton.getInstance().plaidId);
            jsonParams.put("plaidToken", dataSingleton.getInstance().plaidToken);
            jsonParams.put("plaidToken", dataSingleton.getInstance().plaidToken);
            jsonParams.put("use_plaid", true);
            subId = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARHTTPClient.put("subscription/" + subId, jsonParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp", response.toString());
                String s = "";
                try {
                    s = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (s.equalsIgnoreCase("success")) {

                    JSONObject obJect = null;

                    try {
                        obJect = response.getJSONObject("data");
                        getSubscription();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            // JsonHttpResponseHandler calls this overload when the error body is not JSON and the
            // next one when it is, so both report the failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                parent.simpleDialog("Please try again later");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.simpleDialog("Please try again later");

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        _view = inflater.inflate(R.layout.fragment_payment_details, container, false);


        // Requires this fragment to be a child of another fragment hosted by MainActivity;
        // otherwise getParentFragment or the cast fails.
        parent = (MainActivity) getParentFragment().getActivity();
        cc = _view.findViewById(R.id.cc);
        bank = _view.findViewById(R.id.bank);
        tvStatus = _view.findViewById(R.id.status);
        tvPlanInfo = _view.findViewById(R.id.tvPlanInfo);

        cc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CC
                ccIsActiveView = true;
                updateViews();
            }
        });

        bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bank
                ccIsActiveView = false;
                updateViews();
            }
        });

        // Draws the tab state before any data is known, then starts the refresh whose callback
        // redraws everything.
        updateViews();
        getSubscription();

        // Continue button: clears any earlier card token before leaving, so onStart only pays with
        // a token stored after this click.
        _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On CC it will open CC activity
                if (ccIsActiveView) {
                    didSelectCCPayment = true;
                    didSelectACHPayment = false;

                    dataSingleton.getInstance().CCToken = null;

                    Intent cardIntent = new Intent(getActivity(), CardActivity.class);
                    startActivity(cardIntent);

                } else {
                    // On Bank it will open Plaid activity for ACH payment
                    didSelectCCPayment = false;
                    didSelectACHPayment = true;
                    dataSingleton.getInstance().CCToken = null;

                    Intent plaidIntent = new Intent(getActivity(), PlaidActivity.class);
                    startActivity(plaidIntent);
                }
            }
        });

        // Paints from the subscription and source already cached in dataSingleton, so the last
        // known state shows while getSubscription is in flight.
        handleCurrentSubscription();
        handleDefaultSource();

        _view.findViewById(R.id.btnHistory).setOnClickListener(this);
        _view.findViewById(R.id.btnDispute).setOnClickListener(this);
        _view.findViewById(R.id.tvAddMember).setOnClickListener(this);

        // Runs in parallel with the subscription requests. handleCurrentSubscriptionPlan reads
        // isDisputeOpen whenever it runs and is not re-run by this call, so the dispute button
        // reflects whichever value is present at that moment.
        getUserData();

        setSupportContactData();
        return _view;
    }

    /**
     * Fills the support email and phone from the values stored under FS_SUPPORT_EMAIL and
     * FS_SUPPORT_PHONE in a TinyDB built on the application instance.
     */
    private void setSupportContactData() {
        tvSubscribeEmail = _view.findViewById(R.id.tvSubscribeEmail);
        tvSubscribePhone = _view.findViewById(R.id.tvSubscribePhone);

        TinyDB db = new TinyDB(Global.getInstance());

        tvSubscribeEmail.setText(db.getString("FS_SUPPORT_EMAIL"));
        tvSubscribePhone.setText(db.getString("FS_SUPPORT_PHONE"));

    }


    /**
     * Fetches the current patient's subscriptions through PaymentDetailsViewModel and stores the
     * first one in dataSingleton. ViewModelProvider(this) returns the same view model instance for
     * this fragment on every call. The observer is tied to the view lifecycle, so callbacks stop
     * once the view is destroyed.
     */
    private void getSubscription() {


        PaymentDetailsViewModel mViewModel = new ViewModelProvider(this).get(PaymentDetailsViewModel.class);

        mViewModel.getSubscriptionInfo(dataSingleton.getInstance().currentPatient.getId()).observe(getViewLifecycleOwner(), response -> {
            // A null response is ignored and leaves the cached state as it was.
            if (response != null) {
                try {

                    // The view model delivers the body as a string, which is parsed here.
                    JSONObject rsp = new JSONObject(response);
                    String s = "";
                    try {
                        s = rsp.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a success result touches the cache; any other result keeps the previous
                    // subscription and skips the redraw.
                    if (s.equalsIgnoreCase("success")) {
                        // Cleared first, so a parse failure below cannot leave an old card or bank
                        // source paired with a new subscription.
                        dataSingleton.getInstance().currentSubscriptionSource = null;

                        try {
                            JSONObject obJect = rsp.getJSONObject("data");
                            JSONArray subArray = obJect.getJSONArray("subscription");
                            // Only element 0 is used. An empty array, or a subscription whose
                            // customer has no default_source object, throws here; the catch then
                            // sets currentSubcription to null, so the screen shows the
                            // no-subscription layout.
                            dataSingleton.getInstance().currentSubcription = subArray.getJSONObject(0);
                            dataSingleton.getInstance().currentSubscriptionSource = dataSingleton.getInstance().currentSubcription.getJSONObject("customer").getJSONObject("default_source");


                        } catch (JSONException e) {
                            dataSingleton.getInstance().currentSubcription = null;
                            e.printStackTrace();
                        }


                        // Both handlers re-read the singleton. handleDefaultSource runs second, so
                        // its tab choice is what remains on screen.
                        handleCurrentSubscription();
                        handleDefaultSource();


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets the three payment flags to the card default, then decides from the source's object
     * field: a value containing bank_account counts as a bank, and anything else as a card. A bank
     * fills its name and last4; a card shows **** **** **** plus last4 and an unpadded expiry, so
     * exp_month 7 renders as 7/ followed by the year. updateViews runs at the end even when no
     * source exists or a field is missing; with no source, the card tab shows ADD DETAILS.
     */
    private void handleDefaultSource() {
        // Handle the default source type and update it's value and views
        hasBankOnFile = false;
        ccIsActiveView = true;
        hasCCOnFile = false;

        if (dataSingleton.getInstance().currentSubscriptionSource != null) {
            try {
                if (dataSingleton.getInstance().currentSubscriptionSource.getString("object").contains("bank_account")) {
                    hasBankOnFile = true;
                    hasCCOnFile = false;
                    ccIsActiveView = false;

                    TextView tvBank = _view.findViewById(R.id.bankname);
                    tvBank.setText(dataSingleton.getInstance().currentSubscriptionSource.getString("bank_name"));

                    TextView tvBankAcc = _view.findViewById(R.id.account);
                    tvBankAcc.setText("Account ending with " + dataSingleton.getInstance().currentSubscriptionSource.getString("last4"));

                } else {
                    hasBankOnFile = false;
                    hasCCOnFile = true;
                    ccIsActiveView = true;


                    TextView tvNum = _view.findViewById(R.id.ccnum);
                    tvNum.setText("**** **** **** " + dataSingleton.getInstance().currentSubscriptionSource.getString("last4"));

                    TextView tvDate = _view.findViewById(R.id.ccdate);
                    tvDate.setText(dataSingleton.getInstance().currentSubscriptionSource.getInt("exp_month") + "/" + dataSingleton.getInstance().currentSubscriptionSource.getInt("exp_year"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateViews();
    }


    /**
     * With no cached subscription, switches to the no-subscription layout: the status shows the
     * no_subscription_info string, the action becomes Subscribe and opens PaymentPlanFragment, and
     * price, dispute, continue and plan details are hidden. With a subscription, it calls
     * setSubStatus and requests the full subscription by id, whose response drives
     * handleCurrentSubscriptionPlan.
     */
    private void handleCurrentSubscription() {
        // Subscription process

        if (dataSingleton.getInstance().currentSubcription == null) {

            String s = getString(R.string.no_subscription_info);


            TextView tvStatus = _view.findViewById(R.id.status);
            tvStatus.setText(s);

            //subscribe
            TextView action = _view.findViewById(R.id.action);
            action.setText("Subscribe");

            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dataSingleton.getInstance().subscribingFromMyAccount = true;
                    parent.replaceFragmentAddBackstack(new PaymentPlanFragment());
                }
            });

            TextView price = _view.findViewById(R.id.price);
            price.setVisibility(View.GONE);

            _view.findViewById(R.id.btnDispute).setVisibility(View.GONE);
            _view.findViewById(R.id.cont).setVisibility(View.GONE);

            _view.findViewById(R.id.lytPlanDetails).setVisibility(View.GONE);
            _view.findViewById(R.id.lytNoSubscription).setVisibility(View.VISIBLE);

            // The no-subscription layout's own subscribe button goes through onClick, which sets
            // the same subscribingFromMyAccount flag as the action text above.
            _view.findViewById(R.id.btnSubscribePlan).setOnClickListener(this);


        } else {
            // Called before the plan request; handleCurrentSubscriptionPlan later branches on
            // dataSingleton's currentStatus.
            dataSingleton.getInstance().setSubStatus();


            try {
                getSubscriptionWithId(dataSingleton.getInstance().currentSubcription.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Loads one subscription by id and keeps its plan object as currentSubcriptionPlan and its
     * coupon text in strCoupon. If data, subscription, plan or coupon is missing, the catch sets
     * the plan to null, even when the plan itself was read. handleCurrentSubscriptionPlan still
     * runs afterwards, while a result other than success skips the redraw.
     */
    private void getSubscriptionWithId(String id) {
        PaymentDetailsViewModel mViewModel = new ViewModelProvider(this).get(PaymentDetailsViewModel.class);

        mViewModel.getSubscriptionWithId(id).observe(getViewLifecycleOwner(), response -> {
            if (response != null) {
                // The indicator is hidden for any non-null response, before parsing.
                parent.hideIndicator();
                try {

                    JSONObject rsp = new JSONObject(response);
                    String s = rsp.getString("result");
                    if (s.equalsIgnoreCase("success")) {
                        JSONObject obJect = null;
                        try {
                            obJect = rsp.getJSONObject("data");
                            JSONObject response1 = obJect.getJSONObject("subscription");
                            JSONObject subscriptionR = response1.getJSONObject("plan");
                            dataSingleton.getInstance().currentSubcriptionPlan = subscriptionR;
                            strCoupon = response1.getString("coupon");
                        } catch (JSONException e) {
                            dataSingleton.getInstance().currentSubcriptionPlan = null;
                            e.printStackTrace();
                        }
                        handleCurrentSubscriptionPlan();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dataSingleton.getInstance().hcpsArray == null) {
                parent.hideIndicator();
            }
        });


    }

    /**
     * Redraws the plan section from currentSubcription, currentSubcriptionPlan and currentStatus.
     * It first resets to a Subscribe-style default: price hidden, action opening
     * PaymentPlanFragment, optional buttons hidden. Each status branch then overrides only what it
     * needs, and anything a branch leaves alone keeps the default.
     */
    private void handleCurrentSubscriptionPlan() {
        TextView price = _view.findViewById(R.id.price);
        price.setVisibility(View.GONE);
        TextView action = _view.findViewById(R.id.action);
        action.setText("Subscribe");
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataSingleton.getInstance().subscribingFromMyAccount = true;
                parent.replaceFragmentAddBackstack(new PaymentPlanFragment());
            }
        });

        try {
            // The status shows stripe_plan in upper case for every state; the canceled branch
            // later replaces it with Canceled.
            tvStatus.setText(dataSingleton.getInstance().currentSubcription.getString("stripe_plan").toUpperCase());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        //plan
        try {
            _view.findViewById(R.id.btnDispute).setVisibility(View.GONE);
            _view.findViewById(R.id.tvAddMember).setVisibility(View.GONE);
            _view.findViewById(R.id.btnHistory).setVisibility(View.GONE);

            // History and dispute are offered only when the plan identifier is family, compared
            // without case.
            if (dataSingleton.getInstance().currentSubcriptionPlan.getString("identifier").equalsIgnoreCase("family")) {
                _view.findViewById(R.id.btnHistory).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.btnDispute).setVisibility(View.VISIBLE);
            }

            // Add-member is offered for the stripe_plan values family, insurance and
            // sub-specialist-plan; this reads the subscription's stripe_plan, not the plan
            // identifier checked above.
            if (dataSingleton.getInstance().currentSubcription != null)
                if (dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family")
                        || dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance")
                        || dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("sub-specialist-plan")) {

                    _view.findViewById(R.id.tvAddMember).setVisibility(View.VISIBLE);
                }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }


        // Prefix of the expiry sentence built further down; active and canceling keep Expires, and
        // the last two branches replace it with Canceled or Expired.
        String s = "Expires";
        if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.active) {
            //ACTIVE
            // Current plan name, monthly charge and "CANCEL" button
            String amount = "";
            try {
                TextView tvStatus = _view.findViewById(R.id.status);
                tvStatus.setText(dataSingleton.getInstance().currentSubcription.getString("stripe_plan").toUpperCase());

                // The amount is divided by 100 and truncated: 2999 becomes 29.99, then (int) gives
                // 29 and the label $29, so cents are dropped rather than rounded.
                amount = dataSingleton.getInstance().currentSubcriptionPlan.getString("amount");
                double val = Double.parseDouble(amount);
                int dis = (int) (val / 100);
                amount = "$" + dis;

                Log.e("stripe_plan", "============stripe_plan===========" + dataSingleton.getInstance().currentSubcriptionPlan);
                // The plan description goes through GlobalMethods.setHTMLText rather than being
                // set as plain text.
                GlobalMethods.setHTMLText(tvPlanInfo, dataSingleton.getInstance().currentSubcriptionPlan.getString("description"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView pr = _view.findViewById(R.id.price);
            pr.setVisibility(View.VISIBLE);
            pr.setText(amount);
            TextView action1 = _view.findViewById(R.id.action);
            action1.setText("CANCEL");

            // In the active and canceling states the action button opens DisputeFragment with
            // true, while the dispute button in onClick opens it with no argument.
            action1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.replaceFragmentAddBackstack(new DisputeFragment(true));
                }
            });
            try {
                _view.findViewById(R.id.price).setVisibility(View.VISIBLE);
                // When coupon_applied is true, the plain price is hidden and priceCoupon is shown
                // instead. For coupon SAVE10, previous_amount_formatted $39.00 and amount $29, it
                // reads SAVE10 has been applied, then $39.00 struck through in grey, then $29. A
                // missing coupon_applied key throws and leaves the plain price visible.
                Boolean isApplied = dataSingleton.getInstance().currentSubcriptionPlan.getBoolean("coupon_applied");
                if (isApplied) {
                    String couponCode = strCoupon;

                    String formatedPrice1 = dataSingleton.getInstance().currentSubcriptionPlan.getString("previous_amount_formatted");
                    String formatedPrice2 = amount;

                    String tempText = couponCode + " has been applied <strike><font color=\\'#757575\\'>" + formatedPrice1 + "</font></strike> " + formatedPrice2;

                    _view.findViewById(R.id.price).setVisibility(View.GONE);
                    _view.findViewById(R.id.priceCoupon).setVisibility(View.VISIBLE);
                    ((TextView) _view.findViewById(R.id.priceCoupon)).setText(Html.fromHtml(tempText, Html.FROM_HTML_MODE_COMPACT));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceling) {
            // Canceling keeps the CANCEL action and the plan name, but the price stays hidden from
            // the default reset.
            TextView action1 = _view.findViewById(R.id.action);
            action1.setText("CANCEL");

            action1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.replaceFragmentAddBackstack(new DisputeFragment(true));
                }
            });
            try {
                TextView tvStatus = _view.findViewById(R.id.status);
                tvStatus.setText(dataSingleton.getInstance().currentSubcription.getString("stripe_plan").toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled) {
            //CANCELLED
            // "RENEW" button
            TextView tvStatus = _view.findViewById(R.id.status);
            tvStatus.setText("Canceled");
            s = "Canceled";
            // Only the label changes to RENEW; the listener set at the top of this method still
            // opens PaymentPlanFragment.
            TextView action1 = _view.findViewById(R.id.action);
            action1.setText("RENEW");
            _view.findViewById(R.id.tvAddMember).setVisibility(View.GONE);
        } else {
            // Any other status keeps the Subscribe defaults and only changes the expiry prefix.
            s = "Expired";
            //EXPIRED
        }

        try {
            // expires_at is Unix time in seconds held as text. It is multiplied by 1000 below
            // because Date takes milliseconds, so 86400 becomes 86400000.
            String expires_at1 = dataSingleton.getInstance().currentSubcription.getString("expires_at");

            // For a canceled subscription the shown date switches to canceled_at, but only when
            // that field exists, is non-empty and is not the text null.
            if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled
                    && dataSingleton.getInstance().currentSubcription.has("canceled_at")
                    && !TextUtils.isEmpty(dataSingleton.getInstance().currentSubcription.getString("canceled_at"))
                    && !dataSingleton.getInstance().currentSubcription.getString("canceled_at").equalsIgnoreCase("null")) {

                expires_at1 = dataSingleton.getInstance().currentSubcription.getString("canceled_at");
            }

            Long expires_at = Long.parseLong(expires_at1);
            TimeZone tz = TimeZone.getDefault();

            // The patient's timezone replaces the device default; TimeZone.getTimeZone falls back
            // to GMT for an id it does not recognise.
            tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

            Date expDate = new Date(expires_at * 1000);

            SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
            sdf.setTimeZone(tz);

            SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM yyyy hh:mma z", Locale.US);

            String dateStr = sdf.format(expDate);
            s = s.concat(" on the " + dateStr + " of " + sdf2.format(expDate));

            // The visible date uses GlobalMethods.DATE_FORMAT_MM_DD_YYYY in the patient timezone
            // and goes into status2 under an Expiration Date heading.
            sdf2 = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MM_DD_YYYY, Locale.US);
            sdf2.setTimeZone(tz);
            dateStr = sdf2.format(expDate);

            TextView tvStatus2 = _view.findViewById(R.id.status2);
            tvStatus2.setText("Expiration Date:\n" + dateStr);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final pass on the dispute and continue buttons. Both are hidden while the status still
        // reads the no-subscription text; otherwise continue is shown, and dispute is enabled in
        // blue or disabled in grey according to isDisputeOpen.
        try {
            if (tvStatus.getText().toString().equalsIgnoreCase(getString(R.string.no_subscription_info))) {
                _view.findViewById(R.id.btnDispute).setVisibility(View.GONE);
                _view.findViewById(R.id.cont).setVisibility(View.GONE);
            } else {
                if (dataSingleton.getInstance().isDisputeOpen) {
                    _view.findViewById(R.id.btnDispute).setEnabled(false);
                    ((Button) _view.findViewById(R.id.btnDispute)).setTextColor(getResources().getColor(R.color.bel_grey_text));
                } else {
                    _view.findViewById(R.id.btnDispute).setEnabled(true);
                    ((Button) _view.findViewById(R.id.btnDispute)).setTextColor(getResources().getColor(R.color.blue));
                }
                _view.findViewById(R.id.cont).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts an empty body to subscription/{id}/re-enable and calls getSubscription from the
     * success callback, whatever the result field says. On failure the indicator is hidden only
     * when hcpsArray is null.
     */
    private void renableSub() {
        RequestParams requestParams = new RequestParams();

        String subId = "";
        try {
            subId = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parent.showIndicator();

        ARHTTPClient.post("subscription/" + subId + "/re-enable", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String s = "";
                try {
                    s = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                getSubscription();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (dataSingleton.getInstance().hcpsArray == null) {
                    parent.hideIndicator();
                }
            }
        });


    }

    /**
     * Asks for confirmation before cancelSub; No only dismisses. The dialog is non-cancelable
     * while it is built and becomes cancelable right after show, and the full-width layout params
     * are applied after show.
     */
    private void cancelSubDialog() {


        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView textView = dialog.findViewById(R.id.txt_dia);
        textView.setText("ARE YOU SURE YOU WANT TO CANCEL YOUR SUBSCRIPTION?");
        Button dialogButtonN = dialog.findViewById(R.id.btn_no);
        dialogButtonN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button dialogButtonY = dialog.findViewById(R.id.btn_yes);
        dialogButtonY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelSub();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Cancels the current subscription through the view model. Any non-null response, success or
     * not, hides the indicator and triggers getSubscription, so the status follows the server; a
     * null response only hides the indicator.
     */
    private void cancelSub() {
        String subId = "";
        try {
            subId = dataSingleton.getInstance().currentSubcription.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parent.showIndicator();

        PaymentDetailsViewModel mViewModel = new ViewModelProvider(this).get(PaymentDetailsViewModel.class);

        mViewModel.cancelSubscription(subId).observe(getViewLifecycleOwner(), response -> {
            if (response != null) {
                parent.hideIndicator();
                try {

                    JSONObject rsp = new JSONObject(response);
                    String s = "";
                    try {
                        s = rsp.getString("result");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getSubscription();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dataSingleton.getInstance().hcpsArray == null) {
                parent.hideIndicator();
            } else {
                parent.hideIndicator();
            }
        });


    }

    private void getBilling() {
    }

    /**
     * Redraws from ccIsActiveView, hasCCOnFile and hasBankOnFile. The active tab gets full opacity
     * and the other 0.6, only the active tab's saved-details view can be visible, and the continue
     * label is EDIT DETAILS when that tab has details on file and ADD DETAILS otherwise. For
     * example, with a bank on file but the card tab picked, the card view is hidden and the label
     * reads ADD DETAILS.
     */
    void updateViews() {
        ((TextView) _view.findViewById(R.id.cont)).setText("EDIT DETAILS");
        if (ccIsActiveView) {
            bank.setAlpha(0.6f);
            cc.setAlpha(1f);
            _view.findViewById(R.id.bankview).setVisibility(View.GONE);
            if (hasCCOnFile) {
                _view.findViewById(R.id.ccview).setVisibility(View.VISIBLE);
            } else {
                _view.findViewById(R.id.ccview).setVisibility(View.GONE);
                ((TextView) _view.findViewById(R.id.cont)).setText("ADD DETAILS");
            }
        } else {
            bank.setAlpha(1f);
            cc.setAlpha(0.6f);
            _view.findViewById(R.id.ccview).setVisibility(View.GONE);
            if (hasBankOnFile) {
                _view.findViewById(R.id.bankview).setVisibility(View.VISIBLE);
            } else {
                _view.findViewById(R.id.bankview).setVisibility(View.GONE);
                ((TextView) _view.findViewById(R.id.cont)).setText("ADD DETAILS");
            }
        }
    }

    /**
     * Requests the patient's policies with GET policy and a patient parameter, maps the JSON with
     * Gson into GetPolicyResponse and keeps the first entry in policyData. An empty or missing
     * list leaves policyData as it was, and failures are ignored.
     */
    private void getPolicyDetails() {

        RequestParams requestParams = new RequestParams();
        requestParams.put("patient", dataSingleton.getInstance().currentPatient.getId());

        ARHTTPClient.get("policy", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    GetPolicyResponse policies = new Gson().fromJson(String.valueOf(response), GetPolicyResponse.class);

                    if (policies.getData().getPolicy() != null && policies.getData().getPolicy().size() > 0) {
                        policyData = policies.getData().getPolicy().get(0);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });


    }

    /**
     * Shared handler for the views registered with this in onCreateView and
     * handleCurrentSubscription; each case replaces the current screen with another fragment added
     * to the back stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHistory:
                parent.replaceFragmentAddBackstack(new BillingHistoryFragment());
                break;
            case R.id.btnDispute:
                parent.replaceFragmentAddBackstack(new DisputeFragment());
                break;
            case R.id.btnSubscribePlan:
                // Sets the same subscribingFromMyAccount flag as the Subscribe action text before
                // opening the plan screen.
                dataSingleton.getInstance().subscribingFromMyAccount = true;
                parent.replaceFragmentAddBackstack(new PaymentPlanFragment());
                break;
            case R.id.tvAddMember:
                parent.replaceFragmentAddBackstack(new AddFamilyMemberFragment());
                break;
        }
    }

    /**
     * Same confirmation dialog as cancelSubDialog, worded for a policy; Yes runs cancelInsurance.
     */
    private void cancelPolity() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView textView = dialog.findViewById(R.id.txt_dia);
        textView.setText("ARE YOU SURE YOU WANT TO CANCEL YOUR POLICY?");
        Button dialogButtonN = dialog.findViewById(R.id.btn_no);
        dialogButtonN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button dialogButtonY = dialog.findViewById(R.id.btn_yes);
        dialogButtonY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelInsurance();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds the policy update body from the current patient and policyData, with policy_end_at
     * sent as an empty string, and passes it to updateInsuranceData. Reads policyData, which only
     * getPolicyDetails sets. The indicator shown here is hidden in that method's callbacks.
     */
    private void cancelInsurance() {

        parent.showIndicator();
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
            jsonParams.put("policy_id", policyData.getId());
            jsonParams.put("provider", policyData.getProvider());
            jsonParams.put("holder_name", policyData.getHolderName());
            jsonParams.put("number", policyData.getProvider());
            jsonParams.put("policy_end_at", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        updateInsuranceData(jsonParams);
    }

    private void updateInsuranceData(JSONObject jsonParams) {

        // PUTs the body to policy/{id}. A success result clears isPolicy in dataSingleton and
        // refreshes the subscription; any other result or a failure shows a retry message.
        ARHTTPClient.put("policy/" + policyData.getId(), jsonParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                parent.hideIndicator();
                Log.w("rsp", response.toString());
                String s = "";
                try {
                    s = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                if (s.equalsIgnoreCase("success")) {
                    dataSingleton.getInstance().isPolicy = false;
                    getSubscription();
                } else {
                    parent.simpleDialog("Please try again later");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");

            }
        });
    }

    /**
     * Fetches the patient record with hcps and copies is_dispute_charges, is_parent_cc and
     * is_other_policy_approved into dataSingleton, each only when its key is present, so a missing
     * key keeps the earlier value. The approval check sits outside the success test, so a
     * non-success result still triggers it using whatever isOtherPolicyApproved already held.
     * Failures are ignored.
     */
    private void getUserData() {

        RequestParams requestParams = new RequestParams();
        // The query string is written into the path, so the empty RequestParams adds nothing to
        // it.
        ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "?with_hcps=true", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String s = response.getString("result");
                    if (s.equalsIgnoreCase("success")) {

                        JSONObject obj = response.getJSONObject("data");
                        if (obj.has("is_dispute_charges"))
                            dataSingleton.getInstance().isDisputeOpen = obj.getBoolean("is_dispute_charges");
                        if (obj.has("is_parent_cc"))
                            dataSingleton.getInstance().isParentCardAccess = obj.getBoolean("is_parent_cc");
                        if (obj.has("is_other_policy_approved"))
                            dataSingleton.getInstance().isOtherPolicyApproved = obj.getBoolean("is_other_policy_approved");
                    }
                    if (!dataSingleton.getInstance().isOtherPolicyApproved) {
                        parent.simpleDialog(getString(R.string.admin_other_policy_info));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }
}
