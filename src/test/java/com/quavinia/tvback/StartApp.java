package com.quavinia.tvback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenlavan.entity.DateEntity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in servers alone with java, starts MainActivity under Robolectric,
 * prints what the screen shows and saves target/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/VendorServer.java", "0", "stubs/data")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// Blocks until the server prints its first stdout line. Because port 0 was passed,
			// that line ends with the port the system picked: for "listening on port 51234" the
			// text after the last space is "51234".
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.out.println(line);
			// The proxy must be set before the activity starts, so that its HTTP requests reach
			// the local server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
			MainActivity activity = AppTestBase.start();

			System.out.println("Channels: " + AppTestBase.rows(activity, R.id.live_cls));
			GridView grid = activity.findViewById(R.id.date);
			StringBuilder days = new StringBuilder();
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				DateEntity day = (DateEntity) grid.getAdapter().getItem(i);
				if (day != null) {
					days.append(day.isIsuse() ? " " + day.getDay() : " (" + day.getDay() + ")");
				}
			}
			System.out.println("Month: " + ((TextView) activity.findViewById(R.id.currentdate)).getText() + "; days, greyed in brackets, today last:" + days);
			System.out.println("Programmes: " + AppTestBase.rows(activity, R.id.live_detail));

			View root = activity.getWindow().getDecorView();
			// Uses the decor view's laid-out size; a zero width or height would make createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			server.destroy();
		}
	}
}
