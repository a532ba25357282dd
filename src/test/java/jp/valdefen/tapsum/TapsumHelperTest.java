package jp.valdefen.tapsum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import example.scores.ScoreServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Score upload and ranking, against the score server stand-in (the JDK's TLS: Conscrypt off). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TapsumHelperTest {
	private TapsumActivity activity;

	@Before
	public void launch() {
		// Each test gets a fresh resumed activity to host the dialogs and start the pages.
		activity = Robolectric.buildActivity(TapsumActivity.class).setup().get();
	}

	/** Runs what was posted, then presses the given button of the dialog that came up. */
	private AlertDialog press(String message, int button) {
		// Shows the dialog the call posted before it is looked up.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the message makes sure the intended dialog, not an older one, gets pressed.
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Runs what the click posted, such as starting the upload or opening a page.
		shadowOf(getMainLooper()).idle();
		return dialog;
	}

	/** Runs the main thread's posts until the upload has opened a page (returned) or shown another dialog (null). */
	private Intent awaitAnswer(AlertDialog submit) throws InterruptedException {
		// Up to 500 rounds of about 20 ms, roughly ten seconds, before giving up.
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// A latest dialog other than the confirm dialog means the upload ended in another
			// dialog instead of a page.
			if (intent != null || ShadowDialog.getLatestDialog() != submit) {
				return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the upload never answered");
	}

	@Test
	public void submitScoreSendsOnOkOnlyAndOpensTheRanking() throws Exception {
		ScoreServer server = new ScoreServer("stubs/scores.p12");
		try {
			TapsumHelper.submitScore(120, "00:42.10");
			// Cancel: nothing may reach the server and no page may open.
			press(activity.getString(R.string.dialog_message_submit), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(server.scores.isEmpty());
			assertNull(shadowOf(activity).getNextStartedActivity());

			TapsumHelper.submitScore(1234, "01:02.30");
			Intent intent = awaitAnswer(press(activity.getString(R.string.dialog_message_submit), AlertDialog.BUTTON_POSITIVE));
			assertEquals(1, server.scores.size());
			String token = server.scores.keySet().iterator().next();
			// The score goes as georgia, the time as timerecord and the version as v. The token
			// the server answered then becomes k in the ranking link.
			assertEquals(Map.of("georgia", "1234", "timerecord", "01:02.30", "v", "1.0"), server.scores.get(token));
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://scores.example/rank.php?k=" + token + "&v=1.0", intent.getDataString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void submitScoreLeavesTheMainThreadFreeAndShowsNetworkErrorWhenTheServerDrops() throws Exception {
		// released tells the server thread to drop the connection, and releasedInTime records
		// whether that came within its 5 s wait.
		CountDownLatch released = new CountDownLatch(1);
		boolean[] releasedInTime = new boolean[1];
		AlertDialog submit;
		// Listens with backlog 1 on the port and address the upload connects to, but never
		// answers.
		try (ServerSocket socket = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
			// Takes the connection, and drops it unanswered once the test goes on (or after 5 s).
			socket.setSoTimeout(10000);
			Thread server = new Thread(() -> {
				try (Socket connection = socket.accept()) {
					releasedInTime[0] = released.await(5, TimeUnit.SECONDS);
				} catch (Exception e) {
				}
			});
			server.start();
			TapsumHelper.submitScore(7, "00:10.00");
			// If the upload blocked the main thread, this press would only return after the 5 s
			// wait ran out, and releasedInTime would be false.
			submit = press(activity.getString(R.string.dialog_message_submit), AlertDialog.BUTTON_POSITIVE);
			released.countDown();
			// join makes sure the connection was dropped before the listening socket closes and
			// the answer is awaited.
			server.join();
		}
		assertTrue(releasedInTime[0]);
		// No page may open; the dropped connection must end in the network error dialog.
		assertNull(awaitAnswer(submit));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_message_network_error), shadowOf(error).getMessage());
	}

	@Test
	public void goRankingOpensTheRankingOnOk() {
		TapsumHelper.goRanking();
		press(activity.getString(R.string.dialog_message_leaderboard), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Without a submitted score, the ranking link carries only the version.
		assertEquals("http://scores.example/rank.php?v=1.0", intent.getDataString());
	}
}
