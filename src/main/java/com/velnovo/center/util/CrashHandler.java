/*
 * Records uncaught exceptions and then ends the process. After init installs the singleton as the
 * default handler, a crash first goes to a registered ExceptionHandler. If none is set or it
 * returns false, collectDeviceInfo writes a one-line JSON header of app and device fields into the
 * shared log buffer. saveCrashInfo2File then appends the stack traces and writes the buffer to a
 * timestamped file under LOG_DIR. parseFile reads that layout back, taking the first line as JSON
 * and the rest as content.
 */
package com.velnovo.center.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	/**
	 * The instance is created lazily in the synchronized getInstance, so all threads share one
	 * instance.
	 */
	private static CrashHandler INSTANCE = null;
	// 程序的Context对象
	private Context mContext = null;
	// 用来存储设备信息和异常信息
	private StringBuffer log;
	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	public static final String LOG_DIR = Environment
			.getExternalStorageDirectory().toString() + "/hjx/log";

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static synchronized CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	public void registerHandler(ExceptionHandler handler) {
		this.exceptionHandler = handler;
	}
	/**
	 * Optional; when set, its handleCrash decides whether the crash file is written.
	 */
	private ExceptionHandler exceptionHandler = null;

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		mContext = context;
		log = new StringBuffer();
		// init must run before any crash, since uncaughtException uses mContext and log.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A true return from the registered handler skips collecting and saving; the process is
		// killed either way.
		if (!handleException(ex)) {
			// Order matters: the JSON header must already be in log before the stack trace is
			// appended after it.
			collectDeviceInfo(mContext);
			saveCrashInfo2File(ex);
		}
		log.setLength(0);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}
	
	private boolean handleException(Throwable ex) {
		if (exceptionHandler == null) {
			return false;
		}
		
		return exceptionHandler.handleCrash(mContext, ex);
	}

	public interface ExceptionHandler {
		public boolean handleCrash(Context context, Throwable ex);
	}

	/**
	 * JSON keys of the crash header; parseFile reads five of them back.
	 */
	private static final String APP_NAME = "APP_NAME";
	private static final String VERSION_NAME = "VERSION_NAME";
	private static final String VERSION_CODE = "VERSION_CODE";
	private static final String APP_MODLE = "APP_MODLE";
	private static final String CRASH_TIME = "CRASH_TIME";
	private static final String DEVICE_NUMBER = "DEVICE_NUMBER";
	private static final String OS_VERSION = "OS_VERSION";
	private static final String MAC_ADDRESS = "MAC_ADDRESS";

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	private void collectDeviceInfo(Context ctx) {
		// The header is opened here and closed with a brace in the second block, so both blocks
		// must run in this order.
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);

			if (pi != null) {
				String appName = pi.applicationInfo.loadLabel(pm).toString();
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				log.append("{\"").append(APP_NAME).append("\":\"")
						.append(appName).append("\",\"").append(VERSION_NAME)
						.append("\":\"").append(versionName).append("\",\"")
						.append(OS_VERSION).append("\":\"")
						.append(Build.VERSION.RELEASE).append("\",\"")
						.append(VERSION_CODE).append("\":\"")
						.append(versionCode).append("\",\"").append(APP_MODLE)
						.append("\":\"").append(Build.MODEL).append("\",\"")
						.append(CRASH_TIME).append("\":\"")
						.append(System.currentTimeMillis()).append("\"");
			}
		} catch (Exception e) {
			Log.e(TAG, "an error occured when collect package info", e);
			// On failure, any partly appended header is dropped and rewritten with unkown for the
			// package fields.
			log.setLength(0);
			log.append("{\"").append(APP_NAME).append("\":\"").append("unkown")
					.append("\",\"").append(VERSION_NAME).append("\":\"")
					.append("unkown").append("\",\"").append(OS_VERSION)
					.append("\":\"").append(Build.VERSION.RELEASE)
					.append("\",\"").append(VERSION_CODE).append("\":\"")
					.append("unkown").append("\",\"").append(APP_MODLE)
					.append("\":\"").append(Build.MODEL).append("\",\"")
					.append(CRASH_TIME).append("\":\"")
					.append(System.currentTimeMillis()).append("\"");
		}
		try {
			// Appends the identifier and MAC fields and closes the object; if that fails, unkown
			// values are appended and the object is still closed.
			log.append(",\"").append(DEVICE_NUMBER).append("\":\"")
					.append(getCPUSerial(ctx)).append("\",\"")
					.append(MAC_ADDRESS).append("\":\"")
					.append(getMacAddress(ctx)).append("\"}");
		} catch (Exception e) {
			log.append(",\"").append(DEVICE_NUMBER).append("\":\"")
					.append("unkown").append("\",\"").append(MAC_ADDRESS)
					.append("\":\"").append("unkown").append("\"}");
			Log.e(TAG, "an error occured when collect package info", e);
		}

	}

	/**
	 * Tries three sources in turn and returns the first non-empty one, else unknown: the
	 * serial_number system setting, then the Serial line of /proc/cpuinfo (only when Build.MODEL
	 * is "Top"), then TelephonyManager.getDeviceId.
	 */
	private static String getCPUSerial(Context context) {
		String cpuAddress = null;
		try {
			// 方法二：Android 获取设备ID
			cpuAddress = Settings.System.getString(
					context.getContentResolver(), "serial_number");
		} catch (Exception e2) {
			Log.e("=========.HJX.CENTER.=========",
					"function 2 get device id error", e2);
		}
		if (!TextUtils.isEmpty(cpuAddress)) {
			Log.e("=========.HJX.CENTER.=========",
					"function 2 get device id:" + cpuAddress);
			return cpuAddress;
		}

		try {
			if ("Top".equals(Build.MODEL)) {
				String line = "";
				String strCPU = "";
				Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
				InputStreamReader ir = new InputStreamReader(
						pp.getInputStream());
				LineNumberReader input = new LineNumberReader(ir);
				// Reads at most 99 lines; a line such as "Serial : 12ab" yields the text after its
				// first colon, trimmed, which here is "12ab".
				for (int i = 1; i < 100; i++) {
					line = input.readLine();
					if (line == null) {
						break;
					}
					if (line.indexOf("Serial") > -1) {
						strCPU = line.substring(line.indexOf(":") + 1,
								line.length());
						cpuAddress = strCPU.trim();
						break;
					}
				}
			}
		} catch (Exception e2) {
			Log.e("=========.HJX.CENTER.=========",
					"function 3 get device id error", e2);
		}
		if (!TextUtils.isEmpty(cpuAddress)) {
			return cpuAddress;
		}

		try {
			// 方法三：获取IMEI码
			cpuAddress = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e2) {
			Log.e("=========.HJX.CENTER.=========",
					"function 4 get device id error", e2);
		}
		if (!TextUtils.isEmpty(cpuAddress)) {
			return cpuAddress;
		}

		cpuAddress = "unknown";
		return cpuAddress;
	}

	/**
	 * Returns null when the Wi-Fi lookup throws, and StringBuffer.append then writes that as the
	 * text "null".
	 */
	private String getMacAddress(Context context) {
		String ret = null;
		try {
			WifiManager manager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			ret = info.getMacAddress();
		} catch (Exception e) {
			Log.e(TAG, "get wifi address wrong", e);
		}
		return ret;
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称
	 */
	private String saveCrashInfo2File(Throwable ex) {

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// Each cause in the chain is then printed again after the full trace.
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		// The newline ends the JSON header line so that parseFile can read the header with one
		// readLine.
		log.append("\n").append(result);
		try {
			// The file is named by the current time in milliseconds; for example, a time of 12345
			// gives 12345.log.
			String fileName = System.currentTimeMillis() + ".log";
			// The file is written only when external storage is mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(LOG_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(LOG_DIR + "/"
						+ fileName);
				fos.write(log.toString().getBytes());
				fos.close();
			}
			return fileName;
		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing file...", e);
		}
		// null means that writing threw.
		return null;
	}

	/**
	 * 解析日志文件
	 * 
	 * @param filePath
	 * @return
	 */
	@Deprecated
	public Map<String, String> parseFile(String filePath) {
		BufferedReader read = null;
		try {

			read = new BufferedReader(new FileReader(filePath));
			String line = read.readLine();
			JSONObject jsonObj = new JSONObject(line);
			Map<String, String> map = new HashMap<String, String>();
			// optString yields an empty string for a missing key; the device number, MAC and OS
			// fields are not copied.
			map.put(APP_NAME, jsonObj.optString(APP_NAME));
			map.put(APP_MODLE, jsonObj.optString(APP_MODLE));
			map.put(VERSION_NAME, jsonObj.optString(VERSION_NAME));
			map.put(VERSION_CODE, jsonObj.optString(VERSION_CODE));
			map.put(CRASH_TIME, jsonObj.optString(CRASH_TIME));

			StringBuffer sb = new StringBuffer();
			int readed = 0;
			char[] buf = new char[1024];
			// Everything after the first line, which is the stack traces, goes into CONTENT.
			while ((readed = read.read(buf)) != -1) {
				sb.append(buf, 0, readed);
			}
			map.put("CONTENT", sb.toString());

			return map;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed on both success and failure.
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns null when the file cannot be read or its first line is not valid JSON.
		return null;
	}

}
