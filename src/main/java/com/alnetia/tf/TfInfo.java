/*
 * Bundles the activity and a RelativeLayout for components to use.
 */
package com.alnetia.tf;

import android.widget.RelativeLayout;

// What a component is handed at each lifecycle call.
public class TfInfo
{
	public TfActivity activity_;
	public RelativeLayout layout_;
}
