/*
 * Thin HTTP client: SendAndWaitResponse posts a UTF-8 string and returns the whole response body
 * decoded as UTF-8, and urlDownloadToFile runs a FileDownloader synchronously on the calling
 * thread.
 */
package com.velnovo.center.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkManager {
	Context mContext;

	public NetworkManager(Context context) {
		mContext = context;
	}

	// 以POST方式发送content到url，返回服务器的应答
	public String SendAndWaitResponse(String content, String url)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		OutputStream os = conn.getOutputStream();
		os.write(content.getBytes("UTF-8"));
		// The request body is closed before getInputStream, which sends it and reads the status;
		// an error status makes getInputStream throw IOException.
		os.close();

		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf)) > 0) {
			bos.write(buf, 0, len);
		}
		is.close();
		return bos.toString("UTF-8");
	}

	// 下载url到文件filename，成功返回true
	public boolean urlDownloadToFile(Context context, String url,
			String filename) {
		FileDownloader fd = new FileDownloader();
		fd.setFileUrl(url);
		fd.setSavePath(filename);
		// No listener is set, so download reports no progress and its boolean is the only result.
		return fd.download();
	}
}
