/*
 * Tests the voice channel between the page and the native recorder under Robolectric: open
 * installs a fake microphone source, builds a focused activity and loads START, which hands the
 * page a message port. The tests post JSON commands on the page's port and poll the main looper
 * until matching event messages come back, each tagged with the capture id. A capture runs off the
 * main thread, so await and settle sleep and idle between checks, and readDelay slows each
 * microphone read so a long capture is still running when stop, pause, cancel or a new page
 * arrives.
 */
package ir.selvotix.coach;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAudioRecord;

import static ir.selvotix.coach.MainActivityTest.START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceBridgeTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView panel;
	/** The page's end of the voice channel. */
	private RoboWebMessagePort page;
	/**
	 * Milliseconds the fake source sleeps before each read, 0 unless a test sets it; volatile
	 * because the recording thread reads it.
	 */
	private volatile int readDelay;

	@Before
	public void open() {
		// The microphone hears a steady level of a quarter of full scale.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				try { Thread.sleep(readDelay); } catch (InterruptedException ignored) {}
				// 8192 of a 32768 full scale is a level of 0.25, which the level events must
				// report.
				Arrays.fill(samples, offset, offset + size, (short) 8192);
				return size;
			}
		});
		// The system gives the resumed, visible activity its window focus.
		controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		panel = MainActivityTest.panel(activity);
		page = load(START);
	}

	/** Loads a page as the WebView would, and returns the newest port handed to a page. */
	private RoboWebMessagePort load(String url) {
		// Makes the next loadUrl run the client's page-load callbacks, so the load reaches the
		// client as a real one would.
		shadowOf(panel).performSuccessfulPageLoadClientCallbacks();
		panel.loadUrl(url);
		shadowOf(Looper.getMainLooper()).idle();
		List<RoboWebMessagePort[]> ports = shadowOf(panel).getCreatedPorts();
		// Each created entry is a pair of ports whose element 1 is the page's end; null when no
		// port has ever been created.
		return ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
	}

	private void send(String json) {
		page.postMessage(new WebMessage(json));
	}

	/** The messages that a page's port received for that event of that capture. */
	private static List<JSONObject> events(RoboWebMessagePort page, String event, int id) throws JSONException {
		List<JSONObject> events = new ArrayList<>();
		for (String text : page.getReceivedMessages()) {
			JSONObject message = new JSONObject(text);
			// Keeps only messages of this event and id, in arrival order.
			if (event.equals(message.getString("event")) && message.getInt("id") == id) events.add(message);
		}
		return events;
	}

	/** Runs the main thread until the page has the event for that capture. */
	private JSONObject await(String event, int id) throws Exception {
		// 2000 polls with 5 ms sleeps give the capture thread about ten seconds to post.
		for (int i = 0; i < 2000; i += 1) {
			shadowOf(Looper.getMainLooper()).idle();
			List<JSONObject> events = events(page, event, id);
			if (!events.isEmpty()) return events.get(0);
			Thread.sleep(5);
		}
		fail("no " + event + " for " + id + " in " + page.getReceivedMessages());
		return null;
	}

	/** Lets a stopped capture's thread end and hand itself back to the activity. */
	private void settle() throws InterruptedException {
		// 200 ms is a fixed allowance for the capture thread to end before the work it posted is
		// run.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void startRecordsAndPostsLevelsThenAWav() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		send("{\"action\":\"start\",\"id\":3,\"seconds\":1}");
		byte[] wav = Base64.decode(await("finished", 3).getString("audio"), Base64.DEFAULT);
		// started is the first message on the port.
		assertEquals("started", new JSONObject(page.getReceivedMessages().get(0)).getString("event"));
		List<JSONObject> levels = events(page, "level", 3);
		// A one-second capture yields 10 level events, one per tenth of a second.
		assertEquals(10, levels.size());
		assertEquals(0.25, levels.get(0).getDouble("value"), 1e-9);

		// Expected 44-byte header for 16 kHz mono 16-bit PCM: one second is 16000 × 2 = 32000 data
		// bytes, the byte rate is 32000, the block align 2, and the RIFF size 36 + 32000.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put(ascii("RIFF")).putInt(36 + 32000)
			.put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
			.putShort((short) 2).putShort((short) 16).put(ascii("data")).putInt(32000);
		assertArrayEquals(header.array(), Arrays.copyOf(wav, 44));
		assertEquals(44 + 32000, wav.length);
		ByteBuffer samples = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// The first and the last sample both carry the fake level.
		assertEquals(8192, samples.getShort(44));
		assertEquals(8192, samples.getShort(wav.length - 2));
	}

	@Test
	public void stopAndPauseKeepTheAudioCancelAndNavigationDropItAndOneCaptureRunsAtATime() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		readDelay = 2;
		send("{\"action\":\"start\",\"id\":1,\"seconds\":30}");
		await("started", 1);
		// A second start while one is running fails and never starts.
		send("{\"action\":\"start\",\"id\":2,\"seconds\":5}");
		await("failed", 2);
		send("{\"action\":\"stop\"}");
		byte[] wav = Base64.decode(await("finished", 1).getString("audio"), Base64.DEFAULT);
		// Stop keeps what was recorded so far: more than the header but less than 30 seconds at
		// 32000 bytes each.
		assertTrue(wav.length > 44 && wav.length < 44 + 30 * 32000);
		assertEquals(0, events(page, "started", 2).size());

		settle();
		send("{\"action\":\"start\",\"id\":3,\"seconds\":30}");
		await("started", 3);
		// Pausing the activity ends the capture like stop, with a finished event.
		controller.pause();
		await("finished", 3);

		settle();
		controller.resume();
		send("{\"action\":\"start\",\"id\":4,\"seconds\":30}");
		await("started", 4);
		send("{\"action\":\"cancel\"}");
		settle();
		// After cancel nothing more is posted: the count is unchanged after a further settle and
		// no finished event arrives.
		int posted = page.getReceivedMessages().size();
		settle();
		assertEquals(posted, page.getReceivedMessages().size());
		assertEquals(0, events(page, "finished", 4).size());

		send("{\"action\":\"start\",\"id\":5,\"seconds\":30}");
		await("started", 5);
		RoboWebMessagePort old = page;
		// Loading again hands over a new port and closes the old one; the capture begun on the old
		// page never finishes there.
		page = load(START);
		settle();
		assertEquals(0, events(old, "finished", 5).size());
		assertTrue(old.getConnectedPort().isClosed());
		assertNotNull(page);
		assertTrue(page != old);
	}

	@Test
	public void badRequestsAndOtherPagesGetNothing() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Each is refused silently: seconds of 0 and 31, id 0, an unknown action, text that is not
		// JSON, and an otherwise valid start padded with 120 extra characters.
		for (String request : new String[]{"{\"action\":\"start\",\"id\":1,\"seconds\":0}",
				"{\"action\":\"start\",\"id\":1,\"seconds\":31}", "{\"action\":\"start\",\"id\":0,\"seconds\":5}",
				"{\"action\":\"record\",\"id\":1,\"seconds\":5}", "start",
				"{\"action\":\"start\",\"id\":1,\"seconds\":5,\"pad\":\"" + "x".repeat(120) + "\"}"}) {
			send(request);
		}
		settle();
		assertEquals(0, page.getReceivedMessages().size());

		// Another path on the portal and a non-default port are given no port at all.
		int ports = shadowOf(panel).getCreatedPorts().size();
		load("https://training-portal.example/mobile/coach/plan");
		load("https://training-portal.example:8443/mobile/coach");
		assertEquals(ports, shadowOf(panel).getCreatedPorts().size());
	}

	@Test
	public void aMissingMicrophonePermissionIsAskedAndThePageToldToRetry() throws Exception {
		send("{\"action\":\"start\",\"id\":1,\"seconds\":5}");
		// Without RECORD_AUDIO the start asks for it and, once it is granted, answers failed
		// instead of starting, so the page must send a new start.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		MainActivityTest.answerPermissions(activity, Manifest.permission.RECORD_AUDIO);
		await("failed", 1);
		assertEquals(0, events(page, "started", 1).size());
		send("{\"action\":\"start\",\"id\":2,\"seconds\":1}");
		await("finished", 2);
	}
}
