/*
 * TfActivity passes each lifecycle step to every component it holds. It offers an activity result
 * to them in list order until one returns true.
 */
package com.alnetia.tf;

import android.content.Intent;

/**
 * A part of the shell that TfActivity hands its lifecycle to. Each hook does nothing unless
 * the component overrides it.
 */
public abstract class TfComponent
{
	public void comOnCreate(TfInfo info)
	{
	}

	public void comOnStart(TfInfo info)
	{
	}

	public void comOnRestart(TfInfo info)
	{
	}

	public void comOnResume(TfInfo info)
	{
	}

	public void comOnPause(TfInfo info)
	{
	}

	public void comOnStop(TfInfo info)
	{
	}

	public void comOnDestroy(TfInfo info)
	{
	}

	// True takes the result, so later components and the activity don't see it.
	public boolean comHandleActivityResult(TfInfo info, int requestCode, int resultCode, Intent data)
	{
		// The default of false passes the result on to the next component.
		return false;
	}
}
