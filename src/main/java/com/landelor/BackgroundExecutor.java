package com.landelor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the main thread, in order, now or after a delay, and hands results back to it.
 */
public class BackgroundExecutor extends ScheduledThreadPoolExecutor {
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public BackgroundExecutor() {
		super(1);
	}

	public void executeDelayed(Runnable task, long delayMillis) {
		schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	public void executeOnUiThread(Runnable task) {
		uiHandler.post(task);
	}
}
