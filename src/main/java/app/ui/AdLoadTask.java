package app.ui;

import app.common.AdSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import gmin.app.reservations.pht.free.R;

/**
 * Loads an optional banner into adView and an interstitial that the owner later shows through
 * showAd. All ad work is posted to handler, so it runs on the handler's thread, not the background
 * thread.
 */
public class AdLoadTask extends AsyncTask {
	
	final String adUnitId =   "ca-app-pub-0000000000000000/0000000000";

	Activity activity = null;
	private AdView adView = null;
    
	LinearLayout topBar = null;
	LinearLayout bottomBar = null;
	Handler handler;
	private boolean loading = false;
	private boolean enabled = true;

	private k1.a_2 interstitialAd;
    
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
    	// Only posts the work and returns 1 at once, so the result says nothing about whether any
    	// ad loaded.
    	handler.post(new Runnable() {
		    public void run() {
		    	MobileAds.a(activity, new d1.c_2() {
				    @Override
					public void a(d1.b_2 initializationStatus) {}
				});

				AdRequestBuilder adrb = new AdRequestBuilder();
				X0.g_2 adRequest = null;

				AdSettings.initialize(activity);
				// The banner is requested only when the task was built with an AdView.
				if (adView != null) {
					adView.setAdListener(new X0.d_2() {
						@Override
						public void o() {
							super.o();
						}
						@Override
						protected void finalize() throws Throwable {
							super.finalize();
						}
						@Override
						public void h(X0.l_2 loadAdError) {
							super.h(loadAdError);
						}
						@Override
						public void J() {
							super.J();
						}
						@Override
						public void k() {
							super.k();
						}
					});
					
					adRequest = adrb.build(activity);
					if (adRequest != null)
						adView.b(adRequest);
				}
				
				try {
					adRequest = adrb.build(activity);
					SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);				
					// The interstitial is requested only when pref_ads_on holds a non-zero value.
					// A missing key reads as 0, which means no request.
					if ((adRequest != null) && (prefs.getLong(activity.getString(R.string.pref_ads_on), 0) != 0))
					{
						k1.a_2.b(
								activity, adUnitId, adRequest,
								new k1.b_2() {
									@Override
									public void a(X0.l_2 loadAdError) {
										interstitialAd = null;
									}
		
									@Override
									public void b(Object object) {
										onAdLoaded((k1.a_2)object);
									}
		
									public void onAdLoaded(k1.a_2 ad) {
										interstitialAd = ad;
										interstitialAd.c(new X0.k_2() {
				 							@Override
											public void b() {
		                                        if (activity != null) {
		                                            try {
			        									// When the loaded interstitial reports b(), the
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
											public void e() {
												// Clearing the reference makes showAd return 1 until
												// another interstitial loads.
												interstitialAd = null;														
				 							}
											@Override
											public void c(X0.b_2 adError) {}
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
	 * arg1 0 disables and 1 enables. Any other value leaves the flag unchanged. It always returns
	 * false, so the message is not marked handled.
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
		// The remote config reply reaches messageCallback and may turn enabled off again right
		// after this.
		PromoRemoteConfig ugc = new PromoRemoteConfig();
		ugc.fetchRemoteConfig(activity, messageCallback);
	}

	/**
	 * Returns 0 only when an interstitial is loaded, the activity is set and pref_ads_on is
	 * non-zero. Every other case returns 1, including an exception while reading preferences.
	 */
	public int showAd() {
		if (interstitialAd != null) {
			if (activity != null) {
		        try {
			        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);				
					if (prefs.getLong(activity.getString(R.string.pref_ads_on), 0) != 0) {
						interstitialAd.e(activity);
						return 0;
					}
				} catch (Exception e) {}
			}
		}
		return 1;
	}
}
