/*
 * adToServe answers before it returns, and each given ad serves once.
 */
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

/**
 * Stand-in for the Presage ad network. There is no ad server here: it has an ad only once it
 * is started and a test has given it one with giveAd; that ad is found, then closes.
 */
public class Presage
{
	private static final Presage instance_ = new Presage();
	private boolean started_ = false;
	private int ads_ = 0;

	public static Presage getInstance()
	{
		return instance_;
	}

	// The network would use the context; nothing here needs it.
	public void setContext(Context context)
	{
	}

	public void start()
	{
		started_ = true;
	}

	// For tests only.
	public void giveAd()
	{
		ads_++;
	}

	public void adToServe(String type, IADHandler handler)
	{
		if (!started_ || ads_ == 0)
		{
			handler.onAdNotFound();
			return;
		}
		ads_--;
		handler.onAdFound();
		handler.onAdClosed();
	}
}
