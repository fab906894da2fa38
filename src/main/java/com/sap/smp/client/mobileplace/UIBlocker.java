package com.sap.smp.client.mobileplace;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Initialization/cancelling of blocker for some condition at UI thread.
 * Using looper to achieve this.
 */
public final class UIBlocker
{
	private boolean isBlocked;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the instance, so the
	 * first getInstance() call must happen on the thread that block() will run on.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message mesg)
		{
			throw new MyRuntimeException();
		}
	};

	private static class MyRuntimeException extends RuntimeException 
	{
		private static final long serialVersionUID = 3413633676882874480L;
	}

	private UIBlocker()
	{
		isBlocked = false;
	}
	
	static private UIBlocker uiBlocker = null;
	
	static public UIBlocker getInstance(){
		if(uiBlocker == null)
			uiBlocker = new UIBlocker();
		return uiBlocker;
	}
	
	/**
	 * Blocks the UI thread.
	 * How it works: runs a nested loop of the current thread's looper, which keeps processing
	 * messages until the handler's message posted by unblock() throws an exception that ends the loop.
	 */
	public synchronized void block()
	{
		try
		{
			// A block() call while already blocked returns at once instead of starting another
			// nested loop.
			if (!this.isBlocked)
			{
				this.isBlocked = true;
				// Runs a nested message loop that returns only by an exception. The catch below
				// ends the block quietly only on the exception from unblock(); any other
				// RuntimeException clears the flag and is passed on.
				Looper.loop();
			}
		} catch (MyRuntimeException ignoreRe)
		{
			// skip it
		} catch (RuntimeException re)
		{
			this.isBlocked = false;
			throw re;
		}
	}

	/**
	 * Unblocks the UI thread.
	 * How it works: sends a message through the handler; handling it throws an exception
	 * which ends the nested looper run started by block().
	 */
	public void unblock()
	{
		// The flag is cleared before the message is sent, so block() can be entered again after
		// the nested loop ends.
		this.isBlocked = false;
		handler.sendMessage(handler.obtainMessage());
	}
}
