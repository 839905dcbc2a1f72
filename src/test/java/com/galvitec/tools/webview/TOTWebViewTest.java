/*
 * Exercises TOTWebView's clients, touch handling and static ndk_ controls on the single shared
 * view that Start.launch() creates. The view's WebViewClient and WebChromeClient are taken from
 * the Robolectric shadow and called directly, as the engine would call them. Script sent to the
 * page is recognised by its javascript: wrapper in the last loaded URL. One test swaps in a shadow
 * with a fixed scale of 1 so drag distances are in page units, and the last test clears the static
 * instance again so later tests start with none.
 */
package com.galvitec.tools.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvitec.logbit.MainActivity;
import com.galvitec.logbit.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TOTWebViewTest {

	/**
	 * Kept identical to the wrapper the app builds, since whole URLs are compared.
	 */
	private static String sent(String js) {
		return "javascript:(function(){try{" + js + "}catch(e){confirm(e,'jserro');};})()";
	}

	@Test
	public void externalLinksOpenInTheBrowserOtherLinksStay() {
		MainActivity activity = Start.launch().get();
		TOTWebView web = TOTWebView.shared();
		WebViewClient client = shadowOf(web).getWebViewClient();
		String link = "http://www.vendor.example/app/externLink.php?to=https://example.com/";
		// Only links to the externLink.php address go to the browser and return true, so the view
		// does not load them; any other link returns false and starts nothing.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		String page = web.getUrl();
		// A percent-encoded link loaded directly is decoded and sent to the browser too, while the
		// view keeps its current page.
		TOTWebView.ndk_loadUrl("http://www.vendor.example/app/externLink.php%3Fto%3Dx");
		assertEquals("http://www.vendor.example/app/externLink.php?to=x", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(page, web.getUrl());
	}

	@Test
	public void alertAndConfirmShowTheAppsDialogAndAnswerThePage() {
		Start.launch();
		TOTWebView web = TOTWebView.shared();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();
		JsResult.ResultReceiver page = result -> answers.add(result.getResult());

		JsResult delete = new JsResult(page);
		// Returning true makes the engine wait for the dialog. The negative button cancels the
		// result and adds nothing to answers, while the alert's positive button confirms it, so
		// answers ends as a single true.
		assertTrue(chrome.onJsConfirm(web, "file:///android_asset/index.html", "Delete?", delete));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("LogBit", shadowOf(confirm).getTitle());
		assertEquals("Delete?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Button clicks post their handling, so the looper is idled before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(delete).wasCancelled());

		assertTrue(chrome.onJsAlert(web, "file:///android_asset/index.html", "Saved", new JsResult(page)));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("LogBit", shadowOf(alert).getTitle());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(true), answers);

		// Console messages are logged under the view's tag as line number, colon, message.
		chrome.onConsoleMessage("ready", 12, "index.html");
		assertEquals("12:ready", ShadowLog.getLogsForTag("TOTWebView").get(0).msg);
	}

	// the host's WebView reports no zoom: scale 1, as a phone shows the page
	@Implements(WebView.class)
	public static class ShadowUnzoomedWebView extends ShadowWebView {
		@Implementation
		protected float getScale() {
			return 1;
		}
	}

	@Test
	@Config(shadows = ShadowUnzoomedWebView.class)
	public void aDragOfOver100CancelsTheTouchUnlessTouchIsBlocked() {
		Start.launch();
		TOTWebView web = TOTWebView.shared();
		String cancel = sent("if( '_OnTouchCancel' in window ) _OnTouchCancel();");
		// A drag of 90 from the down point leaves the page alone; at 140 it passes 100 and the
		// page is told to cancel the touch.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100, 0));
		assertFalse(cancel.equals(web.getUrl()));
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 150, 0));
		assertEquals(cancel, web.getUrl());

		// A known script is sent first, so an unchanged URL after the blocked drag proves no
		// cancel was sent.
		TOTWebView.ndk_sendJS("f();");
		Start.bridge().setBlockTouch(true);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 150, 0));
		assertEquals(sent("f();"), web.getUrl());
	}

	@Test
	public void ndkCallsControlTheWebView() {
		Start.launch();
		TOTWebView web = TOTWebView.shared();
		TOTWebView.ndk_hide();
		assertFalse(TOTWebView.ndk_isVisible());
		TOTWebView.ndk_show();
		assertTrue(TOTWebView.ndk_isVisible());
		// -1 is MATCH_PARENT, so the height fills the parent while the width is 320; the position
		// sets the left and top margins.
		TOTWebView.ndk_setSize(320, -1);
		TOTWebView.ndk_setPosition(5, 7);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
		assertEquals(320, params.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
		assertEquals(5, params.leftMargin);
		assertEquals(7, params.topMargin);
		TOTWebView.ndk_loadLocalFile("blank.html");
		assertEquals("file:///android_asset/blank.html", web.getUrl());
		TOTWebView.ndk_loadUrl("http://example.com/");
		assertEquals("http://example.com/", web.getUrl());
		TOTWebView.ndk_sendJS("f();");
		assertEquals(sent("f();"), web.getUrl());
		// A % in the script arrives unchanged, so sendJS must not decode what it sends.
		TOTWebView.ndk_sendJS("f(7 % 2);");
		assertEquals(sent("f(7 % 2);"), web.getUrl());
		TOTWebView.ndk_clear();
		// Clearing loads an empty html document as data, not as a URL.
		assertEquals("<html></html>", shadowOf(web).getLastLoadData().data);
		TOTWebView.c_destroy();
		assertNull(web.getParent());
	}

	@Test
	public void visibilityIsAskedWithoutMakingTheViewAndALayoutCanInflateIt() throws Exception {
		MainActivity activity = Start.launch().get();
		TOTWebView.c_destroy();
		boolean[] visible = {true};
		// Asked from another thread after destroy, isVisible answers false and leaves instance
		// null instead of creating a view.
		Thread nativeCaller = new Thread(() -> visible[0] = TOTWebView.ndk_isVisible());
		nativeCaller.start();
		nativeCaller.join();
		assertFalse(visible[0]);
		assertNull(TOTWebView.instance);
		// inflated from a layout, the view has no layout params until its parent gives them
		try {
			// Built from an attribute set, the view must cope with having no layout params yet;
			// the finally resets instance so later tests do not see this view.
			new TOTWebView(activity, Robolectric.buildAttributeSet().build());
		} finally {
			TOTWebView.instance = null;
		}
	}
}
