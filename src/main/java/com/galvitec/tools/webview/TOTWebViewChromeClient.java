package com.galvitec.tools.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvitec.logbit.R;

/**
 * Replaces the page's alert() and confirm() with native dialogs titled with the app name, and
 * copies console messages to the log.
 */
public class TOTWebViewChromeClient extends WebChromeClient {

	Context myApp;
	
	public TOTWebViewChromeClient( Context context ) {
		myApp = context;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
	    // Returning true tells the WebView that this dialog will settle result. OK confirms it and
	    // dismissing cancels it, so the script waiting on the alert always resumes.
	    new AlertDialog.Builder(myApp)
		    .setTitle( myApp.getResources().getString(R.string.app_name) )
		    .setMessage(message)
		    .setPositiveButton("OK",
		        new AlertDialog.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which)
		            {
		                result.confirm();
		            }
		        })
		    .setOnCancelListener(
		        new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface dialog)
		            {
		                result.cancel();
		            }
		        })
		    .create()
		    .show();

	    return true;
	};
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,final JsResult result)
	{
	    // In the script, OK makes confirm() return true, while CANCEL or dismissing the dialog
	    // makes it return false. sendJS sends script errors here as well.
	    new AlertDialog.Builder(myApp)
	    .setTitle( myApp.getResources().getString(R.string.app_name) )
	    .setMessage(message)
	    .setPositiveButton("OK",
	        new AlertDialog.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	            result.confirm();
	        }
	    })
	    .setNegativeButton("CANCEL",
	        new AlertDialog.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	            result.cancel();
	        }
	    })
	    .setOnCancelListener(
	        new DialogInterface.OnCancelListener()
	    {
	        public void onCancel(DialogInterface dialog)
	        {
	            result.cancel();
	        }
	    })
	    .create()
	    .show();

	    return true;
	}
	
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID)
	{
	     // Logs the source line with each message but drops the source id.
	     Log.d("TOTWebView", lineNumber + ":" + message);
	}
}
