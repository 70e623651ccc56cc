/*
 * Decodes a URL-encoded string as UTF-8 and shows it in a message dialog with one confirm button.
 */
package com.solvotia.app.x_func;

import android.app.Activity;
import android.app.AlertDialog;

import com.solvotia.app.x_class.CWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// 页面经 JSFN: 交给 Java 的数据，在对话框里显示给用户
public class taxFN {
	private Activity activity;

	public taxFN(Activity activity, CWebView web) {
		this.activity = activity;
	}

	public void showData(String data) {
		try {
			// A '+' in the input becomes a space, and %XX escapes are read as UTF-8 bytes.
			data = URLDecoder.decode(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		// The null listener means the button only closes the dialog.
		new AlertDialog.Builder(activity).setMessage(data)
				.setPositiveButton("确定", null).show();
	}
}
