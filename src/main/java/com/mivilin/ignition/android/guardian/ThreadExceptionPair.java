package com.mivilin.ignition.android.guardian;

/**
 * Class representing a thread and a related exception thrown in it.
 *
 */
class ThreadExceptionPair
{

	private Thread thread;
	private Exception exception;

	/**
	 * Pairs a thread with an exception thrown in it; both are stored as given, without checks.
	 */
	ThreadExceptionPair(Thread thread, Exception exception)
	{
		this.thread = thread;
		this.exception = exception;
	}

	Thread getThread()
	{
		return this.thread;
	}
	
	Exception getException()
	{
		return this.exception;
	}

}
