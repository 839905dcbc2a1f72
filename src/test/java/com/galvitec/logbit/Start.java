package com.galvitec.logbit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvitec.tools.webview.JavascriptInterface;
import com.galvitec.tools.webview.TOTWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The app's start: Robolectric is the Android host. It launches MainActivity as a phone does, then
// plays the page's part for each "command:argument" of -Dapp, calling tap() on the real androidapp bridge.
@RunWith(RobolectricTestRunner.class)
public class Start {

	// launches the app afresh: the WebView of an earlier activity goes first
	public static ActivityController<MainActivity> launch() {
		// the host has no media decoder: every sound lasts a second
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		TOTWebView.c_destroy();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static JavascriptInterface bridge() {
		return (JavascriptInterface) shadowOf(TOTWebView.shared()).getJavascriptInterface("androidapp");
	}

	@Test
	public void run() {
		MainActivity activity = launch().get();
		System.out.println("page: " + TOTWebView.shared().getUrl());
		for (String pair : System.getProperty("app", "").trim().split("\\s+")) {
			if (pair.isEmpty()) continue;
			String[] parts = pair.split(":", 2);
			bridge().tap(parts[0], parts.length > 1 ? parts[1] : "");
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("tap " + pair + " -> page: " + TOTWebView.shared().getUrl());
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
				System.out.println("  started: " + started.getAction() + " " + started.getData());
				Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
				if (shared != null) System.out.println("    sharing: " + shared.getAction() + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM));
			}
			if (activity.isFinishing()) System.out.println("  the app finished");
		}
	}
}
