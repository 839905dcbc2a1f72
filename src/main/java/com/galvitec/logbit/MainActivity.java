/*
 * Hosts the app's single screen as a full-size TOTWebView that shows a local HTML page named by a
 * string resource, and connects that page to Android. Lifecycle events, back presses and menu
 * presses are forwarded as script calls that run only if the page defines a matching global
 * function. Static helpers reach the activity through mActivity, which onCreate sets. They store
 * and read one private text file, hand data back to the page, open other apps through intents, and
 * play asset sounds tracked in soundPlayers by file name. onCreate must run before most static
 * helpers are called, because they dereference mActivity.
 */
package com.galvitec.logbit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;
import com.galvitec.tools.network.TOTNetwork;
import com.galvitec.tools.webview.TOTWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Set in onCreate; static methods use it without a null check, except closeApp.
     */
    static Activity mActivity;

    /**
     * Maps an asset file name to the one MediaPlayer for it; only looping players stay in the map
     * across onPause, and onResume restarts them.
     */
    public HashMap<String, MediaPlayer> soundPlayers = new HashMap<String, MediaPlayer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // first call to webview
        TOTWebView.mActivity = this;

        setContentView(R.layout.activity_main);

        // ajax manager
        TOTNetwork.mActivity = this;
        // The shared TOTNetwork object becomes the receiver for connectivity-change broadcasts.
        registerReceiver(TOTNetwork.shared(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The constructor stores the new instance as the TOTAjaxRequest singleton, so no reference
		// is kept here.
		new TOTAjaxRequest(this);

        mActivity = this;
        final TOTWebView multiWebView = TOTWebView.shared();
		multiWebView.ndk_loadLocalFile("blank.html");

		multiWebView.ndk_show();
        multiWebView.ndk_loadLocalFile(getString(R.string.html_file));

        // adjust screen
        multiWebView.ndk_setSize(-1, -1);
        multiWebView.ndk_setPosition(0, 0);
    }

    // Main Activity instance
    public static MainActivity shared() {
        // Returns null before onCreate has run, and staticPlaySound or staticStopSound would then
        // throw.
        return (MainActivity) mActivity;
    }

    @Override
	public void onBackPressed() {
		// super is not called, so back never closes the activity by itself; if the page has no
		// onBackPressed function, nothing happens.
		TOTWebView.ndk_sendJS("if('onBackPressed' in window) onBackPressed();");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("OLA", "onMenuPressed");
		TOTWebView.ndk_sendJS("if('onMenuPressed' in window) onMenuPressed();");
		// Returning false shows no options menu; the press only notifies the page.
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		TOTWebView.ndk_sendJS("if('onResume' in window) onResume();");
        // Sounds kept over the pause restart from their beginning, not where they stopped.
        startAllSounds();
		super.onResume();
	}

	@Override
	public void onPause() {
		TOTWebView.ndk_sendJS("if('onPause' in window) onPause();");
        // Non-looping players are stopped and released here; looping ones are only stopped.
        stopAllSounds();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Below API 19 the activity finishes as soon as it is no longer visible, which leads on to
		// onDestroy and the process exit there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			finish();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		TOTWebView.c_destroy();
		super.onDestroy();
		// Ends the whole process, so every static field here and in TOTAjaxRequest starts fresh on
		// the next launch.
		System.exit(0);
	}

	public static void backToLocalOrClose(){
	    mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Log.d("", "HERE, "+TOTWebView.shared().getUrl());
	            if(TOTWebView.shared().getUrl().equals("file:///android_asset/"+mActivity.getString(R.string.html_file))){
	                closeApp();
	            }
	            else{
	                TOTWebView.ndk_loadLocalFile(mActivity.getString(R.string.html_file));
	            }
	        }
	    });
	}
    public static void closeApp(){
        if(mActivity!=null) mActivity.finish();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// reads a string and saves it to the device
	public static void saveString(String info)
	{
		String filename = "config.txt";

		OutputStreamWriter outputStreamWriter;
		try {
			// MODE_PRIVATE replaces the file on each call, so config.txt holds only the last saved
			// string; a write error is only logged.
			outputStreamWriter = new OutputStreamWriter(mActivity.openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(info);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

	// returns the info to ws
	public static String getString2()
	{
		// Reads config.txt one character at a time with the default charset; a missing or
		// unreadable file yields an empty string.
		String filename = "config.txt";
        String ret = "";
		InputStream inputStream;
		
		
		try {
			
			inputStream = mActivity.openFileInput(filename);
			
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				int receiveChar;
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveChar = bufferedReader.read()) != -1 ) { 
					stringBuilder.append((char) receiveChar);
				}
	
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("Exception", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("Exception", "Can not read file: " + e.toString());
		}
		
		return ret;
	}
	
	// returns the info to ws - does the sendJS per ourself - good way of receiving long strings
	public static void getString(String func)
	{
		// Reads the file the same way as getString2, but delivers the text through script calls
		// instead of a return value.
		String filename = "config.txt";

		InputStream inputStream;

		String final_func = "";
		String final_data = "";
		
		try {
			
			inputStream = mActivity.openFileInput(filename);
			
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				int receiveChar;
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveChar = bufferedReader.read()) != -1 ) { 
					stringBuilder.append((char) receiveChar);
				}
	
				inputStream.close();
				final_data = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("Exception", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("Exception", "Can not read file: " + e.toString());
		}
		
		
		// final data may be huge or basic, the receivec string must be smaller than 4000
		if(final_data.length() > 4000){
			// Example: 9000 characters go out as the ranges 0–4000, 4000–8000 and 8000–9000, with
			// flag 0, 0 and then 1 on the last chunk. Each range is cut from the raw text and
			// escaped afterwards, so no escape sequence is split across two calls.
			int curpos = 0;
			while(curpos<final_data.length()){
				String chunk = "";
				
				int newpos = curpos + 4000;
				if(newpos>final_data.length()){
					newpos = final_data.length();
				}
				
				chunk = jsString(final_data.substring(curpos, newpos));
				final_func = "loaddata_pending('"+func+"', '"+chunk+"', "+(newpos==final_data.length()?1:0)+");";
				
				TOTWebView.ndk_sendJS(final_func);
				curpos = newpos;
			}
		}
		else{
			// A missing or empty file still calls func, with ''.
			final_func = func+"('" + jsString(final_data) + "');";
			TOTWebView.ndk_sendJS(final_func);
		}
	}

	// the text as it may stand between single quotes in a script
	private static String jsString(String text)
	{
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again. Example: a'b\c becomes a\'b\\c.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

    public static void getID(String func)
    {
        TelephonyManager tm = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission; a null id is sent as the text null.
        String id = tm.getDeviceId();

        TOTWebView.ndk_sendJS(func+"('" + id + "');");
    }
	// - end of webview data receiver

	// THIRD PARTY APPS
    // Browser
	public static void goToWeb(String url_link){
        final String url_link_new = "http://"+url_link;
		Intent web_intent = new Intent(Intent.ACTION_VIEW);
		web_intent.setData(Uri.parse(url_link_new));
		mActivity.startActivity(web_intent);
	}
	// Email
    public void openEmail(final String email) {
        runOnUiThread(new Runnable(){
            public void run()
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:" + email + ""));
                // Any failure to start the intent, such as no app handling mailto, is swallowed,
                // and the page gets no feedback.
                try{
                    startActivity(emailIntent);
                } catch(Exception e){
                }
            }
        });
    }
    // Tel
    public void openTel(final String number) {
        runOnUiThread(new Runnable(){
            public void run()
            {
                Intent telIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("tel:" + number + ""));
                try{
                    startActivity(telIntent);
                } catch(Exception e){
                }
            }
        });
    }

    // static bindings for things that require activity references

    // sounds
    public static void staticPlaySound(String name, boolean loop){
        // Static entry points go through shared(), so onCreate must already have run.
        shared().playSound(name, loop);
    }
    public static void staticStopSound(String name){
        shared().stopSound(name);
    }

    public void stopSound(String file_name)
    {
        MediaPlayer mp;
        // Stop plus reset leaves the player in the map without a data source; a player that is not
        // playing is left as it is.
        if(this.soundPlayers.containsKey(file_name)) {
            mp = this.soundPlayers.get(file_name);
            // reset current player
            if (mp.isPlaying()) {
                mp.stop();
                mp.reset();
            }
        }
    }

    public void playSound(String file_name, boolean loop){
        // The new player is released at once if the name already has one, and the existing player
        // is reloaded instead. Only an IOException while opening the asset abandons the call;
        // prepare errors are logged and start is still called.
        MediaPlayer mp = new MediaPlayer();

        if(this.soundPlayers.containsKey(file_name)) {
            mp.release();
            mp = this.soundPlayers.get(file_name);
            // reset current player
            if (mp.isPlaying()) {
                mp.stop();
                mp.reset();
            }
        }

        try {
            AssetFileDescriptor afd = getAssets().openFd(file_name);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
            return;
        }

        try {
            mp.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mp.start();
        mp.setLooping(loop);
        // The map keeps one entry per file name; a reused player is put back under the same key.
        this.soundPlayers.put(file_name, mp);
    }

    public void stopAllSounds()
    {
        Iterator<String> it = this.soundPlayers.keySet().iterator();
        // Names are collected and removed after the loop, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        List<String> items_to_remove = new ArrayList<String>();
        while (it.hasNext()) {
            String playerName = it.next();
            MediaPlayer mp = this.soundPlayers.get(playerName);
            if(mp!=null) {
                if(!mp.isLooping()) items_to_remove.add(playerName);
                if (mp.isPlaying()) mp.stop();
            }
        }
        for (String itemname : items_to_remove){
            // remove returns the player, which is then released to free its native resources.
            this.soundPlayers.remove(itemname).release();
        }
    }

    public void startAllSounds()
    {
        Iterator<String> it = this.soundPlayers.keySet().iterator();
        while (it.hasNext()) {
            String playerName = it.next();
            MediaPlayer mp = this.soundPlayers.get(playerName);
            // Each kept player is stopped, reset and reloaded from the asset of the same name, so
            // playback starts over. Looping is forced on because onPause keeps only looping
            // players.
            mp.stop();
            mp.reset();
            try {
                AssetFileDescriptor afd = getAssets().openFd(playerName);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                mp.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mp.start();
            mp.setLooping(true);
        }
    }

    // FACEBOOK
    public static void goToFacebook(String id){

        try {
            // getPackageInfo throws when the app package is absent, and that exception leads to
            // the web profile. A failure to start the app intent falls back the same way.
            mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent profile_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+id));
            mActivity.startActivity(profile_intent);
        } catch (Exception e) {
            // not installed
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)));
        }
    }

	public static void startNearbytes(){

	}

	public static void stopNearbytes(){

	}

	public void getTicket(String this_ticket){

	}

    public void screenshot() {

        Date now = new Date();
        CharSequence date = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            // image naming and path  to include sd card  appending name you choose for file
            String filename = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+date+".jpg";

            Log.d("TESTE", filename );


            // create bitmap screen capture
            View v = TOTWebView.shared().getRootView();
            // The cache is enabled only for the capture; createBitmap copies it, so the bitmap
            // stays valid after the cache is turned off.
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            File imageFile = new File(filename);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            // 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            // Sharing happens only after the stream is closed; any failure before that is printed
            // and nothing is shared.
            openShare(imageFile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void openShare(File outputFile){

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/*");
        // The authority is the package name plus .provider. It must match a FileProvider declared
        // in the manifest whose paths cover the pictures directory, or getUriForFile throws
        // IllegalArgumentException.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider",
                outputFile));
        // temp permission for receiving app to read this file
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Enviar"));
    }

}
