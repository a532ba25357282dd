/*
 * Hosts the Unity player under a banner ad. The player view stays hidden behind a splash image
 * until the first ad load succeeds or fails, and then it is shown. Lifecycle callbacks are
 * forwarded to the player, the ad view and the analytics helper. Back goes to the player, and Menu
 * presses are filtered by timing. onCreate also initialises both static helpers, which keep this
 * activity for later calls.
 */
package jp.valdefen.tapsum;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

public class TapsumActivity extends Activity {

	/** メニューアイテムのID */
	private static final int MENU_ID_APP_END = Menu.FIRST;

	private UnityPlayer m_UnityPlayer;
	
	private AdView adView;
	
	public int playCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// Window features must be requested before content is set, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		playCount = 0;

		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		// Sets a 16-bit pixel format for the window.
		getWindow().setFormat(PixelFormat.RGB_565);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		m_UnityPlayer = new UnityPlayer(this);
		// Stays hidden until onViewUnity runs, so the splash image shows while the ad loads.
		m_UnityPlayer.getView().setVisibility(View.INVISIBLE);
		setContentView(R.layout.main);

		FrameLayout layout = (FrameLayout) findViewById(R.id.unity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		// Index 0 puts the player beneath the frame's other children.
		layout.addView(m_UnityPlayer.getView(), 0, lp);

		AdRequest request = new AdRequest.Builder().build();
		adView = (AdView)findViewById( R.id.adView );
		// Both outcomes reveal the player, so a failed ad load does not leave the splash on
		// screen. Later loads from refreshAd call onViewUnity again, which only sets the same
		// visibility.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				onViewUnity();
			}
			
			@Override
			public void onAdFailedToLoad(int errorcode) {
				onViewUnity();
			}
		});
		
		adView.loadAd( request );
		// Runs after the views exist. TapsumHelper keeps this activity and creates its Handler on
		// this thread.
		TapsumHelper.init(this);	// helper初期化
		AnalyticsHelper.init(this);
	}

	
	private void onViewUnity() {
		m_UnityPlayer.getView().setVisibility(View.VISIBLE);
		
		ImageView loadingImage = (ImageView)findViewById( R.id.splash );
		loadingImage.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up the ad view again and requests a new ad; the listener set in onCreate still handles
	 * the result.
	 */
	public void refreshAd() {
		AdRequest request = new AdRequest.Builder().build();
		adView = (AdView)findViewById( R.id.adView );
		adView.loadAd( request );
	}
	
	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 設定: 終了
		menu.add(0, TapsumActivity.MENU_ID_APP_END, Menu.NONE, "EXIT")
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		// A match finishes the activity and reports the item as handled.
		case MENU_ID_APP_END: // [アプリ終了]
			this.finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		m_UnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		m_UnityPlayer.windowFocusChanged(hasFocus);
	}

	// ACTION_MULTIPLE のキーイベントはUnityへ直接渡す
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return m_UnityPlayer.onKeyMultiple(event.getKeyCode(),
					event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}

	
	/**
	 * Static, so the Menu press start time outlives this instance; 0 means no press is being
	 * timed.
	 */
	private static long timer = 0;
	private final static long LONG_PRESS_TIME = 200L;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is given to the player on both down and up, never to the activity's default
			// handling.
			ret = m_UnityPlayer.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The first down stores the time and is not consumed. A repeat within 200 ms restarts
			// the timer and is also not consumed. Once more than 200 ms pass, downs are consumed.
			// E.g. a down at t=0 and a repeat at t=400 give 400 > 200, so that repeat and all
			// later ones are consumed until key up.
			if (timer == 0) {
				timer = System.currentTimeMillis();
				ret = false;
			} else {

				long deltaTime = System.currentTimeMillis() - timer;
				if (deltaTime > LONG_PRESS_TIME) {
					ret = true;
				} else {
					timer = System.currentTimeMillis();
					ret = false;
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Releasing Menu clears the timer, so the next press is measured fresh.
			timer = 0;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return m_UnityPlayer.onKeyUp(keyCode, event);
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player is resumed both here and in onResume.
		m_UnityPlayer.resume();
		
	}

	@Override
	protected void onDestroy() {
		// Stops the analytics session and releases the ad view and the player before the
		// superclass tears down.
		AnalyticsHelper.stopSession();
		adView.destroy();
		m_UnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_UnityPlayer.resume();
		adView.resume();
		
		// Each resume records a "start" page view.
		AnalyticsHelper.trackPageView( "start" );
	}

	@Override
	public void onPause() {
		m_UnityPlayer.pause();
		adView.pause();
		super.onPause();
		
		// Flushes the play count as a page view and sends queued hits now instead of waiting for
		// the interval.
		AnalyticsHelper.trackPlayCount();
		AnalyticsHelper.dispatch();
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_UnityPlayer.pause();
	}


}
