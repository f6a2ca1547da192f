/*
 * Static, so the activity, handler and view group stay set until replaced, and are null before
 * onCreate.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

// Where the engine's web views are placed, set by TfActivity.onCreate.
public class WebNode
{
	public static Activity activity = null;
	public static Handler main_handler = null;
	public static ViewGroup view_group = null;
}
