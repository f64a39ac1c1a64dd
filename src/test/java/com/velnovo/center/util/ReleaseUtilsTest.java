/*
 * Runs ReleaseUtils.checkUpdate against an UpdateServer that serves a temporary folder holding
 * update.apk and a release.json written by each test, with the installed version code set to 3. A
 * newer entry should bring up a dialog showing its notes. Its negative button downloads the apk
 * into TEMP_PATH, starts the package installer and finishes the activity. A forced entry's dialog
 * can't be cancelled, and its neutral button finishes the activity. getReleaseObject and
 * getCPUSerial are checked directly.
 */
package com.velnovo.center.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.velnovo.center.server.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReleaseUtilsTest {
	/**
	 * The downloaded file must hold exactly these bytes.
	 */
	private static final byte[] APK = "app update".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UpdateServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Files.write(new File(folder.getRoot(), "update.apk").toPath(), APK);
		server = new UpdateServer(folder.getRoot());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Version 3 is the baseline: an entry with 4 counts as newer, and one with 3 does not.
		shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 3;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The notes of N text lets a test see which entry the dialog shows; the apk host name must
	 * lead to the server started in setUp.
	 */
	private static String entry(String pid, int versionCode, boolean forceUpdate) {
		return "{\"pid\":\"" + pid + "\",\"versionCode\":" + versionCode + ",\"forceUpdate\":"
				+ forceUpdate + ",\"notes\":\"notes of " + versionCode + "\","
				+ "\"apkFileURL\":\"http://api.update-server.example/update.apk\"}";
	}

	/**
	 * The server answers only the entries whose pid matches the request, so entries for other
	 * packages can share this file.
	 */
	private void releaseList(String... entries) throws Exception {
		Files.write(new File(folder.getRoot(), UpdateServer.RELEASE_FILE).toPath(),
				("{\"data\":[" + String.join(",", entries) + "]}").getBytes("UTF-8"));
	}

	/** Runs checkUpdate, waits for the answer that its thread posts, and runs that answer. */
	private void checkUpdate() throws Exception {
		ShadowLooper main = shadowOf(activity.getMainLooper());
		// Running leftover work first makes isIdle below turn false only for the answer to this
		// check.
		main.idle();
		ReleaseUtils.checkUpdate(activity);
		// Waits up to 1000 tries of 10 ms, about 10 s, for the check's thread to post. When
		// nothing is posted, as with no newer release, the loop runs out and the final idle does
		// nothing.
		for (int i = 0; i < 1000 && main.isIdle(); i++) {
			Thread.sleep(10);
		}
		main.idle();
	}

	@Test
	public void newerReleaseIsDownloadedAndOpened() throws Exception {
		releaseList(entry(activity.getPackageName(), 4, false));
		checkUpdate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("notes of 4", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The download runs off the main thread, so the looper is driven until the activity is
		// finishing.
		MainLooper.idleUntil(activity::isFinishing);

		File[] files = new File(ReleaseUtils.TEMP_PATH).listFiles();
		assertEquals(1, files.length);
		assertArrayEquals(APK, Files.readAllBytes(files[0].toPath()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(files[0]), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void noDialogWhenNotNewerOrNoServer() throws Exception {
		releaseList(entry(activity.getPackageName(), 3, false));
		checkUpdate();
		server.stop();
		// With the server stopped the check gets no answer and must still show no dialog.
		checkUpdate();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateCannotBeCancelledAndItsCancelFinishes() throws Exception {
		releaseList(entry(activity.getPackageName(), 4, true));
		checkUpdate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void releaseObjectAndDeviceSerial() throws Exception {
		// Two entries with different pids, of which only com.example.app's should come back.
		releaseList(entry("com.example.other", 9, true), entry("com.example.app", 5, false));
		ReleaseObject release = ReleaseUtils.getReleaseObject("com.example.app");
		assertEquals(5, release.getVersioncode());
		assertFalse(release.isForceupdate());
		assertEquals("notes of 5", release.getMsg());
		assertEquals("http://api.update-server.example/update.apk", release.getUrl());

		assertEquals("unknown", ReleaseUtils.getCPUSerial(activity));
	}
}
