package com.velnovo.center.util;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper, where the library's handlers and service callbacks run, until a condition holds. */
final class MainLooper {
	/**
	 * This tries for about ten seconds, 1000 rounds of 10 ms, before failing. The sleep lets other
	 * threads post their work.
	 */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the main looper never reached the expected state");
	}
}
