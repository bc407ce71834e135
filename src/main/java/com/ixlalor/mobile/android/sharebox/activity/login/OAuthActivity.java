/*
 * Runs sign-in through a web page. Each load builds a fresh state value, appends it to the
 * configured client URL and loads it in a JavaScript-enabled WebView after clearing cache, history
 * and cookies. Navigations are intercepted: a URL starting with the configured final URL must
 * carry the same state, and its login and token parameters go to the inherited authentication,
 * while any other URL is loaded in place. The WebView is hidden while offline and reloaded with a
 * new state whenever connectivity returns.
 */
package com.ixlalor.mobile.android.sharebox.activity.login;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.utils.TextUtils;

public class OAuthActivity extends BaseLoginActivity {

    private WebView webView_OAuth = null;
    /**
     * Set by loadWebview and compared by the URL check; it changes on every reload.
     */
    private String oauthStateString = null;
    private String finalScheme = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oauth_login);
        finalScheme = getString(R.string.oauth_client_final_url);

        webView_OAuth = (WebView) findViewById(R.id.webview_oauth);
        webView_OAuth.getSettings().setJavaScriptEnabled(true);

        webView_OAuth.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Prefix match at index 0, so a URL that merely contains the final URL later on is
                // not treated as the callback.
                if (url.indexOf(finalScheme) == 0) {
                    String state = uri.getQueryParameter("state");
                    // A missing or different state is rejected instead of authenticating.
                    if (state == null || !state.equals(oauthStateString)) {
                        ShareBoxLogger.d("OAuthState", "the state " + state + " is not the one we sent (" + oauthStateString + ")");
                        return true;
                    }
                    String login = uri.getQueryParameter("login");
                    String otpKey = uri.getQueryParameter("token");
                    authentication(login, otpKey);
                    return true;
                } else {
                    // The final URL carries the token, so only intermediate URLs are logged
                    ShareBoxLogger.d("OAuthUrls", url);
                    view.loadUrl(url);
                    return false;
                }
            }
        });

        showAndReloadWebviewFromConnectivity(isOnline());
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView_OAuth.canGoBack()) {
            webView_OAuth.goBack();
            return;
        }
        super.onBackPressed();
    }

    public static void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        // The flush persists the cookie removal.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onConnectivityChange(boolean connected) {
        super.onConnectivityChange(connected);
        showAndReloadWebviewFromConnectivity(connected);
    }

    private void showAndReloadWebviewFromConnectivity(boolean connected) {
        webView_OAuth.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (connected) {
            loadWebview();
        }
    }

    private void loadWebview() {
        // Because this runs on every reconnect, a redirect from a page loaded before the reload
        // carries the old state and fails the check.
        oauthStateString = getString(R.string.oauth_state_prefix) + TextUtils.randomString();
        final String oauthUrl = Uri.parse(getString(R.string.oauth_client_url)).buildUpon().appendQueryParameter("state", oauthStateString).build().toString();

        ShareBoxLogger.d("First URL", oauthUrl);

        webView_OAuth.clearCache(true);
        webView_OAuth.clearHistory();
        clearCookies();
        webView_OAuth.loadUrl(oauthUrl);
    }
}
