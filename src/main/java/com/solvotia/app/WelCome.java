/*
 * Splash screen that makes sure a TAXMC folder exists on external storage, shows the version name
 * and an optional stored welcome image, then either offers an update or moves on to the main
 * screen. The values come from Dbase keys, and an "apk_update" value of "wait" brings up the
 * dialog. Start waits 3.5 seconds on a background thread, then opens XJTAX with pages set to
 * "none" and finishes this activity.
 */
package com.solvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotia.app.x_func.Dbase;
import com.solvotia.app.x_func.DownFile;

import java.io.File;

public class WelCome extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wel_come);
		String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/TAXMC/";
		File dir = new File(DATABASE_PATH); 	 
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Dbase db = new Dbase(getApplicationContext());
		TextView te = (TextView) findViewById(R.id.vertext);
		te.setText("版本：" + db.getVerName());
		welcomeIMG(db);
		if (db.getKey("apk_update").equals("wait")) {
			showDLG(db);
		}else{
		    Start();
		}
	}

	private void showDLG(final Dbase db) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(WelCome.this);
		alert.setTitle(db.getKey("u_text"));
		alert.setMessage("当前的最新的版本是：" + db.getKey("u_versionName")+"\n你当前的版本是：" + db.getVerName());
		alert.setCancelable(true);
		alert.setPositiveButton("更新",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			// The download gets this screen's progress bar and text so it can show progress;
			// choosing update never calls Start, so the splash stays open.
			DownFile up = new DownFile(getApplicationContext(),null,
					(ProgressBar)findViewById(R.id.progressBar),(TextView) findViewById(R.id.bartext));
			up.execute("APK",db.getKey("u_url"),Dbase.getFileName( db.getKey("u_url")));
			}
		});
		alert.setNegativeButton("取消",new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) { Start(); }
		});
		// Because the dialog is cancelable, dismissing it with back or an outside touch continues
		// to the main screen, just like the negative button.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) { Start(); }
		});
		alert.show();
	}

	public void Start() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The pause keeps the splash visible; the intent is then started and finish is
					// called from this worker thread, not the UI thread.
					sleep(3500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setClass(WelCome.this, XJTAX.class);
				intent.putExtra("pages", "none");// 设置跳转后的显示页面
				startActivity(intent);
				finish();
			}
		}.start();
	}
	
	private void welcomeIMG(Dbase db){
		ImageView IV = (ImageView) findViewById(R.id.welcome);
		String f=db.getKey("img_file") ;
		if(f!=null)
		{
			File imageFile = new File(f);	
			if(imageFile.exists())
			{
				BitmapFactory.Options options=new BitmapFactory.Options();
				// inSampleSize 2 decodes the image at half width and half height, so only a
				// quarter of the pixels are held in memory.
				options.inSampleSize = 2; 
				Bitmap bm = BitmapFactory.decodeFile(f,options);
				IV.setImageBitmap(bm);
			}
			
		}
	}
	
	void show_toast(String text){
		Toast.makeText(this,text,3000).show();
	 }
}
