/*
 * Reads the wireless adapter's MAC address through the WifiManager of the application context, and
 * gives null when there is no connection info.
 */
package com.fenlavan.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class SystemUtility {

	/**
	 * 取得无线网卡MAC地址
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

}
