/*
 * Shows the authorization server's login page in a WebView and watches navigations for the
 * redirect URI; when a redirect carries a code query parameter, it captures the code and closes.
 * The redirect URI, request URL and authorization id come from intent extras keyed by the package
 * name. Whatever the outcome, notifyCallerAboutResult reports once to DefaultOAuth2WebStrategy
 * with the captured code or null, whether a code arrives, the user presses back or picks cancel,
 * or the activity is destroyed.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.smp.client.httpc.authflows.AuthFlowsUtils;
import com.sap.smp.client.httpc.authflows.webstrategies.DefaultOAuth2WebStrategy;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

public class OAuth2AuthActivity extends Activity {

    private static final int MENU_ITEM_CANCEL = 0;

    private WebView webView;
    private String authorizationCode;
    /**
     * Guards notifyCallerAboutResult so the several exit paths report only once.
     */
    private boolean alreadyNotified;
    private ClientLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both URLs pass through makePortInvariantUrl, as does each navigated URL in
        // detectFinalRedirect, so the prefix check compares like with like.
        String redirectUri = AuthFlowsUtils.makePortInvariantUrl(intent.getStringExtra(this.getPackageName() + ".RedirectUri"));
        String authRequestUrl = AuthFlowsUtils.makePortInvariantUrl(intent.getStringExtra(this.getPackageName() + ".AuthorizationRequestUrl"));
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lifts StrictMode checks for this thread, permitting all operations from here on.
        StrictMode.setThreadPolicy(policy);
        logger = Supportability.getInstance().getClientLogger(this.getApplicationContext(), "com.sap.smp.authflows");

        webView = new WebView(this);

        final WebSettings settings = webView.getSettings();
        // No cache and no saved form data, so each sign-in loads fresh and entered form values are
        // not kept.
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);

        WebViewClient client = null;
        // Either detector runs the same detectFinalRedirect check; the subclass also overrides the
        // WebResourceRequest form of shouldOverrideUrlLoading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            client = new OAuth2AuthFlowCompletionDetector(redirectUri);
        } else {
            client = new OAuth2AuthFlowCompletionDetector2(redirectUri);
        }
        webView.setWebViewClient(client);
        webView.setScrollContainer(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(authRequestUrl);
        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change such as rotation recreates the activity, so only a real teardown
        // reports the result.
        if (!isChangingConfigurations()) {
            notifyCallerAboutResult();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only at its start does it end the flow, reporting
        // null unless a code was already captured.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            notifyCallerAboutResult();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_CANCEL, 0, android.R.string.cancel);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_CANCEL:
                // finish leads to onDestroy, which reports the result, here with no code.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class OAuth2AuthFlowCompletionDetector extends WebViewClient {

        private final String redirectUri;

        private OAuth2AuthFlowCompletionDetector(String redirectUri) {
            this.redirectUri = redirectUri;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Returning true stops the WebView from loading the redirect page itself.
            return detectFinalRedirect(urlString);
        }

        protected boolean detectFinalRedirect(String urlString) {
            // Prefix match, e.g. a redirect URI .../cb matches .../cb?code=x1&state=s.
            if (AuthFlowsUtils.makePortInvariantUrl(urlString).startsWith(this.redirectUri)) {
                // A cheap substring test before parsing; if "code" appears only outside the query,
                // getQueryParameter returns null and the page loads normally.
                if (urlString.contains("code")) {
                    Uri uri = Uri.parse(urlString);
                    authorizationCode = uri.getQueryParameter("code");
                    if (authorizationCode != null) {
                        // Reports before finish; onDestroy will call again, but the flag stops the
                        // second report.
                        notifyCallerAboutResult();
                        finish();
                        logger.logDebug("Authorization code successfully retrieved");
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class OAuth2AuthFlowCompletionDetector2 extends OAuth2AuthFlowCompletionDetector {

        private OAuth2AuthFlowCompletionDetector2(String redirectUri) {
            super(redirectUri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return detectFinalRedirect(request.getUrl().toString());
        }
    }

    private void notifyCallerAboutResult() {
        if (!alreadyNotified) {
            alreadyNotified = true;
            // The authorization id defaults to 0 when the extra is missing; authorizationCode is
            // still null unless detectFinalRedirect captured one.
            DefaultOAuth2WebStrategy.inst.completeOAuth2Authorization(getIntent().getIntExtra(this.getPackageName() + ".AuthorizationId", 0), authorizationCode);
        }
    }

}
