/*
 * Downloads one HTTP resource to a local file and reports on it through IDownloadProgress. The
 * caller sets the URL, save path and listener, then either starts the thread, whose run reports
 * one final success or failure, or calls download directly on its own thread. Progress is passed
 * on only while a listener is set and the length is known.
 */
package com.velnovo.center.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在独立线程中下载文件，并通过IDownloadProgress报告进度和结果
 */
public class FileDownloader extends Thread {
	static final String TAG = "FileDownloader";
	private String fileUrl;
	private String savePath;
	private IDownloadProgress progressOutput;

	public interface IDownloadProgress {
		// progress 为已下载的比例，0 到 1
		void downloadProgress(float progress);

		void downloadSucess();

		void downloadFail();
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setProgressOutput(IDownloadProgress progressOutput) {
		this.progressOutput = progressOutput;
	}

	@Override
	public void run() {
		// A listener must be set before start, since run hands download's result straight to it.
		if (download()) {
			progressOutput.downloadSucess();
		} else {
			progressOutput.downloadFail();
		}
	}

	// 在当前线程下载fileUrl到savePath，成功返回true
	boolean download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl)
					.openConnection();
			// Any status other than 200 fails before the save file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// This is -1 when the server sends no length, and then no progress is reported at all.
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(savePath);
			byte[] buf = new byte[2048];
			int len = 0;
			int readed = 0;
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
				readed += len;
				// With total 4096 and 2048-byte reads, the listener sees 0.5 and then 1.0.
				if (progressOutput != null && total > 0) {
					progressOutput.downloadProgress((float) readed / total);
				}
			}
			fos.close();
			is.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "download " + fileUrl + " failed", e);
			return false;
		}
	}
}
