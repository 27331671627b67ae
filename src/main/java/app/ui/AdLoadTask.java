/*
 * Loads ads for one activity and shows a full-screen interstitial on request. execute() only posts
 * work to the supplied handler. That work initializes Mobile Ads, loads a banner into the optional
 * AdView, and loads an interstitial when the stored ads preference is nonzero. showAd() shows that
 * interstitial while the task is enabled and the preference is still on; once the ad is on screen
 * the reference is cleared, and dismissing it finishes the activity after a delay. pause() and
 * resume() toggle the enabled flag, and resume() also starts a remote config fetch whose reply can
 * set the flag either way.
 */
package app.ui;

import common.AdSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.pht.free.R;

public class AdLoadTask extends AsyncTask {
	
	final String adUnitId =   "ca-app-pub-0000000000000000/0000000000";

	Activity activity = null;
	private AdView adView = null;
    
	LinearLayout topBar = null;
	LinearLayout bottomBar = null;
	Handler handler;
	private boolean loading = false;
	private boolean enabled = true;

	private InterstitialAd interstitialAd;
    
	/**
	 * Variant without a banner: adView stays null, so only the interstitial is requested.
	 */
	public AdLoadTask(Activity act, Handler han) {
		activity = act;
		adView = null;
		interstitialAd = null;
		handler = han;
		topBar = act.findViewById(R.id.topBar);
		bottomBar = act.findViewById(R.id.bottomBar);
	}
	public AdLoadTask(Activity act, Handler han, AdView av) {
		activity = act;
		adView = av;
		interstitialAd = null;
		handler = han;
		topBar = act.findViewById(R.id.topBar);
		bottomBar = act.findViewById(R.id.bottomBar);
	}

	@Override
	protected Integer doInBackground(Object ... requests) {
    	// All ad loading runs inside this runnable on the handler's thread, not on the background
    	// thread, so doInBackground returns 1 at once, before any ad has loaded.
    	handler.post(new Runnable() {
		    public void run() {
		    	MobileAds.initialize(activity, new OnInitializationCompleteListener() {
				    @Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {}
				});

				AdRequestBuilder adrb = new AdRequestBuilder();
				AdRequest adRequest = null;

				AdSettings.initialize(activity);
				if (adView != null) {
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdOpened() {
							super.onAdOpened();
						}
						@Override
						protected void finalize() throws Throwable {
							super.finalize();
						}
						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							super.onAdFailedToLoad(loadAdError);
						}
						@Override
						public void onAdClicked() {
							super.onAdClicked();
						}
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
						}
					});
					
					// A null request skips the banner load.
					adRequest = adrb.buildAdRequest(activity);
					if (adRequest != null)
						adView.loadAd(adRequest);
				}
				
				try {
					// A separate request is built for the interstitial. The preference is read as
					// a long with default 0, so a missing value means no interstitial is loaded.
					// Any exception, such as one from a value stored under another type, is
					// swallowed and likewise leaves interstitialAd null.
					adRequest = adrb.buildAdRequest(activity);
					SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);				
					if ((adRequest != null) && (prefs.getLong(activity.getString(R.string.pref_ads_on), 0) != 0))
					{
						InterstitialAd.load(
								activity, adUnitId, adRequest,
								new InterstitialAdLoadCallback() {
									@Override
									public void onAdFailedToLoad(LoadAdError loadAdError) {
										interstitialAd = null;
									}
		
									@Override
									public void onAdLoaded(InterstitialAd ad) {
										// Storing the ad here is what lets showAd succeed; until
										// this callback runs, showAd returns 1.
										interstitialAd = ad;
										interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				 							@Override
											public void onAdDismissedFullScreenContent() {
		                                        if (activity != null) {
		                                            try {
			        									// When the loaded interstitial is dismissed, the
			        									// activity finishes 600 ms later through the
			        									// handler.
			        									handler.postDelayed(new Runnable() {
			                                                @Override
			                                                public void run() {
			                                                	activity.finish();
			                                                }
			                                            }, 600);
		                                            }catch (Exception e){ }
		                                        }
				 							}
											@Override
											public void onAdShowedFullScreenContent() {
												// Cleared as soon as the ad is on screen, so a later
												// showAd returns 1 until another load fills the
												// field again.
												interstitialAd = null;														
				 							}
											@Override
											public void onAdFailedToShowFullScreenContent(AdError adError) {}
				 						});
									}
								});
		            }
				}catch (Exception e) { }
		    }
		});	
       	return 1;
	}

    @Override
    protected void onPreExecute() {
    }
    
	/**
	 * Receives the remote config reply: arg1 0 disables, 1 enables, and any other value leaves the
	 * flag unchanged. Returning false lets the handler's own handleMessage run as well.
	 */
	Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg == null) {
				return false;
			}
			if (msg.arg1 == 0) {
				enabled = false;
			}
			else if (msg.arg1 == 1) {
				enabled = true;
			}
			
			boolean isEnabled = enabled;
			return false;
		}
	};

	public void pause() {
		enabled = false;
	}

	public void resume() {
		enabled = true;
		// The fetch result arrives later through messageCallback and can turn enabled back off
		// after this method set it on.
		PromoRemoteConfig ugc = new PromoRemoteConfig();
		ugc.fetchRemoteConfig(activity, messageCallback);
	}

	/**
	 * Returns 0 only when an interstitial is loaded, the task is enabled, the activity is set and
	 * the ads preference is nonzero. Every other case returns 1, including an exception while
	 * reading the preference.
	 */
	public int showAd() {
		if (interstitialAd != null && enabled) {
			if (activity != null) {
		        try {
			        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);				
					if (prefs.getLong(activity.getString(R.string.pref_ads_on), 0) != 0) {
						interstitialAd.show(activity);
						return 0;
					}
				} catch (Exception e) {}
			}
		}
		return 1;
	}
}
