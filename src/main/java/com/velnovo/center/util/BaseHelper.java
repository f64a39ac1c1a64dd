/*
 * Static Android helpers: showProgress opens and returns a ProgressDialog built from the caller's
 * title, message and cancel settings, and chmod runs the system chmod command on one path.
 */
package com.velnovo.center.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class BaseHelper {
	static final String TAG = "BaseHelper";

	// 显示进度框
	public static ProgressDialog showProgress(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		return ProgressDialog.show(context, title, message, indeterminate,
				cancelable, cancelListener);
	}

	// 修改文件权限
	public static void chmod(String permission, String path) {
		try {
			// The array form runs chmod without a shell, and waitFor blocks until the command
			// ends, so the command has finished when chmod returns; a failure is only logged.
			Runtime.getRuntime().exec(new String[] { "chmod", permission, path })
					.waitFor();
		} catch (Exception e) {
			Log.e(TAG, "chmod " + path + " failed", e);
		}
	}
}
