package com.galvitec.logbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.galvitec.tools.webview.TOTWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsThePageFullScreenWithTheBridge() {
		TOTWebView.c_destroy();
		Robolectric.buildActivity(MainActivity.class).create();
		TOTWebView web = TOTWebView.shared();
		assertEquals("file:///android_asset/index.html", web.getUrl());
		assertTrue(TOTWebView.ndk_isVisible());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
		assertNotNull(Start.bridge());
	}
}
