/*
 * Shows a web page in an activity: onCreate loads the "html_url" intent extra into the layout's
 * WebView when it is a network URL. Meanwhile, onStart and onStop open and close a FlurryAgent
 * session around the visible period.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**
 * This activity displays HTML directly from a URL.
 */
public class BrowserMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.browser_message);

			WebView webView = (WebView) findViewById(R.id.myWebView1);
			Intent launchIntent = getIntent();
			String url = launchIntent.getStringExtra("html_url");
			if (URLUtil.isNetworkUrl(url)) {
				// Any other URL is ignored and the view stays empty.
				webView.loadUrl(url);
			}
		} catch (Exception e) {
			// Any exception during creation goes to Trap.display with code 513, and the activity
			// stays open.
			Trap.display(513, e);
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
