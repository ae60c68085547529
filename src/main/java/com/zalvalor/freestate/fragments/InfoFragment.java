/*
 * Shows a plan's extra information from the JSONObject given to the constructor, under a header
 * with only a title and a back button. onCreateView inflates the layout and keeps the host
 * activity. setViews fills the content only when an object was given, then sets up the header.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment {

    View rootView;
    MainActivity parent;
    private JSONObject mObject;

    /**
     * Keeps the plan object. With the no-argument constructor, mObject stays null and only the
     * header is filled.
     */
    public InfoFragment(JSONObject object) {

        mObject = object;
    }

    public InfoFragment() {
    }


    private void setViews() {

        if (mObject != null) {

            setData();
        }

        setUpHeaders();

    }

    private void setUpHeaders() {
        // Hides the menu, account and nav text in the header and shows a title instead.
        rootView.findViewById(R.id.head_menu).setVisibility(View.GONE);
        rootView.findViewById(R.id.account).setVisibility(View.GONE);
        rootView.findViewById(R.id.nav_text).setVisibility(View.GONE);
        rootView.findViewById(R.id.nav_title).setVisibility(View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.nav_title)).setText(getString(R.string.plan_information));

        rootView.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        // Back pops one entry from the host's fragment back stack.
        rootView.findViewById(R.id.head_back).setOnClickListener(v -> parent.getSupportFragmentManager().popBackStack());
    }


    private void setData() {

        // The same additional_info HTML is shown both as formatted text and in the web view. If
        // the key is missing, getString throws and the exception is caught here, after the title
        // has already been set.
        try {
            ((TextView) rootView.findViewById(R.id.tvTitle)).setText(getString(R.string.subscription_features));
            ((AppCompatTextView) rootView.findViewById(R.id.tvDesc)).setText(Html.fromHtml(mObject.getString("additional_info"), Html.FROM_HTML_MODE_LEGACY));


            ((WebView) rootView.findViewById(R.id.webDesc)).loadDataWithBaseURL(null, mObject.getString("additional_info"), "text/html", "UTF-8", null);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        parent = (MainActivity) getActivity();

        setViews();

        return rootView;
    }

}
