/*
 * Exercises CenterHelper's remote calls under Robolectric against a CenterService whose binder is
 * registered for the bind Intent. setUp makes the center package appear installed and binds with
 * one user. Each call's JSON answer goes to callBack, which queues it, and answer drives the main
 * looper until one arrives. The codes checked are 200 and 401 from the service, 302 for a call
 * that onDestory wakes while it waits for its bind, and 303 when the service throws or can't be
 * bound.
 */
package com.velnovo.center.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;
import com.velnovo.center.CenterService;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CenterHelperTest {
	/**
	 * The signed-in user; the expected id 7, name tom and token tk-7 all come from this JSON.
	 */
	private static final String USER = "{\"id\":7,\"name\":\"tom\",\"token\":\"tk-7\"}";

	private Application application;
	private Activity activity;
	private final CenterHelper helper = new CenterHelper();
	/**
	 * This is a blocking queue because answers may be added off the test thread, and the onDestory
	 * test needs a timed poll.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private final IRemoteCallBack callBack = results::add;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With this package installed the helper goes on to bind; VersionHelperTest, which
		// installs nothing, expects 301 and a download instead.
		PackageInfo center = new PackageInfo();
		center.packageName = "com.velnovo.center";
		shadowOf(application.getPackageManager()).installPackage(center);
		Intent bind = new Intent(ActionConfig.SERVICE_ACTION)
				.setPackage("com.velnovo.center")
				.putExtra(CenterService.EXTRA_USER, USER);
		// onBind is called here so the service reads USER from the extra before any test call
		// reaches its binder.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.velnovo.center",
						CenterService.class.getName()),
				new CenterService().onBind(bind));
	}

	private JSONObject answer() throws Exception {
		// Answers are taken oldest first, so a test must take one answer per call before checking
		// the next.
		MainLooper.idleUntil(() -> !results.isEmpty());
		return new JSONObject((String) results.poll());
	}

	@Test
	public void getAccessTokenAnswersTheUsersToken() throws Exception {
		helper.getAccessToken(activity, callBack);
		JSONObject result = answer();
		assertEquals(200, result.getInt("resultCode"));
		assertEquals("tk-7", result.getString("data"));
	}

	@Test
	public void getUserInfoAnswersTheUsersJson() throws Exception {
		helper.getUserInfo(activity, callBack);
		JSONObject user = answer().getJSONObject("data");
		assertEquals(7, user.getInt("id"));
		assertEquals("tom", user.getString("name"));
		assertEquals("tk-7", user.getString("token"));
	}

	@Test
	public void getSimpleUserAnswersIdAndName() throws Exception {
		helper.getSimpleUser(activity, callBack);
		JSONObject user = answer().getJSONObject("data");
		assertEquals(7, user.getInt("id"));
		assertEquals("tom", user.getString("name"));
		assertFalse(user.has("token"));
	}

	@Test
	public void viewPageOpensThePage() throws Exception {
		helper.viewPage(ActionConfig.USERCARD_ACTION, activity, callBack);
		assertEquals(ActionConfig.USERCARD_ACTION, answer().getString("data"));
		// A null callback is accepted here, and the test passes as long as this call doesn't
		// throw.
		helper.viewPage(ActionConfig.USERCARD_ACTION, activity, null);
	}

	@Test
	public void visitHTTPServerAnswersTheServersBody() throws Exception {
		// Port 0 lets the system pick a free port. The handler echoes the raw query, so name=tom
		// comes back as hello name=tom.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", exchange -> {
			byte[] body = ("hello " + exchange.getRequestURI().getQuery()).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("name", "tom");
			helper.visitHTTPServer(activity, "http://127.0.0.1:"
					+ server.getAddress().getPort() + "/hello", parameter,
					CenterService.METHOD_GET, callBack);
			assertEquals("hello name=tom", answer().getString("data"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void logoutSignsTheUserOut() throws Exception {
		helper.logout(activity, callBack);
		assertEquals(200, answer().getInt("resultCode"));
		// Logout cleared the service's user, so the same helper now gets 401.
		helper.getAccessToken(activity, callBack);
		assertEquals(401, answer().getInt("resultCode"));
	}

	@Test
	public void onDestoryAnswersAWaitingCallAndUnbindsAFinishedBind() throws Exception {
		helper.getAccessToken(activity, callBack);
		// Polls the thread stacks until the call is parked in checkBind; the bind can't finish
		// because nothing idles the main looper.
		while (!waitingForBind()) {
			Thread.sleep(10);
		}
		helper.onDestory(activity);
		// the main looper stays idle: onDestory alone wakes the call
		Object waited = results.poll(5, TimeUnit.SECONDS);
		assertEquals(302, new JSONObject((String) waited).getInt("resultCode"));

		// A second helper whose bind completes, so its onDestory has a live connection to unbind.
		CenterHelper bound = new CenterHelper();
		bound.getAccessToken(activity, callBack);
		answer();
		bound.onDestory(activity);
		// the pending bind of the first helper is released too
		assertEquals(2, shadowOf(application).getUnboundServiceConnections().size());
	}

	/**
	 * True when some thread in WAITING state has a checkBind frame anywhere on its stack.
	 */
	private static boolean waitingForBind() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (e.getKey().getState() == Thread.State.WAITING
						&& frame.getMethodName().equals("checkBind")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void callsCheckTheirCallBackThreadAndRemoteErrors() throws Exception {
		try {
			// getAccessToken refuses a null callback, while logout just below accepts one.
			helper.getAccessToken(activity, null);
			fail("a null callback must be refused");
		} catch (IllegalArgumentException expected) {
		}
		helper.logout(activity, null);

		final Throwable[] thrown = new Throwable[1];
		// A plain Thread has no Looper, and the helper is expected to refuse it with
		// IllegalStateException; the array carries the throwable out of the lambda.
		Thread noLooper = new Thread(() -> {
			try {
				helper.getAccessToken(activity, callBack);
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		noLooper.start();
		noLooper.join();
		assertTrue(thrown[0] instanceof IllegalStateException);

		// Nothing listens on port 1, so the service's request fails and it throws RemoteException,
		// which the helper answers with 303.
		helper.visitHTTPServer(activity, "http://127.0.0.1:1/", null,
				CenterService.METHOD_GET, callBack);
		assertEquals(303, answer().getInt("resultCode"));

		// Binding with the service action now fails, so a fresh helper answers 303 without
		// reaching the service.
		shadowOf(application).declareActionUnbindable(ActionConfig.SERVICE_ACTION);
		new CenterHelper().getAccessToken(activity, callBack);
		assertEquals(303, answer().getInt("resultCode"));
	}
}
