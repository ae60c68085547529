/*
 * Shows one part of the terms content in a web view during onboarding and sends the user on to the
 * main screen when they tap start. At step 1, getTerms downloads the terms from "cms/terms",
 * stores their id and parts in dataSingleton, and then shows the first part. Every other step
 * reads its part straight from that stored list, so a step-1 load must have filled it first.
 * onStart consumes any pending signing event left in the singleton. The start button records
 * onboarding step 3 and, after a short delay, replaces the screen with AppFragment.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocusignIntroFragment extends Fragment {
    View _view;
    MainActivity parent;
    /**
     * The step is 1-based. It selects which stored part is shown (step n shows part n-1), and step
     * 1 triggers the download.
     */
    int currentStep = 0;

    public DocusignIntroFragment () {
    }

    /**
     * The step is also kept in the arguments, so a fragment recreated by the system through the
     * empty constructor reads it back in onCreateView.
     */
    public DocusignIntroFragment (int onboardingStep) {
        this.currentStep = onboardingStep;
        Bundle args = new Bundle();
        args.putInt("onboardingStep", onboardingStep);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When arguments are present, the stored step overrides the field. When there are none,
        // the field keeps its current value.
        if (getArguments() != null) currentStep = getArguments().getInt("onboardingStep");
        _view = inflater.inflate(R.layout.fragment_docusign_intro, container, false);

        parent = (MainActivity) getActivity();

        _view.findViewById(R.id.head_back).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        // Step 1 hides the back button and waits for the download. Every other step shows the back
        // button and renders its part immediately.
        if (this.currentStep == 1) {
            getTerms();
            _view.findViewById(R.id.head_back).setVisibility(View.GONE);
        } else {
            setPartsData();
            _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        }

        _view.findViewById(R.id.start).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ARHTTPClient.updateCurrentOnboardingStep(3);
                // navigateToDashboard delays the navigation by 600 ms before leaving this screen.
                DocusignIntroFragment.this.navigateToDashboard();
            }
        });
        return _view;
    }

    private void setPartsData () {
        WebView view = (WebView) _view.findViewById(R.id.webview);
        // Example: with currentStep 3 this reads terms.get(2), the third part. The list must hold
        // at least currentStep entries.
        String html = dataSingleton.getInstance().terms.get(this.currentStep - 1);
        // With a null base URL the HTML string is rendered as is, so relative links in it have no
        // base to resolve against.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

    }

    @Override
    public void onStart() {
        super.onStart();
        String docusignEvent = dataSingleton.getInstance().docusignEvent;
        Boolean isSignedDocument = false;
        // The event field must be non-null. An empty string means no signing event is pending.
        if (!docusignEvent.isEmpty()) {
            // The event is cleared before it is handled, so a later onStart does not act on it
            // again.
            dataSingleton.getInstance().docusignEvent = "";

            // Only "signing_complete" counts as signed. "cancel", "decline", "fax_pending" and any
            // other value all leave isSignedDocument false.
            if (docusignEvent.equalsIgnoreCase("signing_complete")) {
                isSignedDocument = true;
            } else if (docusignEvent.equalsIgnoreCase("cancel")) {
                isSignedDocument = false;
            } else if (docusignEvent.equalsIgnoreCase("decline")) {
                isSignedDocument = false;
            } else if (docusignEvent.equalsIgnoreCase("fax_pending")) {
                isSignedDocument = false;
            }
            postSignedEnvelope(isSignedDocument);
        }
    }

    private void postSignedEnvelope(boolean yes) {
        parent.showIndicator();
    }

    private void getTerms() {
        RequestParams params = new RequestParams();
        // The "title" parameter tells the endpoint which content to return.
        params.put("title", "terms_and_condition");

        parent.showIndicator();
        final TinyDB tinyDB = new TinyDB(parent);

        ARHTTPClient.get("cms/terms", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String status = "";
                try {
                    status = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The indicator is hidden before parsing, so it is closed on every success path,
                // including a non-success result, which shows no message.
                parent.hideIndicator();
                if (status.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray terms = data.getJSONArray("term");
                        if (terms.length() > 0) {
                            // Only the first entry of the "term" array is used. Its id is kept in
                            // termsId for later screens.
                            JSONObject term = terms.getJSONObject(0);
                            String id = term.getString("id");
                            dataSingleton.getInstance().termsId = id;
                            JSONArray parts = term.getJSONArray("parts");
                            // The list is cleared before it is refilled, so no parts from an
                            // earlier load remain. The parts keep the server's order.
                            dataSingleton.getInstance().terms.clear();

                            for (int i = 0; i < parts.length(); i++) {
                                String term_url = parts.getString(i);
                                dataSingleton.getInstance().terms.add(term_url);
                            }
                            // Called with currentStep 1, this shows the first part, terms.get(0).
                            // A term with no parts leaves the web view empty.
                            if (!dataSingleton.getInstance().terms.isEmpty()) setPartsData();
                        }

                    } catch (JSONException e) {
                        // Malformed data, such as a missing "parts" array, shows this dialog. A
                        // response that parsed partway may leave the list partly filled.
                        parent.simpleDialog("Please try again later");
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

    private void navigateToNext() {

        ARHTTPClient.updateCurrentOnboardingStep(3);
        dataSingleton.getInstance().subscribingFromMyAccount = false;
        Fragment fragment = new PaymentPlanFragment();
        parent.replaceFragmentNoBackstack(fragment);
    }

    private void navigateToDashboard () {
        // The no-argument Handler posts to the calling thread's Looper. Here that is the main
        // thread, because the call comes from a click.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ARHTTPClient.updateCurrentOnboardingStep(3);
                dataSingleton.getInstance().isRegisterNow = true;
                // popToRoot runs before AppFragment is put in place without a back-stack entry, so
                // the new screen is shown after the popped stack.
                parent.popToRoot();
                parent.getConstants();
                Fragment fragment = new AppFragment();
                parent.replaceFragmentNoBackstack(fragment);
                parent.oneSignalSync();
            }
        }, 600);
    }
}
