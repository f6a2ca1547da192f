/*
 * A volatile flag, so the polling thread sees mark's write without a lock.
 */
package com.alnetia.tf;

// Marked on one thread and polled on another.
public class BusyPollFlag
{
	private volatile boolean ready_ = false;

	public void mark()
	{
		ready_ = true;
	}

	public boolean is_ready()
	{
		return ready_;
	}
}
