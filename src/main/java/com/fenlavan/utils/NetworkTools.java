/*
 * Opens HTTP connections and copies their bodies either into a UTF-8 string or into a file. open
 * is shared with HttpDownloader, and copy closes both streams once the whole body has been read.
 */
package com.fenlavan.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTools {

	/**
	 * 取得网页文本
	 */
	public static String getContent(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(open(url).getInputStream(), out);
		return out.toString("UTF-8");
	}

	/**
	 * 下载文件到path，返回HTTP状态码
	 */
	public static int downFile(String url, String path) throws IOException {
		HttpURLConnection conn = open(url);
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			// Any other status leaves the file untouched and only returns the code for the caller
			// to report.
			copy(conn.getInputStream(), new FileOutputStream(path));
		}
		return code;
	}

	/**
	 * 打开连接；空路径即根路径"/"（经代理时JDK会发出空路径）
	 */
	static HttpURLConnection open(String url) throws IOException {
		URL u = new URL(url);
		// An address with no path has "/" resolved against it, and an address with a path is
		// opened as given.
		return (HttpURLConnection) (u.getPath().isEmpty() ? new URL(u, "/") : u).openConnection();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}

}
