/*
 * Shows a file in a WebView with JavaScript enabled. A "file" extra starting with "http" is loaded
 * directly. Any other value is treated as a file id, and getFileUrl asks the file/<id>/download
 * endpoint for its url. The url loads on success and a retry message shows otherwise, with the
 * progress indicator up during the request.
 */
package com.zalvalor.freestate.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Shows a document or image (extra "file"): an uploaded file's id, whose url the server gives, or
 * a url itself.
 */
public class PdfActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        findViewById(R.id.head_back).setOnClickListener(v -> finish());
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());

        String file = getIntent().getStringExtra("file");
        // Only the prefix is checked, so "https" urls also load directly.
        if (file.startsWith("http")) {
            webView.loadUrl(file);
        } else {
            getFileUrl(file);
        }
    }

    private void getFileUrl(String fileId) {
        showIndicator();
        // The id is part of the path, so the params are empty.
        ARHTTPClient.get("file/" + fileId + "/download", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                hideIndicator();
                try {
                    // Only result "success", in any case, with a data.url loads; any other result
                    // or a missing field falls through to the retry message.
                    if (rsp.getString("result").equalsIgnoreCase("success")) {
                        webView.loadUrl(rsp.getJSONObject("data").getString("url"));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                simpleDialog(getString(R.string.plz_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network and HTTP errors show the same retry message.
                hideIndicator();
                simpleDialog(getString(R.string.plz_try_again));
            }
        });
    }
}
