/*
 * Stand-in for the center app's bound service. The center app (com.velnovo.center) is another
 * program, a sign-in and user-account service, and is not rebuilt here: this plain replacement
 * lets CenterHelper's calls run under the tests.
 *
 * It holds one signed-in user, the JSON ({"id":..,"name":..,"token":..}) given in the EXTRA_USER
 * extra of the Intent it is bound with, and no built-in user. Every answer is JSON with a
 * resultCode: 200 done, 401 not signed in, 404 unknown page, or the HTTP status for
 * visitHTTPServer, and the answer itself under "data".
 */
package com.velnovo.center;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnovo.center.util.ActionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterService extends Service {
	public static final String EXTRA_USER = "user";
	/** visitHTTPServer's methods: GET sends the parameters in the query, POST as a form body. */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	private volatile JSONObject user;

	@Override
	public IBinder onBind(Intent intent) {
		try {
			String json = intent.getStringExtra(EXTRA_USER);
			user = json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			user = null;
		}
		return binder;
	}

	private static String result(int code, Object data) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("resultCode", code);
		map.put("data", data);
		return new JSONObject(map).toString();
	}

	private static String notLogin() {
		return result(401, "not login");
	}

	private final ICenterService.Stub binder = new ICenterService.Stub() {

		@Override
		public String getAccessToken() {
			JSONObject u = user;
			return u == null ? notLogin() : result(200, u.optString("token"));
		}

		@Override
		public String getUserByJson() {
			JSONObject u = user;
			return u == null ? notLogin() : result(200, u);
		}

		@Override
		public String getSimpleUser() {
			JSONObject u = user;
			if (u == null) {
				return notLogin();
			}
			Map<String, Object> simple = new HashMap<String, Object>();
			simple.put("id", u.opt("id"));
			simple.put("name", u.opt("name"));
			return result(200, new JSONObject(simple));
		}

		@Override
		public String viewPage(String action) {
			if (ActionConfig.USERINFORMATION_ACTION.equals(action)
					|| ActionConfig.USERCARD_ACTION.equals(action)
					|| ActionConfig.USERPACKAGES_ACTION.equals(action)) {
				return result(200, action);
			}
			return result(404, "unknown page: " + action);
		}

		/** A request that fails to reach the server throws RemoteException. */
		@Override
		public String visitHTTPServer(String url, Map parameter, int method)
				throws RemoteException {
			try {
				String query = encode(parameter);
				boolean post = method == METHOD_POST;
				HttpURLConnection conn = (HttpURLConnection) new URL(post
						|| query.isEmpty() ? url : url + "?" + query)
						.openConnection();
				if (post) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(query.getBytes("UTF-8"));
					os.close();
				}
				int status = conn.getResponseCode();
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					body.write(buf, 0, len);
				}
				is.close();
				return result(status, body.toString("UTF-8"));
			} catch (IOException e) {
				throw new RemoteException(e.toString());
			}
		}

		@Override
		public String logout() {
			if (user == null) {
				return notLogin();
			}
			user = null;
			return result(200, "logout");
		}
	};

	private static String encode(Map<?, ?> parameter)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (parameter != null) {
			for (Map.Entry<?, ?> e : parameter.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()),
								"UTF-8"));
			}
		}
		return sb.toString();
	}
}
