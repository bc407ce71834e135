/*
 * Shows the terms page from the configured URL inside a WebView with JavaScript enabled, and
 * closes when the action bar home item is tapped. onCreate reads the application configuration
 * first, then inflates the layout, binds the WebView, and sets up the action bar and the web view.
 * The configuration must be bound before initWebViewCGU, because that method reads cguURL both for
 * the first load and for the link filter.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockActivity;
import com.ixlalor.mobile.android.sharebox.service.Configuration;

public class CGUActivity extends BaseSherlockActivity {

    private WebView webViewCGU;

    private Configuration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindServices comes first because initWebViewCGU reads configuration.cguURL; bindViews
        // must follow setContentView so the WebView can be found in the inflated layout.
        bindServices();
        setContentView(R.layout.activity_cgu);
        bindViews();
        initActionBar();
        initWebViewCGU();
    }

    private void bindServices() {
        configuration = getShareBoxApplication().getConfiguration();
    }

    private void bindViews() {
        webViewCGU = findView(R.id.webViewCGU);
    }

    private void initWebViewCGU() {
        final WebSettings webSettings = webViewCGU.getSettings();
        // Enable javascript
        webSettings.setJavaScriptEnabled(true);

        // Only load urls that belong to the CGU page inside the webview; other links are ignored
        webViewCGU.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // This is a substring test, so a link such as cguURL plus an anchor or query still
                // loads here. Returning true for every url means the WebView never navigates on
                // its own.
                if (url != null && url.contains(configuration.cguURL)) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webViewCGU.loadUrl(configuration.cguURL);
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.CGU_LONG);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base class gets first chance at the item; home only closes the screen when the base
        // class declines it.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return false;

    }
}
