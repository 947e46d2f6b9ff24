package com.fenlavan.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网络数据
 */
public class HttpDownloader {

	/**
	 * 返回数据流，失败时返回null
	 */
	public InputStream getInputStreamFromURL(String urlStr) {
		try {
			URL url = new URL(urlStr);
			// 空路径即根路径"/"（经代理时JDK会发出空路径）
			HttpURLConnection conn = (HttpURLConnection) (url.getPath().isEmpty() ? new URL(url, "/") : url).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			Log.e("HttpDownloader", urlStr + " answered " + conn.getResponseCode());
		} catch (IOException e) {
			Log.e("HttpDownloader", urlStr + ": " + e);
		}
		return null;
	}

	/**
	 * 返回文本，失败时返回""
	 */
	public String download(String urlStr) {
		try {
			return NetworkTools.getContent(urlStr);
		} catch (IOException e) {
			Log.e("HttpDownloader", urlStr + ": " + e);
			return "";
		}
	}

}
