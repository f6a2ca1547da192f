/*
 * Each sent hit merges the set fields under the hit's own, logged in key order.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics v3's tracker, one for the process. With no analytics server,
 * each hit is logged under the tag "EasyTracker" with the fields set before it.
 */
public class EasyTracker
{
	private static EasyTracker instance_ = null;
	private final Map<String, String> fields_ = new TreeMap<String, String>();

	public static synchronized EasyTracker getInstance(Context context)
	{
		if (instance_ == null)
		{
			instance_ = new EasyTracker();
		}
		return instance_;
	}

	public void set(String key, String value)
	{
		fields_.put(key, value);
	}

	public void send(Map<String, String> hit)
	{
		Map<String, String> all = new TreeMap<String, String>(fields_);
		all.putAll(hit);
		Log.i("EasyTracker", "send " + all);
	}

	public void activityStart(Activity activity)
	{
		Log.i("EasyTracker", "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity)
	{
		Log.i("EasyTracker", "activityStop " + activity.getLocalClassName());
	}
}
