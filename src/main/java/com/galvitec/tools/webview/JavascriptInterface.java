/*
 * Bridges calls from page JavaScript to native code. TOTWebView registers it under the global name
 * "androidapp", so a page calls androidapp.tap(...) and similar methods. Most methods forward
 * straight to TOTWebView.shared(), TOTAjaxRequest or MainActivity. tap() is a small command
 * channel: its first argument picks an action and its second carries the value.
 */
package com.galvitec.tools.webview;

import android.content.Context;

import com.galvitec.logbit.MainActivity;
import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;

public class JavascriptInterface {
	Context myApp;
		
	public JavascriptInterface(Context context) {
		myApp = context;
	}

	/**
	 * Lets the page pull a stored AJAX response by the same id it passed to ajax().
	 */
	@android.webkit.JavascriptInterface
	public String getPendingAjaxResult( String strID ) {
		return TOTAjaxRequest.shared().getPendingResponse( strID );
	}
	
	@android.webkit.JavascriptInterface
	public String getString() {
		return MainActivity.getString2();
	}
	
	@android.webkit.JavascriptInterface
	public void tap( String x, String y ) {
		receiveActionFromWebView( 2, new String[]{x,y} );
	}	

	@android.webkit.JavascriptInterface
	public void loaded() {
		TOTWebView.shared().setLoaded( true );
		receiveActionFromWebView( 1, new String[]{"loaded",""} );
	}
		
	
	@android.webkit.JavascriptInterface
	public void setUpdateting( boolean flag ) {
		TOTWebView.shared().setUpdateting( flag );
	}

	@android.webkit.JavascriptInterface
	public void setBlockTouch( boolean flag ) {
		TOTWebView.shared().setBlockTouch( flag );
	}
	
	@android.webkit.JavascriptInterface
	public void ajax( String strID, String params ) {
		TOTAjaxRequest.ajax( strID, params );
	}
	
	/**
	 * Command names are matched ignoring case, and an unknown name does nothing.
	 */
	public void receiveActionFromWebView( int intAction, String[] params){
		if( intAction == 2 ) {
			if( params[0].equalsIgnoreCase( "closeApp" ) ) {
				MainActivity.closeApp();
			} else if( params[0].equalsIgnoreCase( "saveString" ) ) {
				MainActivity.saveString( params[1] );
			} else if( params[0].equalsIgnoreCase( "getString" ) ) {
				MainActivity.getString( params[1] );
			} else if( params[0].equalsIgnoreCase( "getId" ) ) {
				MainActivity.getID( params[1] );
			} else if( params[0].equalsIgnoreCase( "playSound" ) ) {
				MainActivity.staticPlaySound(params[1], false);
			} else if( params[0].equalsIgnoreCase( "playSoundLoop" ) ) {
				MainActivity.staticPlaySound(params[1], true);
			} else if( params[0].equalsIgnoreCase( "stopSound" ) ) {
				MainActivity.staticStopSound(params[1]);
			} else if( params[0].equalsIgnoreCase( "goToWeb" ) ) {
				MainActivity.goToWeb( params[1] );
			} else if( params[0].equalsIgnoreCase( "openEmail" ) ) {
				MainActivity.shared().openEmail( params[1] );
			}
			
			else if( params[0].equalsIgnoreCase( "openTel" ) ) {
				MainActivity.shared().openTel(params[1]);
			}
			else if( params[0].equalsIgnoreCase( "backToLocalOrClose" ) ) {
				MainActivity.backToLocalOrClose();
			}
			else if( params[0].equalsIgnoreCase( "screenshot" ) ) {
				// Bridge methods run off the UI thread, so the screenshot is posted to the
				// activity's UI thread.
				MainActivity.shared().runOnUiThread( new Runnable() {
			        public void run() {
					  MainActivity.shared().screenshot();
			        }
			    });
			}
		}
	}
	
}
