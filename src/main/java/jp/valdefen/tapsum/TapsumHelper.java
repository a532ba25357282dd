/*
 * Static bridge that gives the game a shared sound pool, a score-submit flow and a ranking link,
 * all bound to the activity passed to init. submitScore stores the score and time record, then
 * asks on the handler's thread whether to send them. On OK, sendScore posts them with the app
 * version from a background thread. The reply body of a successful request becomes a token in a
 * ranking page opened in the browser. Any failure there, including a non-200 status, shows a
 * network error dialog. init must run first, since the methods read the fields it sets.
 */
package jp.valdefen.tapsum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TapsumHelper {

	/**
	 * Set by init. refreshAd casts it to TapsumActivity, so refreshAd needs init to have received
	 * that type.
	 */
	public static Activity activity;

	public static SoundPool pool;
	public static int soundID;
	
	private static Handler handler;
	/**
	 * Written by submitScore and read later by sendScore's thread; a new submit before sending
	 * replaces the pending values.
	 */
	static String timerecord;
	static int score;

	static String version;
	

	public static void init(Activity ac) {
		activity = ac;
		
		version = "";
		try {
			version = ac.getPackageManager().getPackageInfo("jp.valdefen.tapsum", PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 無視
		}
		
		// Up to 100 streams may play at once on the music stream; the last argument is source
		// quality.
		pool = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);

		// Loads the single tap sample; both play methods use this ID.
		soundID = pool.load(activity, R.raw.tap1, 1);
		// Binds to the looper of the thread calling init, so the posted dialogs run on that
		// thread.
		handler = new Handler();

	}

	public static void submitScore(int newScore, String record ) {
		score = newScore;
		timerecord = record;
		// Posting builds the dialog on the handler's thread even when this is called from another
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						activity);
				alertBuilder.setTitle(activity.getString(R.string.dialog_title_leaderboard));
				alertBuilder.setMessage(activity.getString(R.string.dialog_message_submit));
				alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// OK sends the stored values; No only closes the dialog.
								TapsumHelper.sendScore();
							}
						});
				alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		});
	}

	public static void refreshAd(){
		// Throws ClassCastException if init received another Activity type.
		TapsumActivity ac = (TapsumActivity)activity;
		ac.refreshAd();
	}
	
	public static void sendScore() {
		// Runs on its own thread, so the request never blocks the thread that ran init.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					HttpPost method = new HttpPost("https://scores.example/score.php");

					DefaultHttpClient client = new DefaultHttpClient();
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							1);

					// Three form fields are sent URL-encoded as the POST body: the score as
					// decimal text (e.g. 1520 becomes "1520"), the time record as given, and the
					// version.
					nameValuePair.add(new BasicNameValuePair("georgia", score
							+ ""));
					nameValuePair.add(new BasicNameValuePair("timerecord",
							timerecord));
					nameValuePair.add(new BasicNameValuePair("v", version));
					method.setEntity(new UrlEncodedFormEntity(nameValuePair));
					HttpResponse response = client.execute(method);
					// Only HTTP 200 counts. The whole body, read as UTF-8, becomes the token. Any
					// other status is thrown as an exception, so it reaches the same error dialog
					// as network failures.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String token = EntityUtils.toString(response.getEntity(),
								"UTF-8");
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://scores.example/rank.php?k="
										+ token + "&v=" + version));
						activity.startActivity(browserIntent);

					} else {
						throw new Exception("Token Get Error");
					}
				}catch( Exception e ){
					// The error dialog is posted to the handler, on the thread that ran init.
					handler.post( new Runnable(){
						@Override
						public void run() {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
									activity);
							alertBuilder.setTitle(activity.getString(R.string.app_name));
							alertBuilder.setMessage(activity.getString(R.string.dialog_message_network_error));
							alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							AlertDialog alertDialog = alertBuilder.create();
							alertDialog.show();
						}
						
					});
				}
			}
		}).start();
	}

	public static void goRanking() {
		// Shows the dialog on the activity's UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						activity);
				alertBuilder.setTitle(activity.getString(R.string.dialog_title_leaderboard));
				alertBuilder.setMessage(activity.getString(R.string.dialog_message_leaderboard));
				alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://scores.example/rank.php?v="+version));
								activity.startActivity(browserIntent);
							}
						});
				alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.e(null, "Cancel");
							}
						});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();

			}
		});
	}
	
	public static void playSound( int id ) {
		// Plays the tap sample once (loop 0) at full left and right volume, priority 100 and
		// normal rate 1.0.
		pool.play(soundID, 1f, 1f, 100, 0, 1.0f);
	}

	public static void playSmallSound( int id ) {
		// Same sample at 0.7 volume on each side.
		pool.play(soundID, 0.7f, 0.7f, 100, 0, 1.0f);
	}
	
	public static void release() {
		// After release the pool cannot play; only a new init builds another.
		pool.release();
	}
}
