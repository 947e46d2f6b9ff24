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
		copy(new URL(url).openStream(), out);
		return out.toString("UTF-8");
	}

	/**
	 * 下载文件到path，返回HTTP状态码
	 */
	public static int downFile(String url, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			copy(conn.getInputStream(), new FileOutputStream(path));
		}
		return code;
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
