/*
 * Fetches a playlist in the background: run downloads the URL, parses the XML into PlayList parts
 * and sends them to the given handler as message 0x123. Each fetch needs its own instance run on a
 * worker thread.
 */
package com.quavinia.tvback;

import android.os.Handler;
import android.os.Message;

import com.fenlavan.entity.PlayList;
import com.fenlavan.utils.HttpDownloader;
import com.fenlavan.utils.XmlSAXPlayListParser;

import java.io.InputStream;
import java.util.ArrayList;

public class PlayThread implements Runnable {
	private String url;
	private Handler handler;

	public PlayThread(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		HttpDownloader loader = new HttpDownloader();
		InputStream in = loader.getInputStreamFromURL(url);
		XmlSAXPlayListParser playListParser = new XmlSAXPlayListParser();
		ArrayList<PlayList> list = playListParser.parser(in);
		Message msg = Message.obtain();
		msg.what = 0x123;
		msg.obj = list;
		handler.sendMessage(msg);
	}
}
