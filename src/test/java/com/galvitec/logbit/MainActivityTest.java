/*
 * Drives MainActivity under Robolectric and checks what each bridge command and lifecycle event
 * does. It reads the URL the shared TOTWebView last loaded, the next activity the shadow started,
 * or the files and log lines left behind. Most tests go through Start.launch(), which destroys any
 * earlier WebView before building the activity, so each test sees one fresh shared view.
 * Start.bridge() then stands in for the page, calling tap() on the object registered as
 * androidapp. Script sent to the page is recognised by rebuilding the javascript: URL that wraps
 * it, so each expected value is that exact wrapper around one statement.
 */
package com.galvitec.logbit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.galvitec.tools.webview.TOTWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// the URL that sendJS loads for this JavaScript
	static String sent(String js) {
		// Must match the app's wrapper character for character, since tests compare whole URLs; a
		// statement that throws is passed to the page's confirm with 'jserro' as the second
		// argument.
		return "javascript:(function(){try{" + js + "}catch(e){confirm(e,'jserro');};})()";
	}

	static String page() {
		// Only the last loaded URL can be seen, so each check must come right after the call it
		// verifies, before another script replaces it.
		return TOTWebView.shared().getUrl();
	}

	private static Intent started(MainActivity activity) {
		// Pops one queued intent per call and returns null when none is left, so each start can be
		// read only once.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launchShowsThePageFullScreenWithTheBridge() {
		// Uses create() alone rather than Start.launch(), so index.html is still the last URL;
		// after a full launch the page already holds a sent script.
		TOTWebView.c_destroy();
		Robolectric.buildActivity(MainActivity.class).create();
		TOTWebView web = TOTWebView.shared();
		assertEquals("file:///android_asset/index.html", web.getUrl());
		assertTrue(TOTWebView.ndk_isVisible());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
		assertNotNull(Start.bridge());
	}

	@Test
	public void lifecycleAndKeysReachThePageAndLoopingSoundsPauseWithTheApp() {
		// After setup() the last script the page received is the onMenuPressed hook, which the
		// first assertion relies on.
		ActivityController<MainActivity> app = Start.launch();
		assertEquals(sent("if('onMenuPressed' in window) onMenuPressed();"), page());
		app.get().onBackPressed();
		assertEquals(sent("if('onBackPressed' in window) onBackPressed();"), page());
		Start.bridge().tap("playSoundLoop", "silence.ogg");
		// The looping player is looked up by its asset name, so pause and resume are checked on
		// that same instance.
		MediaPlayer player = app.get().soundPlayers.get("silence.ogg");
		// Pausing both notifies the page and stops the looping player; resuming notifies the page
		// and restarts it.
		app.pause();
		assertEquals(sent("if('onPause' in window) onPause();"), page());
		assertFalse(player.isPlaying());
		app.resume();
		assertEquals(sent("if('onResume' in window) onResume();"), page());
		assertTrue(player.isPlaying());
	}

	@Test
	public void savedStringIsKeptInConfigTxt() throws Exception {
		MainActivity activity = Start.launch().get();
		// The argument is stored verbatim, JSON included, as UTF-8 text in config.txt under the
		// app's files dir.
		Start.bridge().tap("saveString", "{\"user\":\"ana\"}");
		File config = new File(activity.getFilesDir(), "config.txt");
		assertEquals("{\"user\":\"ana\"}", new String(Files.readAllBytes(config.toPath()), UTF_8));
	}

	@Test
	public void savedStringComesBackWholeOrInChunksOf4000() {
		Start.launch();
		Start.bridge().tap("saveString", "hello");
		Start.bridge().tap("getString", "show");
		// A short value comes back as one call to the named function, with the text in single
		// quotes.
		assertEquals(sent("show('hello');"), page());
		Start.bridge().tap("saveString", "it's C:\\dir");
		Start.bridge().tap("getString", "show");
		// Quotes and backslashes are escaped, so it's C:\dir reaches the script as it\'s C:\\dir.
		assertEquals(sent("show('it\\'s C:\\\\dir');"), page());

		// 8004 characters: two full chunks of 4000 plus the 4-character remainder tail.
		String text = "a".repeat(8000) + "tail";
		Start.bridge().tap("saveString", text);
		Start.bridge().tap("getString", "show");
		// For long text the page gets only the function name, the last piece and a number; the
		// whole value stays readable through the bridge's getString().
		assertEquals(sent("loaddata_pending('show', 'tail', 1);"), page());
		assertEquals(text, Start.bridge().getString());
	}

	@Test
	public void deviceIdComesFromTheTelephonyManager() {
		MainActivity activity = Start.launch().get();
		// The device id is set on the shadow after launch, and the page's callback receives it
		// quoted like any string argument.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Start.bridge().tap("getId", "showId");
		assertEquals(sent("showId('356938035643809');"), page());
	}

	@Test
	public void soundsFromTheAssetsPlayOnceOrLoopingUntilStopped() {
		MainActivity activity = Start.launch().get();
		Start.bridge().tap("playSound", "silence.ogg");
		MediaPlayer player = activity.soundPlayers.get("silence.ogg");
		assertTrue(player.isPlaying());
		assertFalse(player.isLooping());
		// Both commands share one player per asset name: playSoundLoop reuses the instance
		// playSound made and turns looping on, and stopSound stops it.
		Start.bridge().tap("playSoundLoop", "silence.ogg");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		Start.bridge().tap("stopSound", "silence.ogg");
		assertFalse(player.isPlaying());
	}

	@Test
	public void browserMailAndDialerOpenWithViewIntents() {
		MainActivity activity = Start.launch().get();
		String[][] taps = {{"goToWeb", "example.com/page", "http://example.com/page"},
				{"openEmail", "ana@example.com", "mailto:ana@example.com"}, {"openTel", "+351210000000", "tel:+351210000000"}};
		for (String[] tap : taps) {
			Start.bridge().tap(tap[0], tap[1]);
			Intent intent = started(activity);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(tap[2], intent.getDataString());
		}
	}

	@Test
	public void facebookProfileOpensInItsAppWhereInstalledElseInTheBrowser() {
		MainActivity activity = Start.launch().get();
		// Called statically, so it must reach the running activity on its own. Without the profile
		// app installed the web profile opens; once the shadow package manager lists that package,
		// the app's scheme is used.
		MainActivity.goToFacebook("4");
		assertEquals("http://www.facebook.com/4", started(activity).getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		MainActivity.goToFacebook("4");
		assertEquals("fb://profile/4", started(activity).getDataString());
	}

	@Test
	public void backToLocalReloadsThePageThenCloses() {
		MainActivity activity = Start.launch().get();
		// Loading a remote page first makes the first backToLocalOrClose return to the bundled
		// index.html; only when already there does the second call finish the activity.
		TOTWebView.ndk_loadUrl("http://example.com/news");
		Start.bridge().tap("backToLocalOrClose", "");
		assertEquals("file:///android_asset/index.html", page());
		assertFalse(activity.isFinishing());
		Start.bridge().tap("backToLocalOrClose", "");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeAppFinishesTheActivity() {
		MainActivity activity = Start.launch().get();
		Start.bridge().tap("closeApp", "");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenshotIsSavedAndSharedThroughTheProvider() throws Exception {
		MainActivity activity = Start.launch().get();
		// The capture is written to the app's external pictures dir and shared through a chooser
		// that wraps an ACTION_SEND granting read permission.
		Start.bridge().tap("screenshot", "");
		File[] shots = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, shots.length);
		Intent chooser = started(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI joins the provider authority, the pictures path and the URI-encoded file name;
		// opening it and comparing sizes checks that the provider maps it back to the same file.
		assertEquals("content://com.galvitec.logbit.provider/pictures/" + Uri.encode(shots[0].getName()), stream.toString());
		try (ParcelFileDescriptor shared = activity.getContentResolver().openFileDescriptor(stream, "r")) {
			assertEquals(shots[0].length(), shared.getStatSize());
		}
	}

	@Test
	public void networkChangesReachTheReceiver() {
		MainActivity activity = Start.launch().get();
		// Each broadcast is delivered only when the main looper idles. The first, with the
		// shadow's default active network, logs isAvailable; after the active network is set to
		// null, the second logs disabled.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		List<LogItem> logs = ShadowLog.getLogsForTag("network");
		assertEquals(2, logs.size());
		assertEquals(" isAvailable! ", logs.get(0).msg);
		assertEquals(" disabled! ", logs.get(1).msg);
	}
}
