package jp.valdefen.tapsum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import example.scores.ScoreServer;

import java.util.Map;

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
		activity = Robolectric.buildActivity(TapsumActivity.class).setup().get();
	}

	/** Runs what was posted, then presses the given button of the dialog that came up. */
	private AlertDialog press(String message, int button) {
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void submitScoreSendsOnOkOnlyAndOpensTheRanking() throws Exception {
		ScoreServer server = new ScoreServer("stubs/scores.p12");
		try {
			TapsumHelper.submitScore(120, "00:42.10");
			press(activity.getString(R.string.dialog_message_submit), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(server.scores.isEmpty());
			assertNull(shadowOf(activity).getNextStartedActivity());

			TapsumHelper.submitScore(1234, "01:02.30");
			press(activity.getString(R.string.dialog_message_submit), AlertDialog.BUTTON_POSITIVE);
			assertEquals(1, server.scores.size());
			String token = server.scores.keySet().iterator().next();
			assertEquals(Map.of("georgia", "1234", "timerecord", "01:02.30", "v", "1.0"), server.scores.get(token));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://scores.example/rank.php?k=" + token + "&v=1.0", intent.getDataString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void submitScoreWithoutServerShowsNetworkError() {
		TapsumHelper.submitScore(7, "00:10.00");
		AlertDialog submit = press(activity.getString(R.string.dialog_message_submit), AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(submit, error);
		assertEquals(activity.getString(R.string.dialog_message_network_error), shadowOf(error).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void goRankingOpensTheRankingOnOk() {
		TapsumHelper.goRanking();
		press(activity.getString(R.string.dialog_message_leaderboard), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://scores.example/rank.php?v=1.0", intent.getDataString());
	}
}
