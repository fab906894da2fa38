package com.sap.smp.client.httpc.authflows.webstrategies;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.smp.client.httpc.authflows.AuthFlowsUtils;

/**
 * Shows the SAML2 finish endpoint in a WebView. The identity provider's pages lead the user back to
 * the finish endpoint; when a page there has loaded, the session cookies are in the WebView's
 * {@link CookieManager} and the authentication is complete.
 */
public class SAML2AuthActivity extends Activity
{
	static final String EXTRA_FINISH_ENDPOINT = "com.sap.smp.client.httpc.SAML2FinishEndpoint";

	private boolean completed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String finishEndpoint = AuthFlowsUtils.makePortInvariantUrl(getIntent().getStringExtra(EXTRA_FINISH_ENDPOINT));
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (!completed && url != null && AuthFlowsUtils.makePortInvariantUrl(url).startsWith(finishEndpoint))
				{
					completed = true;
					CookieManager.getInstance().flush();
					DefaultSAML2WebStrategy.inst.completeSAML2Authentication(true);
					finish();
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(finishEndpoint);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A screen recreated for a configuration change goes on with the sign-in.
		if (!completed && !isChangingConfigurations())
			DefaultSAML2WebStrategy.inst.completeSAML2Authentication(false);
	}
}
