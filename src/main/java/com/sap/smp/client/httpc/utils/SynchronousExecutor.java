package com.sap.smp.client.httpc.utils;

import java.util.concurrent.Executor;

/**
 * Runs each task on the calling thread, so a conversation ends before its <code>start()</code> returns.
 */
public enum SynchronousExecutor implements Executor
{
	inst;

	@Override
	public void execute(Runnable command)
	{
		command.run();
	}
}
