/*
 * Checks whether the package com.velnovo.center is installed, and if not, fetches its download URL
 * from the version service. It then downloads the APK into the app cache and asks the user to
 * install it. Background results come back as messages to mHandler, which closes the progress
 * dialog and shows the install prompt or a toast. The listener given to detectCenter is stored and
 * called when the user answers the prompt. Further helpers copy an APK from assets, download one
 * through NetworkManager, or read an archive's package info.
 */
package com.velnovo.center.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mHandler is created in a field initializer, so it binds to the looper of the thread that
 * constructs this helper. That thread must have a looper.
 */
@SuppressLint("HandlerLeak")
public class VersionHelper {
	static final String TAG = "MobileSecurePayHelper";
	private ProgressDialog mProgress = null;
	private OnDismissListener listener;
	Context mContext = null;

	public VersionHelper(Context context) {
		super();
		mContext = context;
	}

	// 检测个人中心是否已安装，未安装时下载安装包
	public boolean detectCenter(final OnDismissListener listener) {
		// Returns true at once when the package is installed. Otherwise it returns false while the
		// version lookup and download continue on a background thread.
		boolean isExist = isCenterExist();

		// 如果个人中心没有安装
		if (!isExist) {

			mProgress = BaseHelper.showProgress(mContext, null,
					"正在检测个人中心服务版本", false, true, null);

			this.listener = listener;

			File cacheDir = mContext.getCacheDir();
			// Every message carries this same path, and the install prompt opens it.
			final String cachePath = cacheDir.getAbsolutePath() + "/temp.apk";

			// 本地没有发现重新下载
			new Thread(new Runnable() {
				@Override
				public void run() {
					Version v = checkPackageInfo();
					String newApkdlUrl = v.getUrl();
					// The URL is empty when the request or parsing failed or no entry matched,
					// because checkPackageInfo still returns a Version in those cases.
					if (TextUtils.isEmpty(newApkdlUrl)) {
						// 无法获取下载地址
						Message msg = mHandler.obtainMessage(
								ActionConfig.RQF_NET_VERSION_FAILED, cachePath);
						mHandler.sendMessage(msg);
					} else {
						FileDownloader fd = new FileDownloader();
						fd.setFileUrl(newApkdlUrl);
						fd.setSavePath(cachePath);
						fd.setProgressOutput(new FileDownloader.IDownloadProgress() {

							@Override
							public void downloadSucess() {
								// 发个消息，对话框确认安装
								Message msg = mHandler.obtainMessage(
										ActionConfig.RQF_INSTALL_CHECK, cachePath);
								mHandler.sendMessage(msg);
							}

							@Override
							public void downloadProgress(float progress) {

							}

							@Override
							public void downloadFail() {
								// The handler treats a failed download the same as a successful
								// one and still shows the install prompt for this path.
								Message msg = mHandler.obtainMessage(
										ActionConfig.RQF_DOWNLOAD_FAILED, cachePath);
								mHandler.sendMessage(msg);

							}
						});

						fd.start();
					}

				}
			}).start();
		}
		return isExist;
	}

	/**
	 * Never returns null. When no entry's trimmed pid matches or parsing fails, the Version keeps
	 * its default fields.
	 */
	public Version checkPackageInfo() {
		String response = sendRequest("com.velnovo.center");
		Version v = new Version();
		try {
			JSONArray configs = new JSONObject(response).getJSONArray("data");
			for (int i = 0; i != configs.length(); i++) {
				JSONObject object = configs.optJSONObject(i);
				String pid = object.optString("pid");
				if (pid.trim().equals("com.velnovo.center")) {
					v.setCode(object.optInt("versionCode"));
					v.setUrl(object.optString("apkFileURL"));
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

	public void showInstallConfirmDialog(final Context context,
			final String cachePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("安装提示");
		builder.setMessage("您需要安装跨学个人中心才能使用跨学在线服务。\n\n点击确定，立即安装。");
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 增加权限
						BaseHelper.chmod("644", cachePath);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Needed because the context passed in may not be an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.parse("file://" + cachePath),
								"application/vnd.android.package-archive");
						context.startActivity(intent);

						if (listener != null)
							listener.onDismiss(dialog);
					}
				});
		builder.setNegativeButton(
				context.getResources().getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onDismiss(dialog);
					}
				});
		builder.show();
	}

	/**
	 * Scans every installed package, comparing names without regard to case.
	 */
	public boolean isCenterExist() {
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if (pI.packageName.equalsIgnoreCase("com.velnovo.center"))
				return true;
		}

		return false;
	}

	/**
	 * Creates the target file and copies the asset into it in 1 KB chunks. It returns true only
	 * when the copy finishes without an IOException.
	 */
	public boolean retrieveApkFromAssets(Context context, String fileName,
			String path) {
		boolean bRet = false;

		try {
			InputStream is = context.getAssets().open(fileName);

			File file = new File(path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);

			byte[] temp = new byte[1024];
			int i = 0;

			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}

			fos.close();
			is.close();

			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	public static PackageInfo getApkInfo(Context context, String archiveFilePath) {
		PackageManager pm = context.getPackageManager();
		return pm.getPackageArchiveInfo(archiveFilePath,
				PackageManager.GET_META_DATA);

	}

	public String sendRequest(String content) {
		NetworkManager nM = new NetworkManager(mContext);
		String response = null;
		try {
			response = nM.SendAndWaitResponse(content, ActionConfig.VERSION_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public boolean retrieveApkFromNet(Context context, String url,
			String filename) {
		boolean ret = false;
		try {
			NetworkManager nm = new NetworkManager(mContext);
			ret = nm.urlDownloadToFile(context, url, filename);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Setting the field to null makes later calls do nothing, so each message case can call this
	 * without checking first.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 动态处理各种通知消息
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Runs on the handler's thread, so the dialog and toast are shown from there. Exceptions
		// are printed and otherwise ignored.
		public void handleMessage(Message msg) {

			try {
				Log.e(TAG, "msg = " + msg);

				switch (msg.what) {

				// 下载结束（成功或失败），显示安装确认对话框
				case ActionConfig.RQF_INSTALL_CHECK:
				case ActionConfig.RQF_DOWNLOAD_FAILED:
					Log.i(TAG, "show Install dialog");

					closeProgress();

					String cachePath = (String) msg.obj;
					showInstallConfirmDialog(mContext, cachePath);
					break;

				// 无法获取下载地址
				case ActionConfig.RQF_NET_VERSION_FAILED:
					closeProgress();
					Toast.makeText(mContext, "暂时不能下载个人中心应用",
							Toast.LENGTH_LONG).show();
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
