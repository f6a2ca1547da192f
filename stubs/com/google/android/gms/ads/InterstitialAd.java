/*
 * Loads finish on a later main-looper turn, so tests idle the looper before isLoaded is true.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for AdMob's interstitial, with no ad server: a load completes later on the main
 * looper, and showing a loaded ad logs its unit id, opens and closes it.
 */
public class InterstitialAd
{
	private String unit_id_ = null;
	private AdListener listener_ = new AdListener() {};
	private boolean loaded_ = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String unitId)
	{
		unit_id_ = unitId;
	}

	public void setAdListener(AdListener listener)
	{
		listener_ = listener;
	}

	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				loaded_ = true;
				listener_.onAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return loaded_;
	}

	public void show()
	{
		if (!loaded_)
		{
			return;
		}
		loaded_ = false;
		Log.i("InterstitialAd", "show " + unit_id_);
		listener_.onAdOpened();
		listener_.onAdClosed();
	}
}
