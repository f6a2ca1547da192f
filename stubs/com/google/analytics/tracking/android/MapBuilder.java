/*
 * &ev is added only when a value is given.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

// Stand-in for Google Analytics v3's hit builder.
public class MapBuilder
{
	private final Map<String, String> fields_ = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		MapBuilder b = new MapBuilder();
		b.fields_.put("&t", "event");
		b.fields_.put("&ec", category);
		b.fields_.put("&ea", action);
		b.fields_.put("&el", label);
		if (value != null)
		{
			b.fields_.put("&ev", value.toString());
		}
		return b;
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(fields_);
	}
}
