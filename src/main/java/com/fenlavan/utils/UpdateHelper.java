/*
 * Asks a remote server whether a newer app version exists and, if the user agrees, downloads and
 * opens the APK. startCheckUpdate runs UpdateCheckTask, whose background step calls checkVersion
 * with a query built by getParam. Back on the UI thread it reads url, verName and remark and shows
 * a dialog. The dialog's OK button creates mPBar and then runs UpdateStartTask, which downloads
 * the file, keeps it only if its signatures match the installed app, and either opens the
 * installer or shows a failure dialog. mDownloadUrl and mHttpCode carry values between these
 * steps.
 */
package com.fenlavan.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavinia.tvback.R;
import com.quavinia.tvback.TvBackApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper {

	private final Context mCtx;

	/**
	 * Created in the OK handler before UpdateStartTask starts; that task's onPreExecute,
	 * onPostExecute and onCancelled all use it.
	 */
	private ProgressDialog mPBar;

	private String mDownloadUrl = null;
	/**
	 * Last code returned by NetworkTools.downFile. It is left unchanged when the download throws,
	 * so the failure dialog may show 0 or an older value.
	 */
	private int mHttpCode = 0;

	public String mCurrentVersion = null;
	public String mAppName = null;

	public UpdateHelper(Context ctx) {
		mCtx = ctx;
	}

	public String getPackageName() {
		// Cached after the first successful lookup. A failed lookup returns "Unknown" without
		// caching, so the next call tries again.
		if (mAppName != null)
			return mAppName;
		// eg: com.android.settings
		String packageName = "Unknown";
		PackageManager packageManager = mCtx.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(mCtx.getPackageName(), 0);
			packageName = packInfo.packageName;
			mAppName = packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageName;
	}

	public String getCurrentVersion() {
		if (mCurrentVersion != null)
			return mCurrentVersion;
		// Fallback when the package lookup fails; as with the package name, only a successful
		// result is cached.
		String versionName = "1.0";
		PackageManager packageManager = mCtx.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(mCtx.getPackageName(), 0);
			versionName = packInfo.versionName;
			mCurrentVersion = versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public JSONObject checkVersion() {
		JSONObject obj = null;

		try {
			String verjson;
			String url = "http://stat.tvupdate.example/index.php/update/app?data=" + getParam();

			Log.e("UpdateHelper", url);
			verjson = NetworkTools.getContent(url);
			// The reply must be encrypted with DOWNKEY. A decryption or JSON error falls into the
			// catch and yields null, and the check task then shows nothing.
			verjson = DesHelper.decrypt(verjson, TvBackApplication.DOWNKEY);
			System.out.println("verjson:" + verjson);

			obj = new JSONObject(verjson);
		} catch (Exception e) {
			Log.e("UpdateHelper", e.toString());
			obj = null;
		}
		return obj;
	}

	public void startCheckUpdate() {
		Log.d("UpdateHelper", "start checking update");
		UpdateCheckTask task = new UpdateCheckTask();
		task.execute();
	}

	/**
	 * 下载apk
	 * 
	 * 
	 */
	class UpdateStartTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("UpdateHelper", "Start downloading update.apk");
			String path = "";
			// With no URL there is nothing to fetch; the empty path leads onPostExecute to the
			// failure dialog.
			if (mDownloadUrl == null || mDownloadUrl.isEmpty())
				return path;

			// Defaults to internal app storage and switches to the external storage root when it
			// is mounted; package p gives a file named p-update.apk.
			path = mCtx.getFilesDir() + "/" + getPackageName() + "-update.apk";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "-update.apk";
			}

			// Value that fails the HTTP_OK test when downFile throws.
			int ret = -2000;
			try {
				Log.d("UpdateHelper", "mDonwloadUrl: " + mDownloadUrl);
				Log.d("UpdateHelper", "path: " + path);
				ret = NetworkTools.downFile(mDownloadUrl, path);
				mHttpCode = ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ret == HttpURLConnection.HTTP_OK) {
				Log.w("UpdateHelper", "download update file success");
				// A file that downloaded fine but is not signed like the installed app is deleted
				// and "" is returned, so the installer never opens it.
				if (isSignedAsInstalled(path)) {
					return path;
				}
				Log.d("UpdateHelper", "update file signature does not match installed package");
				new File(path).delete();
			} else {
				Log.d("UpdateHelper", "download update file failed");
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(String path) {
			Log.d("UpdateHelper", "finished download, hide download dialog");
			mPBar.dismiss();
			// "" marks every failure path of doInBackground; a non-empty path is a checked file
			// handed to the system installer.
			if (!path.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
				mCtx.startActivity(intent);
			} else {
				promptFailed();
			}
		}

		private void promptFailed() {
			// Appends mHttpCode in brackets, for example (404) when the server had no file, or
			// (200) when the file downloaded but failed the signature check.
			Dialog dialog = new AlertDialog.Builder(mCtx).setTitle(R.string.download_failed_title).setMessage(mCtx.getString(R.string.download_failed_content) + "(" + mHttpCode + ")")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			dialog.show();
		}

		@Override
		protected void onPreExecute() {
			Log.d("UpdateHelper", "show download dialog");
			mPBar.show();
		}

		@Override
		protected void onCancelled() {
			Log.d("UpdateHelper", "cancel download, hide download dialog");
			mPBar.dismiss();
		}

	}

	class UpdateCheckTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return checkVersion();
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			// A null object means the check failed, so no prompt appears. Missing keys throw
			// JSONException and also skip the prompt.
			if (obj != null) {
				// Fills the version cache before prompt reads it.
				getCurrentVersion();
				try {
					// Stored for UpdateStartTask, which runs later from the OK button.
					mDownloadUrl = obj.getString("url");
					System.out.println("mDownloadUrl:" + mDownloadUrl);
					String ver = obj.getString("verName");
					String ms = obj.getString("remark");
					prompt(ver, ms);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		private void prompt(String ver, String ms) {
			Log.e("UpdateHelper", ver + ":" + ms);
			final String curVersion = getCurrentVersion();
			// The format string takes the current version, then the new one; the server's remark
			// is appended on the next line.
			StringBuilder sb = new StringBuilder(String.format(mCtx.getString(R.string.new_version_update_prompt), curVersion, ver));
			final Dialog dia = new Dialog(mCtx, R.style.dialog);

			LayoutInflater inflater = LayoutInflater.from(mCtx);
			View view = inflater.inflate(R.layout.update, null);
			TextView msg = (TextView) view.findViewById(R.id.update_msg);

			msg.setText(sb.toString() + "\n" + ms);

			LinearLayout ethOk = (LinearLayout) view.findViewById(R.id.eth_ok);
			LinearLayout ethCancel = (LinearLayout) view.findViewById(R.id.eth_cancel);

			ethOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dia.dismiss();

					// Built before execute because UpdateStartTask.onPreExecute shows it straight
					// away.
					mPBar = new ProgressDialog(mCtx);
					mPBar.setTitle(R.string.version_download_prompt_title);
					mPBar.setMessage(mCtx.getString(R.string.version_update_prompt_content));
					mPBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					UpdateStartTask task = new UpdateStartTask();
					task.execute();

				}
			});
			ethCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dia.dismiss();
				}
			});

			dia.setContentView(view);
			dia.show();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Returns true only if the archive parses, is signed, has this app's package name, and has the
	 * same set of signatures as the installed app. Comparing sets ignores order but needs exactly
	 * the same members.
	 */
	private boolean isSignedAsInstalled(String path) {
		PackageManager pm = mCtx.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mCtx.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mCtx.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds JSON with model, mac, pkg and ver, encrypts it with UPKEY, then URL-encodes the
	 * result. Any exception gives "", so the request is sent with an empty data parameter.
	 */
	private String getParam() {
		String str = "";
		try {
			JSONObject jo = new JSONObject();
			jo.put("model", URLEncoder.encode(Build.MODEL));
			jo.put("mac", SystemUtility.getLocalMacAddress(mCtx));
			jo.put("pkg", getPackageName());
			jo.put("ver", getCurrentVersion());
			str = URLEncoder.encode(DesHelper.encrypt(jo.toString(), TvBackApplication.UPKEY), "utf8");
		} catch (Exception e) {
		}
		return str;
	}
}
