/*
 * Shows a web page inside AppointmentsActivity, with the shared header reduced to a single back
 * button. The link comes in through the constructor and is saved in the arguments, read back in
 * onCreate, and loaded once onCreateView has set up the WebView. Links tapped in the page open in
 * the same WebView, and page scripts can reach getStringFromJS through the "MyJSClient" bridge to
 * show a toast. The header back button and the hardware back key both finish the host activity.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.AppointmentsActivity;

public class GoogleCalenderFragment extends Fragment {
    View _view;
    WebView webView;
    AppointmentsActivity parent;
    /**
     * Stays null when the fragment is built through newInstance or the empty constructor, because
     * neither of them sets arguments.
     */
    private String webLink;

    public GoogleCalenderFragment() {
    }

    /**
     * The link is also kept in the arguments, so a fragment recreated through the empty
     * constructor reads it back in onCreate.
     */
    public GoogleCalenderFragment(String webLink) {
        this.webLink = webLink;
        Bundle args = new Bundle();
        args.putString("webLink", webLink);
        setArguments(args);
    }

    public static GoogleCalenderFragment newInstance() {
        GoogleCalenderFragment fragment = new GoogleCalenderFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) webLink = getArguments().getString("webLink");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_google_calender, container, false);



        // The host must be an AppointmentsActivity, or this cast throws ClassCastException.
        parent = (AppointmentsActivity) getActivity();


        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is finished right after the pop, so this closes the whole screen
                // and not just this fragment.
                parent.getSupportFragmentManager().popBackStack();
                parent.finish();
            }
        });

        webView = (WebView) _view.findViewById(R.id.webView);
        // MyBrowser keeps navigation inside this WebView instead of passing tapped links to
        // another app.
        webView.setWebViewClient(new MyBrowser());

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this object as MyJSClient, and they can call only the methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(new MyJavascriptInterface(getActivity()), "MyJSClient");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.loadUrl(webLink);

        // This call only installs the key listener below, and it must run after _view is inflated.
        onBackPressed();
        return _view;
    }

    private void onBackPressed() {
        // The view has to be focusable and focused, or back-key events never reach its key
        // listener.
        _view.setFocusableInTouchMode(true);
        _view.requestFocus();
        _view.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Checking ACTION_UP makes one press finish the activity once, rather than on both
                // the down and the up event.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    parent.finish();
                    return true;
                }
                return false;
            }
        } );
    }

    public class MyJavascriptInterface {
        Context context;

        public MyJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void getStringFromJS(String txtVal){
            Toast.makeText(context, "Value From JS : " + txtVal, Toast.LENGTH_LONG).show();
        }
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true after the explicit loadUrl tells the WebView that the app has handled
            // the navigation itself.
            return true;
        }
    }
}
