/*
 * Stand-in for the update server that the library asks for releases: ActionConfig.VERSION_URL
 * (POST, the package name as the body) and ReleaseUtils.RELEASE_URL (GET, ?pid=<package>). That
 * server can't be had, so this small replacement serves a folder on 127.0.0.1 port 80; stubs/hosts
 * points both update host names at it.
 *
 * /app/release answers {"data":[...]} with the entries of the folder's release.json whose pid is
 * the request's pid; any other path serves the folder's file of that path, or 404.
 */
package com.velnovo.center.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer implements HttpHandler {
	public static final String RELEASE_FILE = "release.json";

	private final File folder;
	private final HttpServer server;

	/** Starts serving folder on 127.0.0.1:80. */
	public UpdateServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		System.out.println("update server: " + exchange.getRequestMethod() + " "
				+ exchange.getRequestHeaders().getFirst("Host") + " " + path);
		byte[] body;
		try {
			if (path.equals("/app/release")) {
				body = release(pid(exchange)).getBytes("UTF-8");
			} else {
				File file = new File(folder, path);
				body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	/** The pid query parameter, or else the request body. */
	private static String pid(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("pid=")) {
					return URLDecoder.decode(pair.substring(4), "UTF-8");
				}
			}
		}
		InputStream is = exchange.getRequestBody();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			bos.write(buf, 0, len);
		}
		return bos.toString("UTF-8").trim();
	}

	private String release(String pid) throws IOException, JSONException {
		JSONArray all = new JSONObject(new String(Files.readAllBytes(new File(
				folder, RELEASE_FILE).toPath()), "UTF-8")).getJSONArray("data");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (pid.equals(all.getJSONObject(i).optString("pid"))) {
				found.put(all.getJSONObject(i));
			}
		}
		return new JSONObject().put("data", found).toString();
	}
}
