/*
 * Checks authorisation by sending the device model and MAC address to a remote check URL. The
 * constructor collects both values into a map. check serialises that map as JSON, encrypts it, and
 * fetches the result on a new thread after a ten-second wait. It then calls one of CheckLister's
 * methods.
 */
package com.fenlavan.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quavinia.tvback.TvBackApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 验证授权
 * 
 * 
 */
public class CheckPerssion {

	private Context context;
	private Map<String, String> jsonMap;

	public CheckPerssion(Context context) {
		this.context = context;
		jsonMap = new HashMap<String, String>();
		init();
	}

	/**
	 * 初始化json字符串
	 */
	private void init() {
		new Build();
		// Single-argument URLEncoder.encode uses the platform default charset.
		jsonMap.put("model", URLEncoder.encode(Build.MODEL));
		jsonMap.put("mac", SystemUtility.getLocalMacAddress(context));
	}

	/**
	 * 提供验证结果接口
	 * 
	 * 
	 */
	public interface CheckLister {
		/**
		 * 验证失败回调
		 */
		public void CheckFailed();

		/**
		 * 验证成功回调
		 */
		public void CheckSuccess();
	}

	public void check(CheckLister checkLister) {
		JSONObject jsonObject = new JSONObject(jsonMap);
		final String checkdata = jsonObject.toString();

		new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt only cuts the wait short; the check still goes ahead.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				HttpDownloader downloader = new HttpDownloader();

				String checkResult = "";
				try {
					checkResult = downloader.download(TvBackApplication.checkurl + URLEncoder.encode(DesHelper.encrypt(checkdata, TvBackApplication.key), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.e("checkResult=", checkResult);
				// Only the exact reply "-1" counts as failure; any other reply, including "" after
				// an encoding error, reports success. Both callbacks run on this background
				// thread, not the UI thread.
				if ("-1".equals(checkResult)) {
					checkLister.CheckFailed();
				} else {
					checkLister.CheckSuccess();
				}

			}
		}.start();

	}

}
