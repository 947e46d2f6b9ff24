/*
 * The constructor starts an AsyncTask at once. The download and XmlPullParser run in the
 * background, using the day held in date, and onPostExecute calls the listener back on the main
 * thread.
 */
package com.quavinia.tvback;

import android.content.Context;
import android.os.AsyncTask;

import com.fenlavan.utils.HttpDownloader;
import com.fenlavan.utils.XmlPullParser;

import java.io.InputStream;

/**
 * Fetches a channel's date index off the main thread and reports the address of the given day's
 * programme list, or an error when the fetch fails or the day is not listed.
 */
public class LoadUrl {

	public interface DataLoad {
		void onLoad(String url);
		void onError();
	}

	DataLoad load;
	String date;

	public LoadUrl(DataLoad dataload, Context context, String date, String url) {
		this.load = dataload;
		this.date = date;
		new urlProcess().execute(url);
	}

	public class urlProcess extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... urls) {
			InputStream in = new HttpDownloader().getInputStreamFromURL(urls[0]);
			// A failed download and a null from the parser both become null here, which
			// onPostExecute turns into onError.
			return in == null ? null : new XmlPullParser().parser(in, date);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				load.onError();
			} else {
				load.onLoad(result);
			}
		}
	}

}
