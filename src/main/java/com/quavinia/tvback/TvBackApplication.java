/*
 * Keeps a static reference to the running Application, set in onCreate, plus static URL strings
 * and key values shared with other classes.
 */
package com.quavinia.tvback;

import android.app.Application;

public class TvBackApplication extends Application {

	private static TvBackApplication instance;
	public static String URL = "http://user.vendor.example";
	public static String key = "SECRET01";
	public static String checkurl = "http://mng.vendor.example/user/check?data=";
	public static String UPKEY = "SECRET02";
	public static String DOWNKEY = "SECRET03";

	public void onCreate() {
		super.onCreate();
		instance = this;
	}

}
