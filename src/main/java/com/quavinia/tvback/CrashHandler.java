/*
 * Once init has run, any thread's uncaught exception is logged with its stack under the tag
 * CrashHandler. It is then passed to the default handler that was in place at init; if there was
 * none, it is only logged.
 */
package com.quavinia.tvback;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception and hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	public void init(Context context) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

}
