/*
 * Answers whether the device currently has a connected active network, and logs that state each
 * time the receiver is triggered. One shared instance is created lazily by shared(), and the
 * static mActivity supplies the system connectivity service.
 */
package com.galvitec.tools.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class TOTNetwork extends BroadcastReceiver {

	/**
	 * Must be assigned before isNetworkAvailable() or onReceive() runs, because nothing in this
	 * class sets it.
	 */
	public static Context mActivity;
	
	public static TOTNetwork __m_TOTNetwork__;
	
	public static TOTNetwork shared() {
		if(__m_TOTNetwork__ == null){
			__m_TOTNetwork__ = new TOTNetwork();
		}		
		return __m_TOTNetwork__;
	}
	
	public boolean isNetworkAvailable() {  
	     ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);  
	     NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();  
	     return activeNetworkInfo != null && activeNetworkInfo.isConnected();  
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if( isNetworkAvailable() ) {
			Log.d("network", " isAvailable! ");
		} else {			
			Log.d("network", " disabled! ");
		}
	}
}
