/*
 * Drives MainActivity end to end against the VendorServer data. It covers start-up with channels,
 * days and programmes, loss of network, the update flow, choosing channels, days and programmes,
 * playback of parts, full screen with pause and Back, the exit prompt, the licence check, key
 * focus and the crash handler. Each test checks what a user would see.
 */
package com.quavinia.tvback;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavan.entity.DateEntity;
import com.fenlavan.entity.TVEntityList;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** One test a job of JOBS.md, each through MainActivity against the stand-in servers. */
public class MainActivityTest extends AppTestBase {

	/**
	 * Milliseconds in one day, 86,400,000, used to step back to yesterday.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void startShowsChannelsDaysAndTodaysProgrammes() {
		MainActivity activity = startOnly();
		// The first dialog shown at start-up is the loading progress, which must be gone once the
		// programmes arrive.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		waitFor("the first programme list", () -> rows(activity, R.id.live_detail).size() > 0);

		assertFalse(progress.isShowing());
		// These are the labels the server's data holds for the first channel and for today.
		assertEquals(asList("News", "Sport", "Weather"), rows(activity, R.id.live_cls));
		assertEquals(asList("06:00 Morning News", "12:00 Midday News", "19:00 Evening News"), rows(activity, R.id.live_detail));
		assertEquals(new SimpleDateFormat("yyyy\u5e74MM\u6708").format(new Date()), text(activity, R.id.currentdate));
		GridView grid = activity.findViewById(R.id.date);
		// The last grid cell is today, and it starts with the selected background.
		int last = grid.getAdapter().getCount() - 1;
		assertEquals(new SimpleDateFormat("d").format(new Date()), ((DateEntity) grid.getAdapter().getItem(last)).getDay());
		assertEquals(activity.getDrawable(R.drawable.date_selected).getConstantState(), grid.getAdapter().getView(last, null, grid).getBackground().getConstantState());
	}

	@Test
	public void withoutNetworkTheErrorDialogsOkClosesTheApp() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, start-up shows the load error instead of fetching.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = startOnly();

		AlertDialog error = (AlertDialog) latestDialog();
		assertEquals(activity.getString(R.string.load_msg), shadowOf(error).getMessage());
		// The positive button finishes the activity.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerReleaseIsPromptedDownloadedCheckedAndInstalled() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		// Giving the installed package and the downloaded archive the same signature lets the
		// download pass the signature check.
		Signature vendor = new Signature("0a0b0c0d");
		shadowOf(packageManager).getInternalMutablePackageInfo("com.quavinia.tvback").signatures = new Signature[] { vendor };
		PackageInfo download = new PackageInfo();
		download.packageName = "com.quavinia.tvback";
		download.signatures = new Signature[] { vendor };
		shadowOf(packageManager).setPackageArchiveInfo(updatePath(), download);
		MainActivity activity = startOnly();

		// The update prompt is the dialog that holds update_msg; the progress dialog does not.
		waitFor("the update prompt", () -> latestDialog() != null && latestDialog().findViewById(R.id.update_msg) != null);
		Dialog prompt = latestDialog();
		// The text joins installed version 1.0, offered version 1.1 and the release note from the
		// server.
		assertEquals("Current version 1.0, new version 1.1. Update now?\nFaster channel loading", ((TextView) prompt.findViewById(R.id.update_msg)).getText().toString());
		// OK closes the prompt and starts the download behind a progress dialog.
		prompt.findViewById(R.id.eth_ok).performClick();
		assertFalse(prompt.isShowing());
		Dialog progress = latestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		// The installer intent marks the end of the download and the check. It must open the saved
		// file as an APK, and the progress must be gone by then.
		waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(updatePath(), installer.getData().getPath());
		assertFalse(progress.isShowing());
	}

	@Test
	public void choosingAChannelShowsItsProgrammesOrTheEmptyDayNotice() {
		MainActivity activity = start();
		ListView channels = activity.findViewById(R.id.live_cls);

		// Position 1 is Sport, which has two programmes today, so the empty-day notice stays
		// hidden.
		click(channels, 1);
		waitFor("Sport's programmes", () -> rows(activity, R.id.live_detail).equals(asList("14:00 Football", "20:00 Tennis")));
		assertEquals(View.GONE, activity.findViewById(R.id.list_info).getVisibility());
		// Weather has no programmes today, so the notice shows and the list is empty.
		click(channels, 2);
		waitFor("the empty-day notice", () -> activity.findViewById(R.id.list_info).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(activity, R.id.live_detail).size());
	}

	@Test
	public void choosingAUsableDayShowsItsProgrammesAndAGreyedDayNothing() {
		MainActivity activity = start();
		GridView grid = activity.findViewById(R.id.date);
		ListView programmes = activity.findViewById(R.id.live_detail);
		int last = grid.getAdapter().getCount() - 1;
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		String today = new SimpleDateFormat("yyyy/M/d").format(new Date());

		// Only the grid's last seven cells are usable days, so last - 7 is the newest greyed day.
		// The click leaves today's list in place, and no wait is needed.
		click(grid, last - 7);
		assertEquals(today, ((TVEntityList) programmes.getAdapter().getItem(0)).getDate());
		// last - 1 is yesterday, whose list loads in the background.
		click(grid, last - 1);
		waitFor("yesterday's programmes", () -> new SimpleDateFormat("yyyy/M/d").format(yesterday).equals(((TVEntityList) programmes.getAdapter().getItem(0)).getDate()));
		assertEquals(3, programmes.getAdapter().getCount());
		// The heading follows the chosen day; on the first of a month, yesterday belongs to the
		// previous month, which this check then expects.
		assertEquals(new SimpleDateFormat("yyyy\u5e74M\u6708").format(yesterday), text(activity, R.id.currentdate));
	}

	@Test
	public void choosingAProgrammePlaysItsPartsInTurnAndLeavesFullScreenAfterTheLast() {
		MainActivity activity = start();
		// Position 1 is the midday news, which the data splits into two parts.
		LiveVideoView video = play(activity, 1);

		// The info bar names the channel, the chosen programme and the one after it.
		assertEquals("News", text(activity, R.id.current_channel));
		assertEquals("12:00 Midday News", text(activity, R.id.current_column));
		assertEquals("19:00 Evening News", text(activity, R.id.next_column));
		assertEquals("http://media.provider.example/news-1200-1.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Finishing part one starts part two of the same programme.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("http://media.provider.example/news-1200-2.mp4", shadowOf(video).getVideoURIString());

		// Choosing the programme that is already playing switches to full screen, which removes
		// the frame's margin.
		click(activity.findViewById(R.id.live_detail), 1);
		assertEquals(0, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.tvback_live_frame).getLayoutParams()).leftMargin);
		// Finishing the last part leaves full screen and restores the windowed left margin.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals((int) activity.getResources().getDimension(R.dimen.dimen_633_dip), ((RelativeLayout.LayoutParams) activity.findViewById(R.id.tvback_live_frame).getLayoutParams()).leftMargin);
	}

	@Test
	public void choosingThePlayingProgrammeGoesFullScreenWherePauseAndBackWork() {
		MainActivity activity = start();
		LiveVideoView video = play(activity, 0);
		FrameLayout frame = activity.findViewById(R.id.tvback_live_frame);
		View pause = activity.findViewById(R.id.play_pause);

		// A second choice of the playing programme makes the frame fill the screen and gives the
		// video focus, so keys go to LiveVideoView.
		click(activity.findViewById(R.id.live_detail), 0);
		RelativeLayout.LayoutParams full = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, full.width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, full.height);
		assertEquals(0, full.leftMargin + full.topMargin);
		assertTrue(video.isFocused());

		// Centre pauses and the pause icon shows; Enter then resumes and the icon hides.
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertFalse(video.isPlaying());
		press(activity, KeyEvent.KEYCODE_ENTER);
		assertEquals(View.GONE, pause.getVisibility());
		assertTrue(video.isPlaying());

		// In full screen, Back only returns to the windowed pane with its margins and hands focus
		// to the programme list; the app stays open.
		press(activity, KeyEvent.KEYCODE_BACK);
		RelativeLayout.LayoutParams windowed = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		assertEquals((int) activity.getResources().getDimension(R.dimen.dimen_633_dip), windowed.leftMargin);
		assertEquals((int) activity.getResources().getDimension(R.dimen.dimen_84_dip), windowed.topMargin);
		assertTrue(activity.findViewById(R.id.live_detail).hasFocus());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backOutsideFullScreenAsksBeforeClosing() {
		MainActivity activity = start();

		// Outside full screen, Back asks first. Cancel closes the dialog and keeps the app, and a
		// second Back followed by OK finishes it.
		press(activity, KeyEvent.KEYCODE_BACK);
		Dialog exit = latestDialog();
		exit.findViewById(R.id.cancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
		press(activity, KeyEvent.KEYCODE_BACK);
		latestDialog().findViewById(R.id.ok).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedLicenceClosesTheAppAfterTheFirstPlayback() {
		MainActivity activity = start();
		// The licence answer arrives after playback has started, so the app is still open right
		// after play and closes later.
		play(activity, 0);

		assertFalse(activity.isFinishing());
		waitFor("the licence check to close the app", activity::isFinishing);
	}

	@Test
	public void rightKeyMovesToTheProgrammesAndThePaneShowsItsFocus() {
		MainActivity activity = start();
		ListView channels = activity.findViewById(R.id.live_cls);
		// Starting from the channel list, the right key moves focus to the programmes.
		channels.requestFocus();

		press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(activity.findViewById(R.id.live_detail).hasFocus());
		LiveVideoView video = play(activity, 0);
		click(activity.findViewById(R.id.live_detail), 0);
		// The pane's background marks the mode: sidebg in full screen, and side again after Back.
		assertEquals(activity.getDrawable(R.drawable.sidebg).getConstantState(), video.getBackground().getConstantState());
		press(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(activity.getDrawable(R.drawable.side).getConstantState(), video.getBackground().getConstantState());
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws InterruptedException {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		// The recorder is installed before startOnly, so that the handler the app installs at
		// start-up keeps it as the one to pass exceptions to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		try {
			startOnly();
			RuntimeException crash = new RuntimeException("crash");
			Thread thread = new Thread(() -> {
				throw crash;
			});
			thread.start();
			// Joining waits until the dying thread's handler has run, so both checks see its
			// effect.
			thread.join();

			assertSame(crash, handedOn[0]);
			assertSame(crash, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
		} finally {
			// Restores the JVM-wide handler so that later tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
