/*
 * Provides one full-screen web view that native code drives through the static ndk_ methods, each
 * of which posts its work to the UI thread of the Activity held in mActivity and acts on the view
 * returned by shared(). shared() builds the view on first use, and the no-argument and Context
 * constructors add it to the Activity's content, pinned to the top, before init() sets up the
 * clients, the "androidapp" JavaScript bridge and a hidden start. loadUrl drops empty URLs and
 * sends links to the external-link page to the system browser. Touches reach the page only while
 * it is loaded and unblocked, and a long drag tells the page through sendJS to cancel its tap.
 */
package com.galvitec.tools.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class TOTWebView extends WebView {

	/**
	 * Must hold an Activity before shared() or any ndk_ method runs, since they cast it;
	 * constructors given a Context fill it only while it is still null.
	 */
	public static Context mActivity;
	/**
	 * Every constructor overwrites this, so shared() and the ndk_ methods act on the most recently
	 * built view.
	 */
	static TOTWebView instance;
	
	/**
	 * Start-up values applied by init(); the empty DEFAULT_SITE means no page is loaded at
	 * construction.
	 */
	private final int DEFAULT_VISIBILITY = View.GONE;
	private final String DEFAULT_SITE = "";
	private final int DEFAULT_BG_COLOR = 0xFF262626;
	private final boolean DEFAULT_JS_ENABLED = true;

	/**
	 * While true, only ACTION_DOWN events reach the WebView's own touch handling.
	 */
	private boolean isUpdateting = false;
	private boolean isLoaded = true;
	private boolean isBlockTouch = false;

	/**
	 * Drag tracking for one gesture: lastXY is the touch-down point and dispatched marks that the
	 * cancel was already sent.
	 */
	private boolean dispatched = false;
	private int [] lastXY = { 0, 0 };

	/**
	 * The constructor used by shared(); mActivity must already be set.
	 */
	public TOTWebView(){
		super( mActivity, null );
		instance = this;
		if(getParent() == null){
			Log.d("webview","parent == null");
			((Activity)mActivity).addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((FrameLayout.LayoutParams)getLayoutParams()).gravity = Gravity.TOP;
		}
		Log.d("","HERE A");
		init();
	}

	public TOTWebView( Context c ) {
		super( c == null ? mActivity : c, null );
		if(mActivity == null){
			mActivity = c;
		}
		instance = this;
		if(getParent() == null){
			Log.d("webview","parent == null");
			((Activity)mActivity).addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Setting the params again applies the top gravity through a new layout request.
			FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams)getLayoutParams(); 
			params.gravity = Gravity.TOP;
			setLayoutParams(params);
		}
		Log.d("","HERE B");
		init();
	}
	
	public TOTWebView( Context c, AttributeSet a ) {
		super( c == null ? mActivity : c, a );
		if(mActivity == null){
			mActivity = c;
		}
		instance = this;
		// When inflated from XML the view may have no params yet, so the gravity step is skipped.
		FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams)getLayoutParams(); 
		if(params != null){
			params.gravity = Gravity.TOP;
			setLayoutParams(params);
		}
		Log.d("","HERE C");
		init();
	}

	/**
	 * The clients and bridge are installed before anything loads, and the view starts hidden until
	 * ndk_show is called.
	 */
	@SuppressLint("NewApi")
	private void init( ) {
		setBackgroundColor( DEFAULT_BG_COLOR );
		setWebChromeClient( new TOTWebViewChromeClient( mActivity ) );
		setWebViewClient(new TOTWebViewClient( mActivity ));
		addJavascriptInterface( new JavascriptInterface( mActivity ), "androidapp");
		getSettings().setJavaScriptEnabled( DEFAULT_JS_ENABLED );
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		if ( ! DEFAULT_SITE.equals("") ) {
			loadUrl(DEFAULT_SITE);
		}
		
		setVisibility( DEFAULT_VISIBILITY );

		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		setScrollbarFadingEnabled( false );
		setHapticFeedbackEnabled( false );
		Log.d("","Roda a INIT()");
	}

	/**
	 * Creates the view lazily with the no-argument constructor, which also attaches it to the
	 * Activity.
	 */
	public static TOTWebView shared() {
		if(instance == null){
			instance = new TOTWebView();
		}		
		return instance;
	}
	
	@Override
	public void loadUrl(String url) {
		if(url.equals(""))return;
		String urld = "";
		// The decoded form is only used to spot the external link, so an escaped link such as one
		// with "%3F" still matches; the raw url is what gets loaded, and malformed escapes fall
		// back to it.
		try{
			urld = URLDecoder.decode(url, "UTF-8");
		}catch(UnsupportedEncodingException | IllegalArgumentException e){
			urld = url;
		}
		// External links are opened in the system browser
		if(urld.contains("www.vendor.example/app/externLink.php?")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( urld ));
			((Activity)mActivity).startActivity(intent);
			return;
		}
		super.loadUrl(url);
	}
	
	public void loadLocalFile( String asset ) {
		loadUrl("file:///android_asset/"+asset);
	}
	
	/**
	 * Wraps the script in a function so its errors go to confirm(e,'jserro') instead of breaking
	 * the page.
	 */
	public void sendJS( String js ) {
		loadUrl( "javascript:(function(){try{" + js + "}catch(e){confirm(e,'jserro');};})()" );
	}
	
	/**
	 * Euclidean distance rounded down: (0,0) to (60,80) gives 100.
	 */
	private int dist( int[] a, int[] b ) {
		int dx = a[0] - b[0];
		int dy = a[1] - b[1];
		return (int)(Math.floor(Math.sqrt( Math.abs(dx*dx + dy*dy))));
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent( MotionEvent e ) {

		// When not loaded or touch is blocked, the event is swallowed without reaching the page.
		if (isLoaded && !isBlockTouch()) {
			
			if (!isUpdateting || e.getAction() == MotionEvent.ACTION_DOWN) {
				super.onTouchEvent( e );
			}
			
			// Dividing by the zoom scale measures moves in page units: at scale 2 a 200-pixel drag
			// counts as 100.
			int[] curXY = {
				(int)(e.getX() / getScale()),
				(int)(e.getY() / getScale()),
			};
	
			switch( e.getAction() ) {
	
			case MotionEvent.ACTION_DOWN:
				lastXY[0] = curXY[0];
				lastXY[1] = curXY[1];
				dispatched = false;
				break;
	
			case MotionEvent.ACTION_MOVE:
				
				// Moving too far from the touch start cancels the tap in the page
				int d = dist( lastXY, curXY);
				// Exactly 100 does not cancel, and dispatched limits the cancel to once per
				// gesture.
				if( d > 100 && !dispatched ) {
					dispatched = true;
					sendJS( "if( '_OnTouchCancel' in window ) _OnTouchCancel();" );
				}
				break;
	
			case MotionEvent.ACTION_UP:
				break;
	
			}

		}
		// Returning true consumes every touch stream, whether or not it reached the page.
		return true;
	}
	
	@Override
	public boolean performLongClick() {
		return true;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}
	
	/**
	 * Pausing and resuming timers through this view does nothing.
	 */
	@Override
	public void pauseTimers(){
	}
	
	@Override
	public void resumeTimers(){
	}

	public void setUpdateting(boolean update) {
		isUpdateting = update;
	}
	
	public void setPosition ( int x, int y ) {
		// FrameLayout params are MarginLayoutParams, so the left and top margins place the view.
		MarginLayoutParams ml = (MarginLayoutParams) getLayoutParams();
		ml.setMargins(x, y, 0, 0);
		setLayoutParams(ml);
	}

	public void setSize ( int width, int height ) {
		 ViewGroup.LayoutParams params = getLayoutParams();
		 // Only zero or positive sizes apply, so setSize(-1, 300) changes just the height and
		 // MATCH_PARENT or WRAP_CONTENT cannot be set here.
		 if( height > -1 ) {
			 params.height = height;
		 }
		 if( width > -1 ) {
			 params.width = width;
		 }
		 setLayoutParams( params );
	}
	
	
	/**
	 * Each ndk_ call returns before its posted work has run.
	 */
	public static void ndk_loadUrl(final String url) {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().loadUrl(url);
	        }
	    });
	}

	public static void ndk_loadLocalFile(final String asset) {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().loadLocalFile(asset);
	        }
	    });
	}

	public static void ndk_setSize(final int w, final int h ) {
        ((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().setSize( w, h );
	        }
	    });
	}

	public static void ndk_setPosition(final  int x, final int y ) {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().setPosition( x, y );
	        }
	    });
	}

	public static void ndk_clear() {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	// loadData goes around the loadUrl filter to show an empty page.
	        	shared().loadData("<html></html>", "text/html", "UTF-8");
	        }
	    });
	}


	public static void ndk_hide() {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().setVisibility( View.GONE );
	        }
	    });
	}

	public static void ndk_show() {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().setVisibility( View.VISIBLE );
	        }
	    });
	}
	
	public static boolean ndk_isVisible() {
		// Reads state directly without posting or creating a view, so it returns false before
		// shared() has run and misses a show still waiting on the UI thread.
		return instance != null && instance.getVisibility() == View.VISIBLE;
	}

	public static void ndk_sendJS(final String js) {
		((Activity)mActivity).runOnUiThread(new Runnable() {
	        public void run() {
	        	shared().sendJS(js);
	        }
	    });
	}

	public void setLoaded(boolean loaded) {
		isLoaded = loaded;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setBlockTouch(boolean block) {
		isBlockTouch = block;
	}

	public boolean isBlockTouch() {
		return isBlockTouch;
	}

	public static void c_destroy(){
		if( instance != null ){
			// A view with no parent is neither destroyed nor forgotten; otherwise clearing
			// instance lets the next shared() build a fresh one.
			if (instance.getParent() != null) {
				((ViewGroup) instance.getParent()).removeView(instance);
				instance.destroy();
				Log.e("", "REMOVE FROM VIEW");
				instance = null;
			}
		}
	}
}
