/*
 * Robolectric tests for push messaging: a login broadcast to MsgService, XMPP chat messages turned
 * into notifications, update and image offers downloaded over HTTP, connectivity changes and
 * direct chats between two accounts. A class-wide setup starts a local HTTP server that answers
 * every path with its own name and logs in a sending XMPP account, and each test builds a fresh
 * service. Tests reach the private static th and instance conn fields of MsgService by reflection,
 * so they can wait for the background login and disconnect afterwards. Most checks poll with
 * waitFor, because downloads and incoming messages finish on other threads.
 */
package com.solvotia.app;

import static com.solvotia.app.AppTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvotia.app.x_func.DownFile;
import com.solvotia.app.x_svr.MsgService;
import com.solvotia.app.x_svr.connXMPP;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

/** Needs the XMPP server of .ci/xmpp-server on localhost:5222 with its accounts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Base URL of the local HTTP server, ending in a slash so file names can be appended.
     */
    static String web;
    /**
     * Shared XMPP account that sends the pushed messages to the logged-in taxpayer account.
     */
    static XMPPConnection sender;
    Application app;
    SharedPreferences sp;
    MsgService svc;

    @BeforeClass
    public static void servers() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back into web.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // The body names the requested path, so a download of /taxmc.apk is expected to
            // contain "served /taxmc.apk".
            byte[] b = ("served " + ex.getRequestURI().getPath()).getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        web = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        ConnectionConfiguration c = new ConnectionConfiguration("localhost", 5222);
        c.setSASLAuthenticationEnabled(false);
        sender = new XMPPConnection(c);
        sender.connect();
        sender.login("sender", "sender");
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("TAXMC", 0);
        svc = Robolectric.buildService(MsgService.class).create().get();
        taxmc("").mkdirs();
    }

    static File taxmc(String name) {
        return new File(Environment.getExternalStorageDirectory(), "TAXMC/" + name);
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 10 s for a background login to finish, then drops the service's connection
        // so the next test starts disconnected.
        if (loginThread() != null) loginThread().join(10000);
        if (conn() != null) conn().disConnect();
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Thread loginThread() throws Exception {
        // th is a static field, hence get(null); it holds the thread running the service's latest
        // login.
        return (Thread) field(MsgService.class, "th").get(null);
    }

    connXMPP conn() throws Exception {
        return (connXMPP) field(MsgService.class, "conn").get(svc);
    }

    /** Returns how long the main thread took over the broadcast. */
    long login(String user, String pass) throws Exception {
        // Timing covers only sending the broadcast and idling the main looper; the join on the
        // login thread comes after, so a slow login does not count.
        long t = System.currentTimeMillis();
        app.sendBroadcast(new Intent("xj.taxmc.action.broadcast").putExtra("NSRSBH", user).putExtra("SWJGDM", "61010000")
                .putExtra("PASS", pass).putExtra("NSRMC", "某某商贸有限公司").putExtra("NSRGM", "一般纳税人"));
        idle();
        t = System.currentTimeMillis() - t;
        // Allows up to 10 s for the login thread to finish before the caller pushes messages.
        loginThread().join(10000);
        return t;
    }

    /** Sends a chat message from the second account and lets the service's handler take it. */
    void push(String to, String type, String subject, String body, String... props) throws Exception {
        Message m = new Message(to + "@localhost", Message.Type.chat);
        m.setSubject(subject);
        m.setBody(body);
        m.setProperty("type", type);
        // props alternates keys and values, so four strings set two properties; an odd count would
        // throw on props[i + 1].
        for (int i = 0; i < props.length; i += 2) m.setProperty(props[i], props[i + 1]);
        sender.sendPacket(m);
        // Polls up to 200 times at 25 ms, about 5 s, until the incoming message leaves a task
        // queued on the main looper.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        // If the looper is still idle after the wait, no message arrived and the test fails here.
        assertFalse("message arrived", shadowOf(Looper.getMainLooper()).isIdle());
        // Runs the queued handler so the notification or download is started before the caller
        // checks.
        idle();
    }

    static boolean waitFor(Callable<Boolean> c) throws Exception {
        // Same 5 s budget; idling between checks lets results posted back to the main thread be
        // delivered.
        for (int i = 0; i < 200 && !c.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checks once more after the loop, so the return value reflects the final state even when
        // the loop gives up.
        return c.call();
    }

    Notification shown() {
        // Looks up the notification posted with id 208; this is null when none is showing, which
        // the REVMSG check relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(208);
    }

    String text(Notification n, int id) {
        return ((TextView) n.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    @Test
    public void loginBroadcastStoresTaxpayerAndLogsIn() throws Exception {
        Thread slow = new Thread(() -> LockSupport.parkNanos(3000000000L)); // an earlier login on a slow network
        slow.start();
        // Installing the parked thread as th before the broadcast checks that a new login does not
        // wait for the old thread.
        field(MsgService.class, "th").set(null, slow);
        // Under 1000 ms means the broadcast returned well before the 3 s park ended.
        assertTrue(login("610100000000001", "pass1") < 1000);
        assertEquals("610100000000001|61010000|pass1|某某商贸有限公司|一般纳税人", sp.getString("NSRSBH", "") + "|"
                + sp.getString("SWJGDM", "") + "|" + sp.getString("PASS", "") + "|" + sp.getString("NSRMC", "") + "|"
                + sp.getString("NSRGM", ""));
        push("610100000000001", "102", "", "申报期提醒");
        assertNotNull(shown());
        connXMPP c = new connXMPP("localhost", 5222);
        // login returns 2 for rejected credentials and 1 for success, as in createChatReachesUser;
        // getErr then holds the server's error text.
        assertEquals(2, c.login("610100000000001", "wrong"));
        assertEquals("not-authorized(-1)", c.getErr());
        c.disConnect();
    }

    @Test
    public void messagesBecomeNotificationsUnlessTurnedOff() throws Exception {
        login("610100000000001", "pass1");
        push("610100000000001", "102", "", "申报期提醒");
        Notification n = shown();
        // Type 102 yields a title of a colon then the body, while type 7 below yields the body, a
        // colon and the subject.
        assertEquals(":申报期提醒", text(n, R.id.x_title));
        assertTrue(text(n, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // While SOUND is unset the default sound is off; setting SOUND to "0" turns it on.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        sp.edit().putString("SOUND", "0").commit();
        push("610100000000001", "7", "通知", "办税服务厅调整工作时间");
        n = shown();
        assertEquals("办税服务厅调整工作时间:通知", text(n, R.id.x_title));
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        sp.edit().putString("REVMSG", "1").commit();
        push("610100000000001", "108", "通知", "");
        // With REVMSG at "1" the message is dropped and no notification with id 208 appears.
        assertNull(shown());
    }

    @Test
    public void tappedNotificationOpensNewsTab() throws Exception {
        login("610100000000001", "pass1");
        push("610100000000001", "108", "通知", "");
        Intent i = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(XJTAX.class.getName(), i.getComponent().getClassName());
        XJTAX x = Robolectric.buildActivity(XJTAX.class, i).setup().get();
        idle();
        // Opening from the notification's intent lands on outer page 1 with the pushed-news
        // channel loaded.
        assertEquals(1, ((android.support.v4.view.ViewPager) x.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("推送新闻", ((TextView) x.findViewById(R.id.t_title)).getText());
        WebView w = (WebView) x.findViewById(R.id.web_list);
        assertEquals("file:///android_asset/fpgl.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void updateOfferIsShownAndDownloaded() throws Exception {
        login("610100000000001", "pass1");
        push("610100000000001", "99", "", "", "u_text", "旧版本", "u_url", web + "old.apk", "u_type", "APK",
                "u_versionName", "1.0", "u_ver_code", "1");
        // A version code of 1 is not treated as new, so nothing is recorded in apk_update.
        assertEquals("", sp.getString("apk_update", ""));
        push("610100000000001", "99", "", "", "u_text", "发现新版本", "u_url", web + "taxmc.apk", "u_type", "APK",
                "u_versionName", "2.0", "u_ver_code", "2");
        WelCome w = Robolectric.buildActivity(WelCome.class).setup().get();
        // Cancelling still leads WelCome to finish, which is polled for because it does not happen
        // at once.
        ShadowDialog.getLatestDialog().cancel(); // back key: the app goes on without the update
        assertTrue(waitFor(w::isFinishing));
        w = Robolectric.buildActivity(WelCome.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(d).getTitle());
        assertEquals("当前的最新的版本是：2.0\n你当前的版本是：1.0", shadowOf(d).getMessage());
        // Accepting starts the download of u_url into TAXMC; apk_update becomes "ok" when it
        // completes.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "ok".equals(sp.getString("apk_update", ""))));
        assertEquals("served /taxmc.apk", read(taxmc("taxmc.apk")));
        assertEquals(taxmc("taxmc.apk").getPath(), ((TextView) w.findViewById(R.id.bartext)).getText().toString());
        // After the download, a view intent with the package-archive type is started for the saved
        // file.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("file://" + taxmc("taxmc.apk").getPath(), i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test
    public void imageOfferAndFileAreDownloaded() throws Exception {
        login("610100000000001", "pass1");
        push("610100000000001", "98", "", "", "img_url", web + "welcome.png", "img_org", "税务局");
        // Type 98 downloads img_url, marks img_update "ok" and records the file in img_file, which
        // WelCome then shows.
        assertTrue(waitFor(() -> "ok".equals(sp.getString("img_update", ""))));
        assertEquals(taxmc("welcome.png").getPath(), sp.getString("img_file", ""));
        WelCome w = Robolectric.buildActivity(WelCome.class).setup().get();
        ImageView iv = (ImageView) w.findViewById(R.id.welcome);
        assertEquals(taxmc("welcome.png").getPath(),
                shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromPath());
        push("610100000000001", "90", "", "", "Down", web + "form.doc");
        // Type 90 also writes its file path into img_file; the wait ends when that path changes to
        // form.doc.
        assertTrue(waitFor(() -> taxmc("form.doc").getPath().equals(sp.getString("img_file", ""))));
        assertEquals("served /form.doc", read(taxmc("form.doc")));
    }

    @Test
    public void connectivityChangeConnectsAndStoresNetwork() throws Exception {
        sp.edit().putString("NSRSBH", "610100000000001").putString("PASS", "pass1").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a device with wifi only
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", on));
        idle();
        // NETIS becomes "1" when only wifi is up; once mobile is also connected it becomes "0".
        assertEquals("1", sp.getString("NETIS", ""));
        loginThread().join(10000);
        push("610100000000001", "102", "", "申报期提醒");
        assertNotNull(shown());
        // Keeps the first XMPP connection so the test can check it is closed after the credentials
        // change.
        XMPPConnection first = (XMPPConnection) field(connXMPP.class, "connection").get(conn());
        sp.edit().putString("NSRSBH", "610100000000002").putString("PASS", "pass2").commit();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, on);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", on));
        idle();
        assertEquals("0", sp.getString("NETIS", ""));
        loginThread().join(10000);
        // The login that followed the second broadcast disconnected the earlier connection.
        assertFalse(first.isConnected());
    }

    @Test
    public void readerDownLinkSavesImage() throws Exception {
        Intent i = new Intent().putExtra("docID", "1201-1").putExtra("type", "DOCID:").putExtra("LY", "1").putExtra("isSH", "1");
        WebView w = (WebView) Robolectric.buildActivity(UI_RNews.class, i).setup().get().findViewById(R.id.webView);
        // A DOWN: link is consumed by the reader, which downloads the URL after the prefix into
        // TAXMC, named by its last path part.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "DOWN:" + web + "img/1201-1.png"));
        assertTrue(waitFor(() -> "ok".equals(sp.getString("img_update", ""))));
        assertEquals("served /img/1201-1.png", read(taxmc("1201-1.png")));
    }

    @Test
    public void nameOutsideTaxmcIsRefused() throws Exception {
        DownFile t = new DownFile(app, null, null, null);
        // Arguments are type, URL and file name; a name that climbs out of TAXMC with .. is
        // rejected before any download.
        t.execute("APK", web + "x", "../x");
        assertEquals("Invalid file name: ../x", t.get());
        idle();
        // No install intent, no apk_update mark and no file outside TAXMC result from the refused
        // name.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", sp.getString("apk_update", ""));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());
    }

    @Test
    public void createChatReachesUser() throws Exception {
        // A one-element array lets the anonymous handler store the received message for the
        // waiting lambda to see.
        final Message[] got = new Message[1];
        connXMPP a = new connXMPP("localhost", 5222);
        connXMPP b = new connXMPP("localhost", 5222);
        b.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                got[0] = (Message) m.obj;
            }
        });
        assertEquals(1, a.login("610100000000001", "pass1"));
        assertEquals(1, b.login("610100000000002", "pass2"));
        a.setService("localhost");
        a.CreateChat("610100000000002", "你好");
        assertTrue(waitFor(() -> got[0] != null));
        assertEquals("你好", got[0].getBody());
        assertTrue(got[0].getFrom().startsWith("610100000000001@localhost"));
        a.disConnect();
        b.disConnect();
    }
}
