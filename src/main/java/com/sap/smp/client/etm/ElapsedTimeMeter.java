package com.sap.smp.client.etm;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long named steps take. A step runs from start (or next) until stop, or until next
 * starts the following step; its time is then logged. Steps are kept by id, so several may run at
 * once.
 */
public class ElapsedTimeMeter {

	private static final String TAG = "ElapsedTimeMeter";

	private static final ElapsedTimeMeter instance = new ElapsedTimeMeter();

	private final Map<String, Long> startTimes = new HashMap<String, Long>();
	private final Map<String, String> names = new HashMap<String, String>();
	private String current;

	private ElapsedTimeMeter() {
	}

	public static ElapsedTimeMeter getInstance() {
		return instance;
	}

	/**
	 * Starts the step with the given id and name. With stopCurrent, the step started last is
	 * stopped first.
	 */
	public synchronized void start(final String id, final String name, final boolean stopCurrent) {
		if (stopCurrent && current != null) {
			stop(current);
		}
		startTimes.put(id, System.nanoTime());
		names.put(id, name);
		current = id;
	}

	/**
	 * Stops the step started last and starts the given one.
	 */
	public synchronized void next(final String id, final String name) {
		start(id, name, true);
	}

	/**
	 * Stops the step and logs its time; an id that is not running is ignored. Returns the time in
	 * milliseconds, or -1 for an id that is not running.
	 */
	public synchronized long stop(final String id) {
		Long startTime = startTimes.remove(id);
		String name = names.remove(id);
		if (id.equals(current)) {
			current = null;
		}
		if (startTime == null) {
			return -1;
		}
		long elapsed = (System.nanoTime() - startTime) / 1000000L;
		Log.d(TAG, name + " (" + id + "): " + elapsed + " ms");
		return elapsed;
	}
}
