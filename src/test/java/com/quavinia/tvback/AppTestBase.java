/*
 * Shared helpers for the activity tests. Every test points the JVM's HTTP proxy at one
 * VendorServer serving the files under stubs/data, so each address the app asks for is answered
 * locally. The helpers start the activity, pump the main looper until a condition holds, read list
 * labels, and send clicks and keys the way a user would.
 */
package com.quavinia.tvback;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.VendorServer;

/** Starts MainActivity against the stand-in servers and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Created by the first test and kept for the rest of the run, so all tests in the JVM share
	 * one server and port.
	 */
	static VendorServer server;

	/** Starts the app and waits for the channel list and the first programme list. */
	static MainActivity start() {
		MainActivity activity = startOnly();
		waitFor("the first programme list", () -> rows(activity, R.id.live_detail).size() > 0);
		return activity;
	}

	@Before
	public void useServer() throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back through port().
			server = new VendorServer(0, Paths.get("stubs/data"));
		}
		// HttpURLConnection routes plain http requests through these properties, so the app's
		// addresses reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	static MainActivity startOnly() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// The test fails after twenty seconds.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Running queued main-thread work lets background results, such as AsyncTask's
			// onPostExecute, reach the views before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The labels that the channel or programme list shows. */
	static List<String> rows(MainActivity activity, int listId) {
		ListView list = activity.findViewById(listId);
		List<String> labels = new ArrayList<String>();
		// A list with no adapter yet gives an empty result instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is built fresh from the adapter; channel rows keep their text in label, and
			// programme rows in label_list.
			labels.add(((TextView) row.findViewById(listId == R.id.live_cls ? R.id.label : R.id.label_list)).getText().toString());
		}
		return labels;
	}

	static void click(AdapterView<?> view, int position) {
		view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
	}

	static void press(MainActivity activity, int keyCode) {
		// Sends down then up, as a real key press does, then idles so that handlers posted by the
		// key run before the test checks.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses a programme of the shown list and waits until its first part plays. */
	static LiveVideoView play(MainActivity activity, int position) {
		ListView programmes = activity.findViewById(R.id.live_detail);
		LiveVideoView video = activity.findViewById(R.id.tvback_live);
		click(programmes, position);
		waitFor("the first part", () -> shadowOf(video).getVideoURIString() != null);
		return video;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Where UpdateHelper saves the download. */
	static String updatePath() {
		// Uses external storage when it is mounted, and otherwise the app's files folder.
		String folder = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? Environment.getExternalStorageDirectory().getAbsolutePath()
				: RuntimeEnvironment.getApplication().getFilesDir().getPath();
		return folder + "/com.quavinia.tvback-update.apk";
	}
}
