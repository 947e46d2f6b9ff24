/*
 * Wraps NetworkTools so that callers get null or an empty string instead of an exception. Each
 * failure is logged with its address under the tag HttpDownloader.
 */
package com.fenlavan.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 下载网络数据
 */
public class HttpDownloader {

	/**
	 * 返回数据流，失败时返回null
	 */
	public InputStream getInputStreamFromURL(String urlStr) {
		try {
			HttpURLConnection conn = NetworkTools.open(urlStr);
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
			// A 4xx or 5xx answer makes HttpURLConnection throw while the body is read, so that
			// case also ends as an empty string.
			return NetworkTools.getContent(urlStr);
		} catch (IOException e) {
			Log.e("HttpDownloader", urlStr + ": " + e);
			return "";
		}
	}

}
