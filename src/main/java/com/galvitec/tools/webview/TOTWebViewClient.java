package com.galvitec.tools.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Decides how links clicked inside the page are handled; the page-start, page-finish and error
 * callbacks are left empty.
 */
public class TOTWebViewClient extends WebViewClient {

	Context myApp;
	
	public TOTWebViewClient(Context context) {
		myApp = context;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// External links are opened in the system browser
		if(url.contains("www.vendor.example/app/externLink.php?")){
			Log.d("oi","pass");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
			myApp.startActivity(intent);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	

}
