/*
 * Tests how VersionHelper handles a missing center app. With no center package installed, a
 * CenterHelper call answers 301 at once and shows a progress dialog while the installer listed for
 * the center package downloads into the cache as temp.apk. An install dialog then replaces the
 * progress dialog, and its positive button opens the file in the package installer. The other
 * tests cover a release list without the center package, a stopped server, a moved host and
 * retrieveApkFromNet.
 */
package com.velnovo.center.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velnovo.center.server.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionHelperTest {
	/**
	 * Served as center.apk; the saved files must match these bytes.
	 */
	private static final byte[] APK = "center installer".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UpdateServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Files.write(new File(folder.getRoot(), "center.apk").toPath(), APK);
		server = new UpdateServer(folder.getRoot());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Writes one release entry for pid, with version code 2, pointing at center.apk; a pid other
	 * than the center's leaves the center unlisted.
	 */
	private void releaseList(String pid) throws Exception {
		Files.write(new File(folder.getRoot(), UpdateServer.RELEASE_FILE).toPath(),
				("{\"data\":[{\"pid\":\"" + pid + "\",\"versionCode\":2,\"forceUpdate\":false,"
						+ "\"notes\":\"\",\"apkFileURL\":\"http://api.sample-center.example/center.apk\"}]}")
						.getBytes("UTF-8"));
	}

	@Test
	public void missingCenterIsDownloadedAndOfferedForInstall() throws Exception {
		releaseList("com.velnovo.center");
		CenterHelper helper = new CenterHelper();
		List<Object> results = new ArrayList<Object>();
		helper.getAccessToken(activity, results::add);
		// The 301 is read without idling the looper, so the helper must answer before
		// getAccessToken returns.
		assertEquals(301, new JSONObject((String) results.get(0)).getInt("resultCode"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		// The download runs in the background, and while the progress dialog is still the latest
		// dialog it hasn't ended.
		MainLooper.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		File apk = new File(activity.getCacheDir(), "temp.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(install.isShowing());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The file must be readable but not writable by other users, since the installer that
		// opens it runs as another app.
		Set<PosixFilePermission> mode = Files.getPosixFilePermissions(apk.toPath());
		assertTrue(mode.contains(PosixFilePermission.OTHERS_READ));
		assertFalse(mode.contains(PosixFilePermission.OTHERS_WRITE));

		// the install dialog cleared the flag, so the next call detects again
		helper.getAccessToken(activity, results::add);
		assertEquals(2, results.size());
		// A new progress dialog, not the first one, shows that detection started again.
		assertNotSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Lets this second download end before tearDown stops the server.
		MainLooper.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	@Test
	public void releaseListWithoutCenterOrNoServerDownloadsNothing() throws Exception {
		releaseList("com.example.other");
		// detectCenter accepts a null argument; with no center entry it should show a toast and
		// save nothing.
		new VersionHelper(activity).detectCenter(null);
		MainLooper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("暂时不能下载个人中心应用", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(activity.getCacheDir(), "temp.apk").exists());

		ShadowToast.reset();
		server.stop();
		// With the server stopped, the progress dialog must be dismissed by the time the toast
		// appears.
		new VersionHelper(activity).detectCenter(null);
		Dialog progress = ShadowDialog.getLatestDialog();
		MainLooper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(progress.isShowing());
	}

	@Test
	public void setHostMovesTheVersionCheck() throws Exception {
		releaseList("com.velnovo.center");
		// An unreachable host makes checkPackageInfo return a Version with a null URL, and finally
		// puts the usual host back for the other tests.
		ActionConfig.setHost("http://localhost:1");
		try {
			assertNull(new VersionHelper(activity).checkPackageInfo().getUrl());
		} finally {
			ActionConfig.setHost("http://api.sample-center.example");
		}
	}

	@Test
	public void retrieveApkFromNetSavesOnlyServedFiles() throws Exception {
		VersionHelper helper = new VersionHelper(activity);
		File saved = new File(activity.getCacheDir(), "saved.apk");
		assertTrue(helper.retrieveApkFromNet(activity,
				"http://api.sample-center.example/center.apk", saved.getPath()));
		assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
		// The server answers 404 for a file it doesn't hold, which must give false.
		assertFalse(helper.retrieveApkFromNet(activity,
				"http://api.sample-center.example/missing.apk", saved.getPath()));
	}
}
