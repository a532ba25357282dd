/*
 * Wraps one static analytics tracker: init starts the session and tags it with the stored
 * first-run date, and every page view then carries the app version as a suffix. Plays are counted
 * in memory and reported as one page view per flush. init must run before any other method, since
 * each of them uses the static tracker.
 */
package jp.valdefen.tapsum;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalyticsHelper {
	private static GoogleAnalyticsTracker tracker;

	private static Activity activity;
	private static String version;
	private static int playCount = 0;
	
	/** インストール日SharedPreferencesのキー. */
	private static final String SETTING_KEY_INSTALL_DATE = "install";

	public static void init(Activity ac) {
		// トラッカの作成
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setDebug(false);
		tracker.startNewSession("UA-XXXXXXX-X", 300, ac); // 送信間隔は300秒
		activity = ac;
		
		
		version = "";
		try {
			// If the package lookup fails, version stays empty and page paths end in "/android/".
			version = ac.getPackageManager().getPackageInfo("jp.valdefen.tapsum", PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 無視
		}
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac.getApplicationContext());
			String installDate = prefs.getString(SETTING_KEY_INSTALL_DATE, "");
			if( installDate == "" ) {
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.JAPAN);
				// yyMMdd gives six digits, two each for year, month and day.
				installDate = df.format( new Date() );
				prefs.edit().putString(SETTING_KEY_INSTALL_DATE, installDate).commit();
			}
			// Slot 1 holds the first-run date; any exception in this block is swallowed, so init
			// still returns.
			tracker.setCustomVar(1, "installDate", installDate );
		} catch (Exception e) {
		}
	}
	
	public static void playCountUp() {
		playCount++;
	}
	
	public static void trackPlayCount() {
		// Zero plays send nothing; e.g. three playCountUp calls followed by this call send
		// "playCount/3". The counter resets either way.
		if( playCount > 0 ) {
			AnalyticsHelper.trackPageView( "playCount/" + playCount );
		}
		playCount = 0;
	}
	
	public static void trackPageView(String page) {
		// For example, "start" with version 1.2 becomes "start/android/1.2".
		tracker.trackPageView(page + "/android/" + version);
	}

	public static void dispatch() {
		tracker.dispatch();
	}
	
	public static void stopSession() {
		tracker.stopSession();
	}
}
