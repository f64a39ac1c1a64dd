/*
 * Tests CrashHandler, the singleton that init installs as the handler of uncaught exceptions. A
 * crash should leave one .log file under LOG_DIR holding the app label, version name and code, and
 * the stack trace, which parseFile reads back into a map. setUp fakes version 1.2 with code 12 and
 * mounted external storage, empties LOG_DIR and blocks System.exit; tearDown restores the previous
 * handler and security manager and drops any registered handler.
 */
package com.velnovo.center.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	private Application application;
	private Thread.UncaughtExceptionHandler previousHandler;
	private SecurityManager previousManager;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		PackageInfo pi = shadowOf(application.getPackageManager())
				.getInternalMutablePackageInfo(application.getPackageName());
		pi.versionName = "1.2";
		pi.versionCode = 12;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listFiles answers null when the folder doesn't exist yet, which the loop guards against.
		File[] old = new File(CrashHandler.LOG_DIR).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		previousManager = System.getSecurityManager();
		// the handler ends with System.exit(1): keep the test JVM alive
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Allowing every other permission lets tearDown put the previous manager back.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
	}

	@After
	public void tearDown() {
		System.setSecurityManager(previousManager);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		// The singleton outlives each test, so a handler registered in one test would decide the
		// crashes of the next.
		CrashHandler.getInstance().registerHandler(null);
	}

	/** Crashes a thread of the app and answers the log files then under LOG_DIR. */
	private File[] crash() throws Exception {
		CrashHandler.getInstance().init(application);
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crashed", new IOException("disk gone"));
		});
		thread.start();
		// The uncaught handler runs on the dying thread, so join returns only after the log is
		// written. The SecurityException from the exit attempt ends the handler, and the JVM
		// ignores it.
		thread.join();
		File[] logs = new File(CrashHandler.LOG_DIR).listFiles();
		return logs == null ? new File[0] : logs;
	}

	@Test
	public void uncaughtExceptionIsLoggedAndParsedBack() throws Exception {
		File[] logs = crash();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().endsWith(".log"));
		Map<String, String> log = CrashHandler.getInstance().parseFile(logs[0].getPath());
		assertEquals(application.getApplicationInfo()
				.loadLabel(application.getPackageManager()).toString(), log.get("APP_NAME"));
		assertEquals("1.2", log.get("VERSION_NAME"));
		assertEquals("12", log.get("VERSION_CODE"));
		String content = log.get("CONTENT");
		assertTrue(content.contains("java.lang.IllegalStateException: crashed"));
		// The leading newline requires the cause to start a line of its own.
		assertTrue(content.contains("\njava.io.IOException: disk gone"));
	}

	@Test
	public void registeredHandlerDecidesWhetherTheLogIsWritten() throws Exception {
		// A handler answering true takes over the crash and no log is written; false lets the
		// default logging go on.
		CrashHandler.getInstance().registerHandler((context, ex) -> true);
		assertEquals(0, crash().length);
		CrashHandler.getInstance().registerHandler((context, ex) -> false);
		assertEquals(1, crash().length);
	}
}
