// Stand-in for Google Analytics v3 for Android (not served). No server: hits are built and queued
// in GAServiceManager, where a real dispatcher would send them.
package com.google.analytics.tracking.android;

import android.content.Context;

/** Sends an exception hit for each uncaught exception, then hands the exception on. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker mTracker;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		mTracker = tracker;
		mOriginalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		mTracker.send(MapBuilder.hit("exception").set("&exd", throwable.toString()).set("&exf", "1").build());
		if (mOriginalHandler != null) {
			mOriginalHandler.uncaughtException(thread, throwable);
		}
	}
}
