/*
 * Shows the medical authorization terms as a series of HTML pages in a WebView, stepping through
 * them with the Next and back buttons. onCreateView inflates the layout and calls setViews, which
 * wires the buttons and starts the "cms/terms" request, then configures the header. The shared
 * count field is a 1-based page number used by both button listeners and setWebViewData, which
 * shows termsList.get(count-1). Next past the last page opens MedicalTermsSignatureFragment, and
 * back before the first page pops this fragment.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalTermsConditionFragment extends Fragment {
    View _view;
    public List<String> termsList;
    private JSONObject mObject;
    MainActivity parent;
    private WebView webData;

    /**
     * Page number starting at 1; page N is termsList index N-1, and 0 means the user has backed
     * out.
     */
    int count=1;
    private void setViews() {
        setUpUI();
        setUpHeaders();
    }

    /**
     * Shows the title and back button and hides the other header items; the back listener steps
     * count down one page.
     */
    private void setUpHeaders()
    {
        _view.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);
        ((TextView)_view.findViewById(R.id.nav_title)).setText(getString(R.string.medical_authorization));
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages and count 2, this gives 1 and page 1 is shown again; from count 1
                // it gives 0 and the fragment is popped.
                count--;
                if (count>0 && count <=termsList.size()){
                    setWebViewData();
                }
                else {
                    if (count<=0)
                        parent.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    private void setUpUI() {
        // The list must exist before getTerms runs, because the response handler appends to it.
        termsList = new ArrayList();
        try
        {
            webData = (WebView) _view.findViewById(R.id.webData);
            _view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With 3 pages, count 3 becomes 4, which fails the check, so the else branch
                    // resets it to 3 and moves on to the signature step.
                    count++;
                    if (count<=termsList.size()) {
                        setWebViewData();
                    }
                    else {
                        count--;
                        if (termsList.size() > 0)
                            sendMedicalAuthorizationData();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is sent only after the Next listener is attached, but the pages fill in
        // later. Until then Next with an empty list does nothing.
        getTerms();
    }

    private void setWebViewData() {
        Log.e("=====count======","=======count======="+count);
        // Guards the get below against an empty list or an out-of-range count.
        if (count > 0 && count <= termsList.size()) {
            WebView myWebView = (WebView) _view.findViewById(R.id.webData);
            // The terms part is a raw HTML string, so it is loaded as data with no base URL.
            myWebView.loadDataWithBaseURL(null,termsList.get(count-1), "text/html", "UTF-8", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_medical_terms_condition, container, false);

        // parent must be set before setViews, because getTerms uses it to show the indicator and
        // make dialogs.
        parent = (MainActivity) getActivity();
        setViews();
        return _view;
    }

    //! Terms and services

    private void getTerms() {
        RequestParams params = new RequestParams();
        // The indicator is hidden in both onSuccess and onFailure.
        parent.showIndicator();
        TinyDB tinyDB = new TinyDB(parent);
        ARHTTPClient.get("cms/terms", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.w("rsp", rsp.toString());
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
                // A missing "result" leaves this empty, so the check fails and a dialog is shown.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONArray topTerms = rsp.getJSONObject("data").getJSONArray("term");
                        if (topTerms.length()>0) {
                            for (int i = 0; i < topTerms.length(); i++) {
                                JSONObject tempTerm = topTerms.getJSONObject(i);
                                String terms_title = tempTerm.getString("title");
                                JSONArray terms = tempTerm.getJSONArray("parts");
                                // Titles are matched case-insensitively and only these two are
                                // kept; the parts of every other term are skipped.
                                if (terms_title.equalsIgnoreCase("financial_policy") || terms_title.equalsIgnoreCase("care_and_treatment")) {
                                    for (int j = 0; j < terms.length(); j++) {
                                        termsList.add(terms.getString(j));
                                    }
                                }
                            }
                        }
                        if (termsList != null && termsList.size()>0){
                            // The collected parts are shown in reverse order: parts [A, B] then
                            // [C] are displayed as C, B, A, and the first page appears at once.
                            Collections.reverse(termsList);
                            setWebViewData();
                        }
                    } catch (JSONException e) {
                        // Thrown when data, term, title or parts is missing. Parts added before
                        // the error stay in the list, but they are not reversed or shown.
                        parent.simpleDialog("Please try again later");
                        e.printStackTrace();
                    }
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


    private void sendMedicalAuthorizationData()
    {
        try {
            // New object handed to the signature fragment, which adds user_id and term_signature
            // to it before posting.
            JSONObject param = new JSONObject();

            Log.e("===POST GEO Params===", "==========POST GEO LOCATION==========" + param.toString());
            parent.replaceFragmentAddBackstack(new MedicalTermsSignatureFragment(param));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
