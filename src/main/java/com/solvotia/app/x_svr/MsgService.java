/*
 * Runs in the background to keep an XMPP login alive and turns each incoming message into a
 * download, a stored update record or a notification. One receiver listens for a login broadcast
 * and for connectivity changes. Either event builds a login thread with Run and starts it. Each
 * login thread first joins the previous one and closes the old connection, so logins happen one at
 * a time. connXMPP posts received messages to the handler. The handler runs on the main thread and
 * dispatches on the message's "type" property.
 */
package com.solvotia.app.x_svr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.solvotia.app.R;
import com.solvotia.app.XJTAX;
import com.solvotia.app.x_func.Dbase;
import com.solvotia.app.x_func.DownFile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgService extends Service {
	/**
	 * Static so every service instance shares the most recent login thread; Run replaces it and
	 * the next thread or onDestroy joins it.
	 */
	private static Thread th = null;
	private Dbase db;
	/**
	 * Replaced by each login thread and closed by the next one or by onDestroy.
	 */
	private connXMPP conn = null;

	/**
	 * Created with the service on the main thread, so handleMessage runs there even though
	 * connXMPP posts from network threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message m) {

			org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message) m.obj;

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式

			// A missing "type" property throws inside the try and leaves "0", which falls to the
			// default branch.
			String MsgTYPE = "0";
			try {
				MsgTYPE = msg.getProperty("type").toString();
			} catch (Exception e) {
			}

			switch (Integer.valueOf(MsgTYPE)) {
			case 98:
				// 通知并且下载启动
				String url = msg.getProperty("img_url").toString();
				// Records the image update with its URL and original name, then downloads the file
				// under the name taken from that URL.
				db.set_Update(url, msg.getProperty("img_org").toString());
				// 启动下载.. (为下次启动下载)
				DownFile up = new DownFile(getApplicationContext(), null, null,
						null);
				up.execute("IMG", url, Dbase.getFileName(url));
				break;

			case 90:
				// 通知下载后续使用
				String surl = msg.getProperty("Down").toString();
				// 启动下载.. (为下次启动下载)
				DownFile udown = new DownFile(getApplicationContext(), null,
						null, null);
				// Same image download as case 98, but with no update record.
				udown.execute("IMG", surl, Dbase.getFileName(surl));
				break;

			case 99:
				// Stores the five update fields the server sent; nothing is downloaded here.
				db.set_Update(msg.getProperty("u_text").toString(), msg
						.getProperty("u_url").toString(), msg.getProperty(
						"u_type").toString(), msg.getProperty("u_versionName")
						.toString(), msg.getProperty("u_ver_code").toString());
				break;

			case 102:
				// Every case passes id 108, so each notification is posted under id 208 and
				// replaces the one before it.
				showDefaultNotification(msg.getBody(), "", df
						.format(new Date()), 108);
				break;

			case 108:
				showDefaultNotification(msg.getSubject(), "", df
						.format(new Date()), 108);
				break;

			default:
				// The body fills the type slot, so the notification reads "body:subject".
				showDefaultNotification(msg.getSubject(), msg.getBody(), df
						.format(new Date()), 108);
				break;
			}

		}
	};

	/**
	 * One receiver is registered for both actions; the login action stores credentials, and
	 * anything else is treated as a connectivity change.
	 */
	public BroadcastReceiver BRev = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("xj.taxmc.action.broadcast")) {
				// 登录连接

				// 写入本地数据
				String NSRSBH = intent.getStringExtra("NSRSBH");
				String SWJGDM = intent.getStringExtra("SWJGDM");
				String NSRGM = intent.getStringExtra("NSRGM");
				String NSRMC = intent.getStringExtra("NSRMC");
				String PASS = intent.getStringExtra("PASS");

				// Credentials must be stored before the login thread starts, because that thread
				// reads NSRSBH and PASS back from Dbase.
				db.setKey("NSRSBH", NSRSBH);
				db.setKey("SWJGDM", SWJGDM);
				db.setKey("NSRGM", NSRGM);
				db.setKey("NSRMC", NSRMC);
				db.setKey("PASS", PASS);
				// 线程处理：新线程里先等旧线程结束、关闭旧连接再登录
				Run();
				// Run only builds the thread; without this start call no login happens.
				th.start();

			} else {

				Bundle bundle = intent.getExtras();
				// 获取相应的 网络 服务
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// 获取 网络状态 信息
				NetworkInfo aNetworkInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);

				// Reconnects only when a network comes up; losing a network changes nothing here.
				if (aNetworkInfo.isConnected()) {
					Run();
					th.start();

					// 只有 WIFI 的设备没有 TYPE_MOBILE 的信息（null），反之亦然
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// Mobile is checked first, so with both networks connected NETIS becomes "0".
					if (mobile != null && NetworkInfo.State.CONNECTED == mobile.getState()) {
						db.setKey("NETIS", "0");// 0表示GPRS
					} else if (wifi != null && NetworkInfo.State.CONNECTED == wifi.getState()) {
						db.setKey("NETIS", "1");// 1表示WIFI
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		db = new Dbase(getApplicationContext());

		// 网络状态改变监听的动作名称
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes can come from any sender; the next registration requires the sender
		// to hold the login permission.
		registerReceiver(BRev, filter);
		// 登录广播只收持有本应用签名权限的发送者（本应用自己）
		registerReceiver(BRev, new IntentFilter("xj.taxmc.action.broadcast"),
				"com.solvotia.app.permission.LOGIN", null);

		super.onCreate();
	}

	/**
	 * Builds the next login thread and stores it in th without starting it; capturing old forms a
	 * chain in which each thread waits for the one before.
	 */
	public void Run() {
		final Thread old = th;
		th = new Thread(new Runnable() {
			public void run() {
				// 先等旧线程结束
				try {
					if (old != null) {
						old.join();
					}
				} catch (Exception e) {
				}

				// 关闭旧连接
				try {
					// On the first run conn is null; the exception is caught and the login goes
					// ahead.
					conn.disConnect();
				} catch (Exception e) {
				}

				// 服务启动
				conn = new connXMPP(System.getProperty("xmpp.host", "203.0.113.10"), 5222);
				conn.setService("im-service.example");
				conn.setHandler(handler);
				// With an empty user name connXMPP logs in anonymously.
				conn.login(db.getKey("NSRSBH"), db.getKey("PASS"));
			}
		});
	}

	@Override
	public void onDestroy() {
		// One unregister call removes both filters registered in onCreate.
		unregisterReceiver(BRev);
		// 关闭连接：在新线程里先等登录线程结束
		final Thread old = th;
		// Disconnects off the main thread after the last login thread ends; if no login thread was
		// ever made, join throws and the disconnect is skipped.
		new Thread(new Runnable() {
			public void run() {
				try {
					old.join();
					conn.disConnect();
				} catch (Exception e) {
				}
			}
		}).start();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Does nothing when REVMSG is "1"; SOUND "0" adds the default sound to the lights.
	 */
	private void showDefaultNotification(String title, String type,
			String date, int id) {
		if (!db.getKey("REVMSG").equals("1")) {

			Notification notification = new Notification(R.drawable.shuihui,
					title, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults = Notification.DEFAULT_LIGHTS;
			if (db.getKey("SOUND").equals("0")) {
				notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			} else {
				notification.defaults = Notification.DEFAULT_LIGHTS;
			}
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000;
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.sysmsg);
			contentView.setImageViewResource(R.id.x_icon, R.drawable.shuihui);
			// Shown as "type:title", so an empty type gives ":title".
			contentView.setTextViewText(R.id.x_title, type + ":" + title);
			contentView.setTextViewText(R.id.date, date);
			notification.contentView = contentView;
			Intent notificationIntent = new Intent(getApplicationContext(),
					XJTAX.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			notificationIntent.putExtra("pages", "newMessage");

			// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, and its extras
			// are refreshed on each post.
			PendingIntent contentItent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentItent;
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Offsets the id by 100, so 108 becomes 208.
			notificationManager.notify(id + 100, notification);
		}
	}

	/**
	 * Reports whether Wi-Fi is available, not whether it is connected; gives false for a null
	 * context or when the device has no Wi-Fi info.
	 */
	public boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	private void showNotification() {
		// 拿到NotificationManager实例
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// 构造一个Notification实例
		Notification notification = new Notification(R.drawable.icon, "督导系统",
				System.currentTimeMillis());

		// Ongoing and no-clear make this id 0 notification stay until clearNotification cancels
		// it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_LIGHTS;

		// 设置指示灯
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;

		// 设置事件信息
		CharSequence contentTitle = "督导系统标题";
		CharSequence contentText = "督导系统内容";
		Intent notificationIntent = new Intent(this, XJTAX.class);
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentItent);
		notificationManager.notify(0, notification);
	}

	private void clearNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
	}
}
