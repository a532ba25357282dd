/*
 * Drives TapsumActivity under Robolectric and checks that launch, the menu, keys, the lifecycle,
 * configuration changes, ad refresh and sounds reach the analytics, ad and Unity classes. Those
 * classes each write one log line per call under their TAG, so tests compare those lines in order.
 * launch builds and resumes a fresh activity for every test and drains the main looper, so posted
 * work has run before any assertion. logs(tag) reduces ShadowLog entries to their messages. Tests
 * clear ShadowLog first when only the calls that follow should count.
 */
package jp.valdefen.tapsum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class TapsumActivityTest {
	/**
	 * Kept so tests can step the same activity through pause, resume, stop, destroy and
	 * configuration changes.
	 */
	private ActivityController<TapsumActivity> controller;
	private TapsumActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(TapsumActivity.class).setup();
		activity = controller.get();
		// Runs what creation posted to the main thread, such as the ad listener's onAdLoaded, so
		// tests see the settled state.
		shadowOf(getMainLooper()).idle();
	}

	private static List<String> logs(String tag) {
		// Keeps only the message text, in logging order, so it can be compared with the exact
		// strings each class logs.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void launchShowsUnityUnderTheAdAndTracksTheStart() {
		FrameLayout frame = activity.findViewById(R.id.unity);
		// The unity frame must hold three views: the Unity view first and visible, and the ad
		// banner last, so it draws on top.
		assertEquals(3, frame.getChildCount());
		assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
		assertSame(activity.findViewById(R.id.adView), frame.getChildAt(2));
		assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
		// Six digits (two-digit year, month, day) in the Japanese locale, matching what launch
		// stored and sent.
		String today = new SimpleDateFormat("yyMMdd", Locale.JAPAN).format(new Date());
		// containsAll ignores order and other lines, so only these three calls are required: a
		// session with dispatch period 300, the install date as custom variable 1, and the start
		// page view.
		assertTrue(logs(GoogleAnalyticsTracker.TAG).containsAll(List.of("startNewSession UA-XXXXXXX-X 300",
				"setCustomVar 1 installDate " + today, "trackPageView start/android/1.0")));
	}

	@Test
	public void installDateIsStoredOnceAndSentOnEveryInit() {
		String today = new SimpleDateFormat("yyMMdd", Locale.JAPAN).format(new Date());
		// launch already ran the first init, which must have stored today's date under the install
		// key.
		assertEquals(today, PreferenceManager.getDefaultSharedPreferences(activity).getString("install", ""));
		// Replaces the stored date with an older one; commit writes synchronously, so the next
		// init reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("install", "990101").commit();
		ShadowLog.clear();
		// A second init must send the stored value and not overwrite it, so once stored the
		// install date stays fixed.
		AnalyticsHelper.init(activity);
		assertTrue(logs(GoogleAnalyticsTracker.TAG).contains("setCustomVar 1 installDate 990101"));
		assertEquals("990101", PreferenceManager.getDefaultSharedPreferences(activity).getString("install", ""));
	}

	@Test
	public void exitMenuItemFinishes() {
		// RoboMenu collects items without a real menu host.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("EXIT", menu.getItem(0).getTitle());
		// Choosing EXIT must report the item handled and finish the activity.
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keysReachUnityAndALongMenuPressIsConsumed() throws InterruptedException {
		KeyEvent menuDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		KeyEvent menuUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
		activity.dispatchKeyEvent(menuUp);
		// The first MENU down and an immediate repeat both pass through unconsumed.
		assertFalse(activity.dispatchKeyEvent(menuDown));
		assertFalse(activity.dispatchKeyEvent(menuDown));
		// After the key has been held for 250 ms, the next down counts as a long press and must be
		// consumed.
		Thread.sleep(250);
		assertTrue(activity.dispatchKeyEvent(menuDown));
		// Releasing MENU resets the press, so a fresh down passes through again.
		activity.dispatchKeyEvent(menuUp);
		assertFalse(activity.dispatchKeyEvent(menuDown));
		activity.dispatchKeyEvent(menuUp);

		ShadowLog.clear();
		// BACK (key code 4) and an ACTION_MULTIPLE of A (key code 29, repeated 3 times) must each
		// reach Unity exactly once, in dispatch order.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
		assertEquals(List.of("onKeyDown 4", "onKeyUp 4", "onKeyMultiple 29 3"), logs(UnityPlayer.TAG));
		// BACK goes to Unity and must not finish the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void lifecycleReachesUnityTheAdAndTheTracker() {
		// Three counted plays are expected to appear as playCount/3 in the page view sent on
		// pause.
		AnalyticsHelper.playCountUp();
		AnalyticsHelper.playCountUp();
		AnalyticsHelper.playCountUp();
		ShadowLog.clear();
		// The first pause must send the play-count view and then dispatch.
		controller.pause();
		assertEquals(List.of("trackPageView playCount/3/android/1.0", "dispatch"), logs(GoogleAnalyticsTracker.TAG));
		controller.resume();
		controller.pause();
		// Resume and a second pause add the start page view and another dispatch, with no second
		// play-count view.
		assertEquals(List.of("trackPageView playCount/3/android/1.0", "dispatch", "trackPageView start/android/1.0",
				"dispatch"), logs(GoogleAnalyticsTracker.TAG));
		controller.stop().destroy();
		// The extra pause and the quit come from stop and destroy, so Unity is paused once more
		// before it quits.
		assertEquals(List.of("pause", "resume", "pause", "pause", "quit"), logs(UnityPlayer.TAG));
		// The ad follows only pause and resume and is destroyed last; stop adds no ad call.
		assertEquals(List.of("pause", "resume", "pause", "destroy"), logs(AdView.TAG));
		// Only the presence of stopSession is checked, not its position.
		assertTrue(logs(GoogleAnalyticsTracker.TAG).contains("stopSession"));
	}

	@Test
	public void configurationAndFocusReachUnityWithoutRecreation() {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ShadowLog.clear();
		// assertSame shows the change was handled without recreating the activity. Unity gets
		// orientation 2, which is ORIENTATION_LANDSCAPE.
		controller.configurationChange(config).windowFocusChanged(true);
		assertSame(activity, controller.get());
		assertEquals(List.of("configurationChanged 2", "windowFocusChanged true"), logs(UnityPlayer.TAG));
	}

	@Test
	public void refreshAdLoadsANewAd() {
		ShadowLog.clear();
		TapsumHelper.refreshAd();
		// Exactly one loadAd, and no other ad call, must follow.
		assertEquals(List.of("loadAd"), logs(AdView.TAG));
	}

	@Test
	public void soundsPlayTap1AtFullAndSmallVolume() {
		TapsumHelper.playSound(1);
		TapsumHelper.playSmallSound(2);
		// Both sound ids are expected to play R.raw.tap1: id 1 at full volume and id 2 at 0.7.
		List<ShadowSoundPool.Playback> plays = shadowOf(TapsumHelper.pool).getResourcePlaybacks(R.raw.tap1);
		assertEquals(2, plays.size());
		// A delta of 0 demands exact float volumes.
		assertEquals(1f, plays.get(0).leftVolume, 0);
		assertEquals(0.7f, plays.get(1).rightVolume, 0);
	}
}
