package com.galvitec.tools.ajaxrequest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.galvitec.logbit.MainActivity;
import com.galvitec.logbit.Start;
import com.galvitec.tools.webview.TOTWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// HTTP goes to a server on this machine, port 80; graph.facebook.com points here (src/test/resources/hosts)
@RunWith(RobolectricTestRunner.class)
public class TOTAjaxRequestTest {

	/**
	 * Only its length and that it is served unchanged matter to the tests.
	 */
	private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
	/**
	 * Captures the id between the single quotes of the script the app loads when a result is
	 * ready.
	 */
	private static final Pattern PENDING = Pattern.compile("ajax_get_response_android\\('([^']*)'\\);");

	private HttpServer server;
	/**
	 * Lets tests prove a download was skipped (0 hits) or served from the files dir the second
	 * time (1 hit).
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// A backlog of 0 makes the server use the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			boolean data = path.equals("/data");
			byte[] body = data ? "{\"status\":1,\"logs\":[\"a#b\"]}".getBytes(UTF_8) : IMAGE;
			// images under /img/ come with no Content-Type
			if (!path.startsWith("/img/")) exchange.getResponseHeaders().set("Content-Type", data ? "application/json" : "image/jpeg");
			if (path.startsWith("/broken/")) {
				// the transfer breaks off after two bytes
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body, 0, 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection lost");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// runs the main looper until the app names a pending result to the page, and fetches it as the page does
	private static String pendingResult() throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, because the request completes on another thread;
		// idling the looper lets posted work load the script.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Matcher m = PENDING.matcher(TOTWebView.shared().getUrl());
			if (m.find()) return Start.bridge().getPendingAjaxResult(m.group(1));
			Thread.sleep(10);
		}
		fail("no result reached the page");
		return null;
	}

	@Test
	public void ajaxResponseWaitsForThePageUnderItsId() throws Exception {
		Start.launch();
		// A URL without a scheme is accepted. The answer is the callback name, '#', then the raw
		// body, even though the body itself contains '#'.
		Start.bridge().ajax("127.0.0.1/data", "showLogs");
		assertEquals("showLogs#{\"status\":1,\"logs\":[\"a#b\"]}", pendingResult());
	}

	@Test
	public void ajaxToAServerThatCannotBeReachedAnswersTheErrorJson() throws Exception {
		Start.launch();
		// Port 1 has no listener, so the connection fails and the page gets a JSON with status 0
		// instead of a body.
		Start.bridge().ajax("http://127.0.0.1:1/data", "showLogs");
		assertEquals("showLogs#{\"status\":0,\"errmsg\":\"Check your connection (0x1)\"}", pendingResult());
	}

	@Test
	public void imageDownloadSavesTheFileAndAnswersItsPath() throws Exception {
		Start.launch();
		// The argument packs URL, file name and callback separated by @asd@123@; the file lands in
		// downloadedimages under BASE_PATH, inside the app's external data folder.
		TOTAjaxRequest.imageDownload("http://127.0.0.1/img/p.jpg@asd@123@photo.jpg@asd@123@showImage");
		String path = TOTAjaxRequest.BASE_PATH + "downloadedimages/photo.jpg";
		assertTrue(path.contains("/Android/data/com.galvitec.logbit/"));
		assertEquals("showImage#" + path, pendingResult());
		assertEquals(IMAGE.length, Files.readAllBytes(new File(path).toPath()).length);
	}

	@Test
	public void downloadNamesThatLeaveTheirFolderAreRefused() throws Exception {
		Start.launch();
		// The downloaders read their argument from the thread name, so setName must come before
		// start(). Names containing .. are refused before any request, as the zero count and
		// missing file confirm.
		Thread image = new ImageDownloader();
		image.setName("http://127.0.0.1/p.jpg@asd@123@../escaped.jpg@asd@123@showImage");
		Thread facebook = new FBImageDownloader();
		facebook.setName("x/../../escaped@asd@123@showPhoto");
		image.start();
		facebook.start();
		image.join();
		facebook.join();
		assertEquals(0, requests.get());
		assertFalse(new File(TOTAjaxRequest.BASE_PATH + "escaped.jpg").exists());
	}

	@Test
	public void facebookPictureIsSavedAndAnswersTheProfileId() throws Exception {
		Start.launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The picture is saved at getFBImgPath of the profile id, and the callback receives the id
		// rather than the path.
		assertEquals(0, TOTAjaxRequest.FBImageExists("1234"));
		TOTAjaxRequest.FBImageDownload("1234@asd@123@showPhoto");
		assertEquals("showPhoto#1234", pendingResult());
		assertEquals(1, TOTAjaxRequest.FBImageExists("1234"));
		assertEquals(IMAGE.length, new File(TOTAjaxRequest.getFBImgPath("1234")).length());
	}

	@Test
	public void webImageIsFetchedIntoTheFilesOnce() {
		MainActivity activity = Start.launch().get();
		// The second call finds logo.png already in the files dir and returns its name without a
		// request, so the server counts one hit.
		assertEquals("logo.png", WebImage.get2("http://127.0.0.1/img/logo.png"));
		assertEquals("logo.png", WebImage.get2("http://127.0.0.1/img/logo.png"));
		assertEquals(1, requests.get());
		assertEquals(IMAGE.length, new File(activity.getFilesDir(), "logo.png").length());
	}

	@Test
	public void aBrokenTransferLeavesNoFileBehind() {
		MainActivity activity = Start.launch().get();
		// A transfer broken after two bytes gives an empty name from get2 and false from get, and
		// neither leaves a partial file.
		assertEquals("", WebImage.get2("http://127.0.0.1/broken/logo.png"));
		assertFalse(new File(activity.getFilesDir(), "logo.png").exists());
		String dir = TOTAjaxRequest.BASE_PATH + "downloadedimages";
		assertFalse(WebImage.get(dir, "p.jpg", "http://127.0.0.1/broken/p.jpg"));
		assertFalse(new File(dir, "p.jpg").exists());
	}

	@Test
	public void webImageRefusesAnEmptyOrFolderUrl() {
		Start.launch();
		// An empty URL or one ending in a folder has no file name, so get2 returns an empty string
		// without contacting the server.
		assertEquals("", WebImage.get2(""));
		assertEquals("", WebImage.get2("http://127.0.0.1/img/"));
		assertEquals(0, requests.get());
	}
}
