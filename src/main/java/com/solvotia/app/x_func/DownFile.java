/*
 * Downloads a file from a URL into a folder on external storage on a background thread, then acts
 * on the result by download type. A caller runs execute(type, url, localName). doInBackground
 * streams the file through DownURL, and each chunk publishes a percent that onProgressUpdate shows
 * on the optional ProgressBar and TextView. onPostExecute runs on the UI thread and reads
 * wordType, which the background step set. It either starts package installation or records the
 * image path through Dbase. On failure DownURL resets wordType, so only the error text is shown.
 */
package com.solvotia.app.x_func;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.EncodingUtils;

public class DownFile extends AsyncTask<String, String, String> {
	private Context context;
	/**
	 * Target directory, the external storage root plus "/TAXMC/"; all saved files must resolve
	 * inside it.
	 */
	private String LocalDisk;
	private Handler handler;
	private Dbase db;
	private ProgressBar progressBar = null;
	private TextView barText = null;
	private String updateUrl;
	/**
	 * Set in doInBackground and read in onPostExecute; "-1" means do nothing beyond showing the
	 * result text.
	 */
	private String wordType = "-1";

	public DownFile(Context context, Handler handler, ProgressBar progressBar,
			TextView barText) {
		this.context = context;
		this.handler = handler;
		this.progressBar = progressBar;
		this.barText = barText;
		// When storage is not mounted getSDPath returns "", so the directory becomes "/TAXMC/" at
		// the filesystem root.
		this.LocalDisk = this.getSDPath() + "/TAXMC/";
		this.db = new Dbase(context);
	}

	/**
	 * params is expected as [type, url, localFileName]; every recognised type shares the same
	 * download path, and any other type returns "-1" without touching the network.
	 */
	@Override
	protected String doInBackground(String... params) {
		// 获取下载类型
		this.wordType = params[0];
		// 缺省值-1
		return params[0] == "APK" ? this.DownURL(params[1], params[2])
				: params[0] == "IMG" ? this.DownURL(params[1], params[2])
						: params[0] == "DOC" ? this
								.DownURL(params[1], params[2])
								: params[0] == "HTML" ? this.DownURL(params[1],
										params[2]) : "-1";
	}

	/**
	 * result is the saved file path on success or the exception message on failure; the text view
	 * shows either one.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (barText != null) {
			barText.setText(result);
		}
		// 判断类型
		if (wordType.equals("APK")) {
			// 记录信息
			db.setKey("apk_update", "ok");

			// 调用新的intent进行安装
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + result),
					"application/vnd.android.package-archive");
			// NEW_TASK is required because the context may be an application context rather than
			// an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (wordType.equals("IMG")) {
			// The stored path lets later code find the downloaded image; "img_update" flags that a
			// new one is ready.
			db.setKey("img_file", result);
			db.setKey("img_update", "ok");
		} else if (wordType == "DOC") {

		} else if (wordType == "HTML") {

		}
	}

	/**
	 * Shows the target directory before the first progress update replaces the text.
	 */
	@Override
	protected void onPreExecute() {
		if (barText != null) {
			barText.setText(this.LocalDisk);
		}
	}

	/**
	 * values[0] is the whole percent string built in DownURL, for example "50" after 4096 of 8192
	 * bytes.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		if (progressBar != null) {
			progressBar.setProgress(Integer.valueOf(values[0]));
		}
		if (barText != null) {
			barText.setText("loading..." + values[0] + "%");
		}
	}

	/**
	 * Makes one read of up to 2048 bytes and decodes it as UTF-8, so longer content is cut off;
	 * any exception yields "".
	 */
	private String getText(String fileUrl) {

		String fileContent = "";
		try {

			URL url = new URL(fileUrl);

			InputStream input = new BufferedInputStream(url.openStream(), 2048);
			byte[] buffer = new byte[2048];
			input.read(buffer);
			fileContent = EncodingUtils.getString(buffer, "UTF-8");
			input.close();

		}

		catch (Exception e) {

		}
		return fileContent;
	}

	/**
	 * Returns the local path on success, or the exception message when the name check, connection
	 * or copy fails.
	 */
	private String DownURL(String urlAPK, String lname) {
		String downFile=LocalDisk + lname;
		try {

			// Rejects names that resolve outside LocalDisk; for example "../x.apk" canonicalises
			// to the parent folder and fails the prefix check.
			if (!isInsideLocalDisk(new File(downFile))) {
				throw new IOException("Invalid file name: " + lname);
			}

			URL url = new URL(urlAPK);

			URLConnection conection = url.openConnection();
			conection.connect();

			// Total size from the response header, used as the divisor for the percent.
			int lenghtOfFile = conection.getContentLength();

			InputStream input = new BufferedInputStream(url.openStream(), 8192);

			OutputStream output = new FileOutputStream(downFile);

			byte data[] = new byte[8192];

			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {

				total += count;
				// total is a long, so total*100 cannot overflow an int; for example 16384 of 65536
				// bytes publishes "25".
				publishProgress(""+ (int)( (total*100) / lenghtOfFile )  );
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();

		}

		catch (Exception e) {
			// The message takes the place of the path so the UI shows the error.
			downFile=e.getMessage();
			// 下载失败：不记录、不安装，只显示出错信息
			this.wordType = "-1";
		}
		return downFile;
	}

	/**
	 * The separator is appended so that a sibling such as "/TAXMC2/a" does not match the "/TAXMC"
	 * prefix; an empty name resolves to the directory itself, which has no trailing separator and
	 * so fails.
	 */
	private boolean isInsideLocalDisk(File file) throws IOException {
		String base = new File(LocalDisk).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns "" when external storage is not in the MEDIA_MOUNTED state.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir == null ? "" : sdDir.toString();
	}
}
