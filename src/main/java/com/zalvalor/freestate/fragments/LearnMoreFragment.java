/*
 * Shows a server-supplied HTML explanation for a topic identifier in a web view under a fixed
 * "Details" header. The identifier is kept in the fragment arguments, read back in onCreate, and
 * added to the request query when the view is built. On a success reply, the first returned
 * entry's description is loaded as HTML.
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
import com.zalvalor.freestate.models.learnmore.LearnMoreDTO;
import com.zalvalor.freestate.models.learnmore.LearnMoreData;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnMoreFragment extends Fragment {

    private View view;
    private MainActivity parent;
    private WebView webDesc;
    private String identifier;

    public LearnMoreFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the identifier both in the field and in the arguments Bundle. onCreate rereads it
     * from the arguments, which the framework restores when the fragment is recreated.
     */
    public LearnMoreFragment(String identifier) {
        this.identifier = identifier;
        Bundle args = new Bundle();
        args.putString("identifier", identifier);
        setArguments(args);
    }

    /**
     * Both parameters are ignored, so the returned fragment has no identifier.
     */
    public static LearnMoreFragment newInstance(String param1, String param2) {
        return new LearnMoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) identifier = getArguments().getString("identifier");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_learn_more, container, false);
        parent = (MainActivity) getActivity();
        setViews();
        return view;
    }

    private void setViews() {
        view.findViewById(R.id.head_back).setOnClickListener(view -> parent.getSupportFragmentManager().popBackStack());
        webDesc = view.findViewById(R.id.webDesc);
        TextView head = view.findViewById(R.id.head_text);
        head.setText("Details");
        learnMoreData();
    }

    private void learnMoreData() {
        try {
            RequestParams params = new RequestParams();
            // The identifier goes into the query string exactly as given, and the empty params add
            // nothing to the request.
            ARHTTPClient.get("authentication/learn-more?identifier="+this.identifier, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Log.e("===learnMoreData===", "==========learnMoreData==========" + response.toString());
                        String result = response.getString("result");
                        // Only a success result is parsed; any other result leaves the web view
                        // empty.
                        if (result.equalsIgnoreCase("success")) {
                            LearnMoreDTO dto = new Gson().fromJson(String.valueOf(response), LearnMoreDTO.class);
                            setData(dto.getData().getLearnMore());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("====learnMoreData====", "==========learnMoreData Error==========" + throwable.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setData(List<LearnMoreData> learnMoreData) {
        // Shows only the first entry. A null or empty list leaves the web view blank.
        if (learnMoreData!=null && learnMoreData.size() > 0) {
            webDesc.loadDataWithBaseURL(null,learnMoreData.get(0).getDescription(), "text/html", "UTF-8", null);
        }
    }
}
