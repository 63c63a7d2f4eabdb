/*
 * Shows a full-screen Flurry interstitial ad and then moves on to InOutBoxActivity. onCreate
 * builds the ad and attaches the listener. onStart opens a Flurry session and fetches an ad, which
 * the listener displays once it is ready. Closing the ad or any ad error starts the inbox and
 * finishes this activity. onStop ends the session and onDestroy releases the ad.
 */
package com.selnelia.huayumessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.util.HexUtil;

public class InterstitialAdsActivity extends Activity {

	private FlurryAdInterstitial mFlurryAdInterstitial = null;

	public static final String HUAYU_ANDROID_FULLSCREEN = "Huayu Android Fullscreen";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFlurryAdInterstitial = new FlurryAdInterstitial(this,
				HUAYU_ANDROID_FULLSCREEN);
		mFlurryAdInterstitial.setListener(interstitialAdListener);

	}

	/**
	 * Field initialisers run at construction, so this listener already exists when onCreate passes
	 * it to setListener.
	 */
	FlurryAdInterstitialListener interstitialAdListener = new FlurryAdInterstitialListener() {

		@Override
		public void onFetched(FlurryAdInterstitial adInterstitial) {
			// If a fetched ad is not ready, nothing is shown and no navigation happens.
			if (adInterstitial.isReady()) {
				adInterstitial.displayAd();
			}
		}

		@Override
		public void onClose(FlurryAdInterstitial adInterstitial) {
			Log.i("Close TAG", "Ad closed");
			Intent inoutBoxActivity = new Intent(getBaseContext(),
					InOutBoxActivity.class);
			startActivity(inoutBoxActivity);
			// Finished so that back from the inbox does not return to the ad.
			finish();
		}

		@Override
		public void onError(FlurryAdInterstitial adInterstitial,
				FlurryAdErrorType adErrorType, int errorCode) {
			Log.i("Error Code is", adErrorType.name());
			adInterstitial.destroy();
			// Go on to the InOutBox without the ad
			Intent inoutBoxActivity = new Intent(getBaseContext(),
					InOutBoxActivity.class);
			startActivity(inoutBoxActivity);
			finish();
		}

		@Override
		public void onDisplay(FlurryAdInterstitial adInterstitial) {
			Log.i("Displayed TAG", "Ad displayed");

		}

		@Override
		public void onRendered(FlurryAdInterstitial adInterstitial) {
			Log.i("Rendered TAG", "Ad rendered");
		}

		@Override
		public void onVideoCompleted(FlurryAdInterstitial adInterstitial) {
			Log.i("Video TAG", "Video is completed");
		}

		@Override
		public void onAppExit(FlurryAdInterstitial adInterstitial) {
			Log.i("Exit TAG", "App closing");
		}

		@Override
		public void onClicked(FlurryAdInterstitial adInterstitial) {
			Log.i("Clicked TAG", "Ad clicked");
		}

	};

	@Override
	public void onStart() {
		super.onStart();

		// Called on every onStart, so each return to the foreground opens a new session and
		// fetches another ad.
		FlurryAgent.onStartSession(this, HexUtil.decode(App.getFlurryAk()));

		// Fetch new ad
		mFlurryAdInterstitial.fetchAd();
	}

	@Override
	public void onStop() {
		// Ends the session opened in onStart before the activity stops.
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFlurryAdInterstitial.destroy();
	}

}
