package com.zalvalor.freestate.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.util.HashMap;
import java.util.Set;

public class PlaidActivity extends AppCompatActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plaid);

        HashMap<String, String> options2 = new HashMap<String, String>();
        options2.put("key", "YOUR_PLAID_PUBLIC_KEY");
        options2.put("product", "auth");
        options2.put("apiVersion", "v2");
        options2.put("env", PrivateConstants.PlaidEnvironment);
        options2.put("isWebView", "true");
        options2.put("clientName", "Freestate");
        options2.put("selectAccount", "true");
        // baseUrl becomes the base of the built URL; generateLinkInitializationUrl skips it as a
        // query parameter.
        options2.put("baseUrl", "https://cdn.plaid.com/link/v2/stable/link.html");

        Uri linkInitUrl = generateLinkInitializationUrl(options2);

        WebView plaidWebView = findViewById(R.id.webview);
        WebSettings webSettings = plaidWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Remote debugging of WebView content is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        plaidWebView.loadUrl(linkInitUrl.toString());

        // Intercepts Link callbacks (plaidlink://) and opens other web links externally
        plaidWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Not a Link action: open http(s) pages in an external viewer
                if (!uri.getScheme().equals("plaidlink")) {
                    if (uri.getScheme().equals("https") || uri.getScheme().equals("http")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        );
                        return true;
                    } else {
                        // Returning false lets the WebView handle any other non-plaidlink scheme
                        // itself.
                        return false;
                    }
                }

                // Get the action and pass it to the method to parse the URI options
                String action = uri.getHost();
                HashMap<String, String> linkOptions = parseLinkUriData(uri);

                // Handle each action in the Link flow
                switch (action) {
                    case "connected":
                        Log.d("Account ID: ", linkOptions.get("account_id"));
                        Log.d("Account name: ", linkOptions.get("account_name"));
                        // Stored in the shared singleton before finish(), so the values stay
                        // readable after this screen closes.
                        dataSingleton.getInstance().plaidToken=linkOptions.get("public_token");
                        dataSingleton.getInstance().plaidId=linkOptions.get("account_id");
                        finish();
                        break;
                    case "exit":
                        Log.d("User status in flow: ", linkOptions.get("status"));
                        finish();
                        break;
                    // Other actions are only logged and the page stays open.
                    default:
                        Log.d("Link action detected: ", action);
                        break;
                }

                // Returning true for every plaidlink URL keeps the WebView from trying to load
                // that scheme.
                return true;
            }
        });
    }

    /**
     * Appends isWebview and isMobile first, then every option except baseUrl, in HashMap iteration
     * order. For example, base ".../link.html" with {"product":"auth"} gives
     * ".../link.html?isWebview=true&isMobile=true&product=auth". The options' own "isWebView" key
     * differs in case, so both parameters are sent.
     */
    public Uri generateLinkInitializationUrl(HashMap<String, String> options) {
        Uri baseUrl = Uri.parse(options.get("baseUrl"));

        Uri.Builder linkInitBuilder = baseUrl.buildUpon()
                .appendQueryParameter("isWebview", "true")
                .appendQueryParameter("isMobile", "true");

        for (String key : options.keySet()) {
            if (!key.equals("baseUrl")) {
                linkInitBuilder.appendQueryParameter(key, options.get(key));
            }
        }

        return linkInitBuilder.build();
    }

    /**
     * Flattens the query string into a map. For a repeated name, getQueryParameter returns the
     * first value, so duplicates collapse to one entry. A URI with no query gives an empty map,
     * and get then returns null for any key.
     */
    public HashMap<String, String> parseLinkUriData(Uri uri) {
        HashMap<String, String> linkOptions = new HashMap<>();
        Set<String> linkUriParamNames = uri.getQueryParameterNames();
        for (String key : linkUriParamNames) {
            linkOptions.put(key, uri.getQueryParameter(key));
        }
        return linkOptions;
    }


}
