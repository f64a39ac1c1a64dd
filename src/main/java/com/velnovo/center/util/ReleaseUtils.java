/*
 * Checks a release server for a newer build of the running app and offers to download and install
 * it. checkUpdate fills the shared static header set and fetches the release list on a background
 * thread. It then posts back to compare version codes and show a prompt. Accepting runs update,
 * which streams the APK into TEMP_PATH while posting progress, then opens the installer and
 * finishes the activity. initHttpHeader has to run before getReleaseObject, since getUrlResponse
 * adds whatever is in headers at that moment.
 */
package com.velnovo.center.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseUtils {
	public static final String RELEASE_URL = "http://api.update-server.example/app/release";
	public static final String RELEASE_HOME = "http://api.update-server.example/";
	/**
	 * Built once, when the class loads, from the external storage root. The download step deletes
	 * every file in this folder before each download.
	 */
	public static final String TEMP_PATH = Environment.getExternalStorageDirectory() + "/velnovo/updateself/";
	private static final String TAG = "ReleaseUtils";
	
	/**
	 * new Handler() binds to the calling thread's looper, so this must be called on a thread that
	 * has one, normally the UI thread. Network work runs on a new thread, and the comparison and
	 * dialog are posted back through the handler. Any exception along the way ends the check
	 * silently.
	 */
	public static void checkUpdate(final Activity context) {
		Log.i(TAG, "check update started");
		try {
			final Handler handler = new Handler();
			final String packageName = context.getPackageName();
			new Thread() {

				public void run() {
					try {
						initHttpHeader(context);
						// getReleaseObject returns null when the request or JSON parsing fails,
						// and the posted runnable then returns without a prompt.
						final ReleaseObject releaseObject = getReleaseObject(context
								.getPackageName());
						handler.post(new Runnable() {

							public void run() {
								try {
									PackageInfo pi = context
											.getPackageManager()
											.getPackageInfo(packageName, 0);
									int code = pi.versionCode;
									if (releaseObject == null)
										return;//如果没有检出升级包地址，直接返回。
									// Prompts only when the installed code is strictly lower:
									// installed 12 with server 13 prompts, while 13 against 13
									// does not.
									if (code < releaseObject.getVersioncode()) {
										showDialog(context, releaseObject);
									}
								} catch (NameNotFoundException e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the server's notes as the message when they are non-empty, otherwise a default
	 * question. For a forced update the dialog cannot be dismissed with back, and its neutral
	 * button finishes the activity. Otherwise the neutral button only closes the dialog.
	 */
	static void showDialog(final Activity context,
			final ReleaseObject releaseObject) {
		String msg = "更新新版本吗？";
		String msgRelease = releaseObject.getMsg();
		if (msgRelease != null && !msgRelease.equals("")) {
			msg = msgRelease;
		}

		final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				update(context, releaseObject);
				dialog.dismiss();
			}
		};

		final DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (releaseObject.isForceupdate()) {
					// 强制更新，点击关闭按钮直接退出程序
					context.finish();
				}
			}
		};

		/**
		 * 显示更新提示对话框
		 */
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(context);
		mAlertDialog.setTitle("升级提示");
		mAlertDialog.setMessage(msg);
		// The confirming action sits in the negative-button slot, and clicking it starts the
		// download.
		mAlertDialog.setNegativeButton("确定", onClick);
		if (!releaseObject.isForceupdate()) {// 非强制更新
			mAlertDialog.setNeutralButton("下次再说", null);
		} else {// 强制更新
			mAlertDialog.setNeutralButton("取消", onCancel);
			mAlertDialog.setCancelable(false);
		}
		mAlertDialog.create().show();
	}

	/**
	 * Shows a non-cancelable 0–100 progress bar and downloads on a background thread. Back on the
	 * handler's thread it opens the installer or shows a toast. The activity is finished in both
	 * cases, so the user leaves the app either way.
	 */
	private static final void update(final Activity context,
			final ReleaseObject releaseObject) {
		final Handler handler = new Handler();
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setTitle("升级中，请稍等");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread() {

			public void run() {

				final String url = releaseObject.getUrl();
				final File file = update(url, handler, progressDialog);
				handler.post(new Runnable() {

					public void run() {

						if (file == null) {
							Toast
									.makeText(context, "下载升级文件错误，请下次再试",
											Toast.LENGTH_SHORT).show();
						} else {
							openFile(context, file);
						}
						context.finish();
						progressDialog.dismiss();
					}
				});
			}
		}.start();
	}

	static void openFile(Context ctx, File file) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		ctx.startActivity(i);
	}

	/**
	 * Returns the saved file, or null on any failure: a bad URL, a missing stream, a folder that
	 * cannot be created, or an IO error. Progress is posted to the handler once per chunk read.
	 */
	final static File update(String url, final Handler handler,
			final ProgressDialog progressDialog) {

		try {
			URL purl = new URL(url);
			URLConnection conn = purl.openConnection();
			int totalSizeInByte = conn.getContentLength();
			// getContentLength gives -1 when the server sends no length. The estimate is 1.5 ×
			// 1024 × 1024 bytes, and a larger file then pushes progress past 100, which the posted
			// runnable clamps.
			if (totalSizeInByte == -1) {
				// 无法获取文件长度时按1.5M估算进度
				totalSizeInByte = 1572864;
			}
			// 每次读取2k
			InputStream stream = conn.getInputStream();
			if (stream == null)
				return null;
			// 清空更新文件夹
			File temp = new File(TEMP_PATH);
			if (!temp.exists()) {
				boolean success = temp.mkdirs();
				if (!success) {
					return null;// 无法创建文件夹
				}
			} else {
				// Earlier downloads are removed, and the results of the deletes are ignored.
				File[] files = temp.listFiles();
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
			}
			// The millisecond timestamp keeps each download's name distinct.
			final File downloadFile = new File(TEMP_PATH, "update_"
					+ System.currentTimeMillis() + ".apk");
			FileOutputStream out = new FileOutputStream(downloadFile);
			byte[] buf = new byte[2048];
			int readLen = 0;
			int totalReadedInByte = 0;// 已下载文件的长度
			while ((readLen = stream.read(buf)) > 0) {
				out.write(buf, 0, readLen);
				totalReadedInByte += readLen;
				// Computed in double and rounded half up: 1024 of 3000 bytes gives 34.13 + 0.5,
				// truncated to 34.
				final int progress = (int) (totalReadedInByte * 100.0
						/ totalSizeInByte + 0.5);
				handler.post(new Runnable() {
					public void run() {
						int pro = progress;
						if (pro > 100) {
							pro = 100;
						}
						progressDialog.setProgress(pro);
					}
				});
			}
			stream.close();
			out.close();
			return downloadFile;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expects a JSON object whose "data" array holds one entry per package, and copies the first
	 * entry whose trimmed pid equals packageName. When nothing matches, it returns a ReleaseObject
	 * with no setter called. When the request or parsing throws, it logs the error and returns
	 * null.
	 */
	public static ReleaseObject getReleaseObject(String packageName) {
		try {
			ReleaseObject ret = new ReleaseObject();
			String json = getUrlResponse(RELEASE_URL + "?pid=" + packageName);
			JSONArray configs = new JSONObject(json).getJSONArray("data");
			for (int i = 0; i != configs.length(); i++) {
				JSONObject object = configs.optJSONObject(i);
				String pid = object.optString("pid");
				if (pid.trim().equals(packageName)) {
					ret.setPid(pid);
					ret.setVersioncode(object.optInt("versionCode"));
					ret.setForceupdate(object.optBoolean("forceUpdate"));
					ret.setMsg(object.optString("notes"));
					ret.setUrl(object.optString("apkFileURL"));
					break;
				}
			}

			return ret;
		} catch (Exception ex) {
			Log.d("Test", "error", ex);
		}
		return null;
	}

	/**
	 * Static and shared by every request. It is filled only once per process, from the first
	 * context passed to initHttpHeader.
	 */
	private static HashSet<Header> headers = new HashSet<Header>();

	/**
	 * Returns early when the set is already non-empty, so later calls keep the first values. The
	 * app label is URL-encoded as UTF-8 so that non-ASCII names fit in a header. If that encoding
	 * throws, the raw label is used.
	 */
	static final void initHttpHeader(Context context) {
		Log.i(TAG, "start to init http header");
		if (headers == null) {
			headers = new HashSet<Header>();
		}
		if (!headers.isEmpty())
			return;
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		getCPUSerial(context);
		try {
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		headers.add(new BasicHeader("Accept", "application/json"));
		String name = context.getApplicationInfo().loadLabel(pm)
				.toString();
		try {
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			name = context.getApplicationInfo().loadLabel(pm).toString();
		}
		headers.add(new BasicHeader("app-name", name));
		headers.add(new BasicHeader("pid", context.getPackageName()));
		headers.add(new BasicHeader("version-code", pi.versionCode + ""));
		headers.add(new BasicHeader("version-name", pi.versionName));
		headers.add(new BasicHeader("os-type", "android"));
		headers.add(new BasicHeader("os-version", Build.VERSION.RELEASE));
		headers.add(new BasicHeader("device-model", Build.MODEL));
	}

	/**
	 * Tries sources in order and stops at the first non-empty one. First the "serial_number"
	 * system setting, then the Serial line of /proc/cpuinfo, and then the telephony device id. If
	 * all are empty it returns "unknown". The cpuinfo step runs only when Build.MODEL equals
	 * "Top".
	 */
	public static String getCPUSerial(Context context) {
		String strid = null;
		try {
			// 首先，采用系统设置中的序列号.
			strid = Settings.System.getString(
					context.getContentResolver(), "serial_number");
		} catch (Exception e) {
			Log.e("=========.HJX.CENTER.=========",
					"function 2 get device id error", e);
		}
		if (!TextUtils.isEmpty(strid))
			return strid;

		// 再次，采用硬件序列号.
		try {
			if ("Top".equals(Build.MODEL)) {
				String str = "";
				String strCPU = "";
				Process pp = Runtime.getRuntime().exec(
						"cat /proc/cpuinfo");
				InputStreamReader ir = new InputStreamReader(pp
						.getInputStream());
				LineNumberReader input = new LineNumberReader(ir);

				// Reads at most 99 lines and stops at the first one containing "Serial". The value
				// is the text after the first colon, trimmed, so "Serial\t: X" yields "X".
				for (int i = 1; i < 100; i++) {
					str = input.readLine();
					if (str != null) {
						if (str.indexOf("Serial") > -1) {
							strCPU = str.substring(str.indexOf(":") + 1, str
									.length());
							strid = strCPU.trim();
							break;
						}
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e("=========.HJX.CENTER.=========", "function 3 get device id error", e);
		}

		if (!TextUtils.isEmpty(strid))
			return strid;

		// 再次，采用IMEI(设备ID).
		try {

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			strid = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e("=========.HJX.CENTER.=========",
					"function 4 get device id error", e);
		}
		if (!TextUtils.isEmpty(strid))
			return strid;

		// 再次，暂时用UNKNOWN
		strid = "unknown";

		return strid;
	}
	/**
	 * Sends a GET carrying every header in the shared set and returns the whole body as text. Any
	 * exception is logged and yields null.
	 */
	private static String getUrlResponse(String url) {
		try {
			HttpGet httpGet = new HttpGet(url);
			Log.i(TAG, "url: " + url);
			Log.i(TAG, "going to add headers:" + headers.size());
			for (Header e : headers) {
				Log.i(TAG, "add: " + e.getName() + "=" + e.getValue());
				httpGet.addHeader(e);
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse resp = httpClient.execute(httpGet);
			HttpEntity entity = resp.getEntity();

			String ret = convertStreamToString(entity.getContent());
			Log.i(TAG, "response is: " + ret);
			return ret;
		} catch (Exception e) {
			Log.e(TAG, "网络连接异常");
		}
		return null;
	}

	/**
	 * Appends "\n" after each line, so the result ends with a newline even when the body does not.
	 * A read error returns what was read so far, and the stream is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// do nothing;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// do nothing;
			}
		}
		return sb.toString();
	}
}
