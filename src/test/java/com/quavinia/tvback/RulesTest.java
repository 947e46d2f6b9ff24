/*
 * Checks, one at a time, the rules beneath the user-level tests. These are the channel filter, the
 * thirty-day grid, and when channel and programme lists are fetched again. They also cover how
 * load and parse failures are reported, the date index, the parsers' results on failure, and the
 * update prompt and signature check.
 */
package com.quavinia.tvback;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.fenlavan.adapter.DateAdapter;
import com.fenlavan.dao.TvBackDb;
import com.fenlavan.entity.Canstant;
import com.fenlavan.entity.DateEntity;
import com.fenlavan.utils.XmlSAXListParser;
import com.fenlavan.utils.XmlSAXParser;
import com.fenlavan.utils.XmlSAXPlayListParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.VendorServer;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

	@Test
	public void channelFilterDropsLabelsHoldingABlockedWord() {
		// true means the label is dropped; the first two labels hold a blocked word, and plain
		// News passes.
		assertTrue(Canstant.filterCls("CCTV-6 电影频道 HD"));
		assertTrue(Canstant.filterCls("新闻 阿拉伯语"));
		assertFalse(Canstant.filterCls("News"));
	}

	@Test
	public void dateGridHoldsThirtyDaysOfWhichTheLastSevenAreUsable() {
		DateAdapter adapter = new DateAdapter(RuntimeEnvironment.getApplication());
		List<DateEntity> days = new ArrayList<DateEntity>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Null items are the blanks that push the first day under its weekday; only real days
			// are kept.
			if (adapter.getItem(i) != null) {
				days.add((DateEntity) adapter.getItem(i));
			}
		}

		assertEquals(30, days.size());
		for (int i = 0; i < 30; i++) {
			// Of the thirty days, the first 23 are greyed and the last seven, 23 to 29, are
			// usable.
			assertEquals(i >= 23, days.get(i).isIsuse());
		}
		Calendar first = Calendar.getInstance();
		// The first day is 29 days before today, so today is the thirtieth.
		first.add(Calendar.DAY_OF_MONTH, -29);
		assertEquals(String.valueOf(first.get(Calendar.DAY_OF_MONTH)), days.get(0).getDay());
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), days.get(29).getDay());

		// On 2026/12/20 the first day, 2026/11/21, is a Saturday: six blanks put it in the last column.
		try (MockedStatic<Calendar> clock = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
			clock.when(Calendar::getInstance).thenReturn(new GregorianCalendar(2026, Calendar.DECEMBER, 20));
			DateAdapter saturdayFirst = new DateAdapter(RuntimeEnvironment.getApplication());
			// Six blanks plus thirty days give 36 cells, so item 5 is the last blank and item 6 is
			// the first day, the 21st.
			assertEquals(36, saturdayFirst.getCount());
			assertNull(saturdayFirst.getItem(5));
			assertEquals("21", ((DateEntity) saturdayFirst.getItem(6)).getDay());
		}
	}

	@Test
	public void channelListIsNotFetchedAgainOnTheDayItWasMarked() throws Exception {
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bsw.cfg", Context.MODE_PRIVATE)) {
			// Writing today's mark to bsw.cfg, in yyyyMMdd form, tells the app that the channel
			// list was already fetched today.
			out.write(("time=" + new SimpleDateFormat("yyyyMMdd").format(new Date())).getBytes(StandardCharsets.UTF_8));
		}
		MainActivity activity = startOnly();

		// With nothing stored in this fresh run, no channels show, the empty-day notice appears
		// and the progress is dismissed.
		waitFor("the empty-day notice", () -> activity.findViewById(R.id.list_info).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(activity, R.id.live_cls).size());
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}

	@Test
	public void failedChannelLoadShowsTheErrorAndLeavesTheDayUnmarked() throws Exception {
		// Binding and then closing a socket gives a port that nothing listens on, so every request
		// through the proxy is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		MainActivity activity = startOnly();

		waitFor("the error dialog", () -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog));
		assertEquals(activity.getString(R.string.load_msg), shadowOf((AlertDialog) latestDialog()).getMessage());
		// The day stays unmarked, so the next start fetches the channel list again.
		assertEquals("", activity.getItem("bsw.cfg", "time"));
	}

	@Test
	public void unreadableChannelListShowsTheErrorAndKeepsTheStoredChannels() throws Exception {
		// A normal start first stores the three channels and marks the day; deleting the mark
		// forces the next start to fetch.
		start();
		RuntimeEnvironment.getApplication().deleteFile("bsw.cfg");
		Path data = Files.createTempDirectory("busy");
		// The new server answers the channel list with HTML, which the SAX parser cannot read.
		Files.write(data.resolve("channels.xml"), "<html><body>Busy".getBytes(StandardCharsets.UTF_8));
		System.setProperty("http.proxyPort", String.valueOf(new VendorServer(0, data).port()));
		MainActivity activity = startOnly();

		waitFor("the error dialog", () -> !(latestDialog() instanceof ProgressDialog));
		assertEquals(activity.getString(R.string.load_msg), shadowOf((AlertDialog) latestDialog()).getMessage());
		assertEquals("", activity.getItem("bsw.cfg", "time"));
		// The parse failure leaves the stored channels in the database untouched.
		assertEquals(3, new TvBackDb(activity).queryAll().size());
	}

	@Test
	public void onlyTodaysStoredListIsFetchedAgainOnceTenMinutesOld() {
		MainActivity activity = start();
		ListView channels = activity.findViewById(R.id.live_cls);
		GridView grid = activity.findViewById(R.id.date);
		View bar = activity.findViewById(R.id.list_progressbar);
		click(channels, 1);
		waitFor("Sport's programmes", () -> rows(activity, R.id.live_detail).size() == 2);

		// News was already stored by start(), so going back to it shows its three programmes
		// without the progress bar.
		click(channels, 0);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(3, rows(activity, R.id.live_detail).size());
		// Eleven minutes, 660,000 ms, is past the ten-minute limit. Today's list is therefore
		// fetched again with the bar shown, and the stamp in update.cfg is renewed.
		stampListsMinutesAgo(activity, 11);
		click(channels, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitFor("News again", () -> bar.getVisibility() == View.GONE && rows(activity, R.id.live_detail).size() == 3);
		assertTrue(Long.parseLong(activity.getItem("update.cfg", "time")) > System.currentTimeMillis() - 60000);

		// Count - 2 is yesterday's cell. Once it has loaded, an old stamp does not make it load
		// again, because only today's list expires.
		click(grid, grid.getAdapter().getCount() - 2);
		waitFor("yesterday's programmes", () -> bar.getVisibility() == View.GONE);
		stampListsMinutesAgo(activity, 11);
		click(grid, grid.getAdapter().getCount() - 2);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void dateIndexGivesAnErrorForAnUnlistedDayOrAFailedFetch() {
		List<String> answers = new ArrayList<String>();
		LoadUrl.DataLoad listener = new LoadUrl.DataLoad() {
			@Override
			public void onLoad(String url) {
				answers.add(url);
			}

			@Override
			public void onError() {
				answers.add("error");
			}
		};

		// The news index has no entry for this day, so the fetch succeeds but the listener still
		// gets an error.
		new LoadUrl(listener, RuntimeEnvironment.getApplication(), "2000/1/1", "http://stream.provider.example/index/news");
		waitFor("the unlisted day", () -> answers.size() == 1);
		// This address gives a failed fetch, which also ends in onError.
		new LoadUrl(listener, RuntimeEnvironment.getApplication(), "2000/1/1", "http://stream.provider.example/index/none");
		waitFor("the failed fetch", () -> answers.size() == 2);
		// Each wait ends before the next request starts, so the order of the answers is fixed.
		assertEquals(asList("error", "error"), answers);
	}

	@Test
	public void parsersGiveNoListForAStreamTheyCannotParse() {
		// Each stream breaks after one complete m element. The two list parsers give null despite
		// that entry, and the part parser gives an empty list, as it also does for a null stream.
		assertNull(new XmlSAXParser().parser(stream("<list><m label=\"News\" list_src=\"x\"/><m")));
		assertNull(new XmlSAXListParser("1", "2026/1/1").parser(stream("<list><m label=\"News\" src=\"x\"/><m")));
		assertEquals(0, new XmlSAXPlayListParser().parser(stream("<list><m link=\"x\"/><m")).size());
		assertEquals(0, new XmlSAXPlayListParser().parser(null).size());
	}

	@Test
	public void noPromptWhenNoReleaseIsNewer() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		// With the installed version equal to the offered 1.1, no dialog holding update_msg
		// appears.
		shadowOf(packageManager).getInternalMutablePackageInfo("com.quavinia.tvback").versionName = "1.1";
		start();

		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertNull(dialog.findViewById(R.id.update_msg));
		}
	}

	@Test
	public void cancelClosesTheUpdatePrompt() {
		// The installed version stays below the offered one, so the last dialog after start is the
		// update prompt.
		start();
		Dialog prompt = latestDialog();

		prompt.findViewById(R.id.eth_cancel).performClick();
		assertFalse(prompt.isShowing());
		// Cancel opens nothing further, so the prompt is still the latest dialog.
		assertEquals(prompt, latestDialog());
	}

	@Test
	public void downloadSignedByAnotherKeyIsRefused() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed and downloaded signatures differ, so the download completes but fails the
		// check.
		shadowOf(packageManager).getInternalMutablePackageInfo("com.quavinia.tvback").signatures = new Signature[] { new Signature("0a0b0c0d") };
		PackageInfo download = new PackageInfo();
		download.packageName = "com.quavinia.tvback";
		download.signatures = new Signature[] { new Signature("0e0e0e0e") };
		shadowOf(packageManager).setPackageArchiveInfo(updatePath(), download);
		MainActivity activity = start();

		latestDialog().findViewById(R.id.eth_ok).performClick();
		waitFor("the failure dialog", () -> !(latestDialog() instanceof ProgressDialog));
		// The message ends with the download's HTTP status, here 200, which shows the check failed
		// and not the transfer. Nothing is installed, and the saved file is removed.
		assertEquals(activity.getString(R.string.download_failed_content) + "(200)", shadowOf((AlertDialog) latestDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(new File(updatePath()).exists());
	}

	static void stampListsMinutesAgo(MainActivity activity, int minutes) {
		Properties ps = new Properties();
		// The time is a millisecond epoch value, so 11 minutes gives now minus 660,000.
		ps.put("time", String.valueOf(System.currentTimeMillis() - minutes * 60000L));
		activity.setItem(ps);
	}

	static InputStream stream(String xml) {
		// Gives the UTF-8 bytes of the text, for feeding the parsers directly.
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
