package com.solvotia.app;

import static com.solvotia.app.AppTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotia.app.x_class.JavaToJavascript;
import com.solvotia.app.x_class.viewTabs;
import com.solvotia.app.x_func.Dbase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagesTest.Recorder.class)
public class PagesTest {
    /** Keeps every URL a web view is asked to load, javascript: calls included; reports the page height set. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static List<String> urls = new ArrayList<String>();
        static int contentHeight;

        @Implementation
        protected int getContentHeight() {
            return contentHeight;
        }

        @Implementation
        protected float getScale() {
            return 1;
        }

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    XJTAX x;
    WebView web;
    SharedPreferences sp;
    Dbase db;

    @Before
    public void setUp() {
        x = AppTest.open("none");
        sp = x.getSharedPreferences("TAXMC", 0);
        db = new Dbase(x);
        db.getConn();
    }

    /** Opens a page through a settings panel button, or the grid's channel 通知公告 (0), and loads it. */
    String open(int button) {
        if (button == 0) {
            GridView grid = (GridView) x.findViewById(R.id.gridView);
            grid.getAdapter().getView(2, null, grid).performClick();
        } else {
            x.findViewById(button).performClick();
        }
        idle();
        web = (WebView) x.findViewById(R.id.tab_pager).findViewById(R.id.web_list);
        String page = js();
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        return page;
    }

    boolean link(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The last URL loaded, with the \\uXXXX escapes of its string arguments read as the page reads them. */
    String js() {
        return Pattern.compile("\\\\u(....)").matcher(shadowOf(web).getLastLoadedUrl())
                .replaceAll(m -> Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1), 16)));
    }

    Intent reader() {
        Intent i = shadowOf(x).getNextStartedActivity();
        assertEquals(UI_RNews.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("LY"));
        return i;
    }

    Intent broadcast() {
        List<Intent> all = shadowOf(x.getApplication()).getBroadcastIntents();
        Intent b = all.get(all.size() - 1);
        assertEquals("xj.taxmc.action.broadcast", b.getAction());
        return b;
    }

    @Test
    public void channelPageAsksForItsList() {
        assertEquals("file:///android_asset/fpgl.html", open(0));
        assertEquals("javascript:getHTML('1003')", js());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void scrollToListEndLoadsMore() {
        open(0);
        web.setBottom(web.getMeasuredHeight()); // the frame that the renderer takes from layout
        Recorder.contentHeight = web.getHeight() + 100;
        web.scrollTo(0, 99);
        assertEquals("javascript:getHTML('1003')", js());
        web.scrollTo(0, 100);
        assertEquals("[javascript:$('#update_but').show(), javascript:getHTML('')]",
                Recorder.urls.subList(Recorder.urls.size() - 2, Recorder.urls.size()).toString());
    }

    @Test
    public void searchButtonSearchesShowingTab() {
        GridView grid = (GridView) x.findViewById(R.id.gridView);
        grid.getAdapter().getView(0, null, grid).performClick();
        idle();
        viewTabs tabs = (viewTabs) ((ViewPager) x.findViewById(R.id.tab_pager)).getAdapter();
        for (int i : new int[] {0, 2}) {
            ((LinearLayout) x.findViewById(R.id.m_ctools)).getChildAt(i).performClick();
            idle();
            x.findViewById(R.id.m_sreach).performClick();
            web = (WebView) tabs.getItem(i).getView().findViewById(R.id.web_list);
            assertEquals("javascript:show_srch()", js());
        }
    }

    @Test
    public void settingsPanelOpensItsPages() {
        int[] buttons = {R.id.r_sms, R.id.r_fiv, R.id.r_login, R.id.GNSR};
        String[][] want = {{"推送新闻", "fpgl", "1600"}, {"收藏夹", "fiv", "9500"}, {"用户登录", "user", "9090"},
                {"纳税人基本信息", "fpgl", "1500"}};
        for (int i = 0; i < 4; i++) {
            assertEquals("file:///android_asset/" + want[i][1] + ".html", open(buttons[i]));
            assertEquals(want[i][0], ((TextView) x.findViewById(R.id.t_title)).getText());
            assertEquals("javascript:getHTML('" + want[i][2] + "')", js());
        }
    }

    @Test
    public void documentLinksOpenReader() {
        open(0);
        String[][] links = {{"DOCID:1003-1", "1003-1"}, {"URLF:1102-1", "1102-1"}, {"URLZ:1103-1", "1103-1"},
                {"REL:zc\\1202-1", "zc/1202-1"}};
        sp.edit().putString("NETIS", "1").putString("SHOWIMG", "0").commit();
        for (String[] l : links) {
            assertTrue(link(l[0]));
            Intent i = reader();
            assertEquals(l[1], i.getStringExtra("docID"));
            assertEquals(l[0].substring(0, l[0].indexOf(':') + 1), i.getStringExtra("type"));
            assertEquals("1", i.getStringExtra("isSH"));
        }
        sp.edit().putString("NETIS", "0").commit();
        link("DOCID:1003-1");
        assertEquals("0", reader().getStringExtra("isSH"));
        sp.edit().putString("SHOWIMG", "1").commit();
        ((JavaToJavascript) shadowOf(web).getJavascriptInterface("JTJ")).openDocument("1101-2");
        Intent i = reader();
        assertEquals("1101-2", i.getStringExtra("docID"));
        assertEquals("DOCID:", i.getStringExtra("type"));
        assertEquals("1", i.getStringExtra("isSH"));
        assertFalse(link("file:///android_asset/fpgl.html"));
    }

    @Test
    public void registerTaxpayer() {
        open(R.id.r_login);
        String reg = "DBASE:610100000000009,某某商贸有限公司,一般纳税人,61010000,pw9";
        assertTrue(link(reg));
        assertTrue(js(), js().startsWith("javascript:setuserlist('<div class=\"div\" ONLINE=\"0\" NSRMC=\"某某商贸有限公司\" NSRSBH=\"610100000000009\" SWJGDM=\"61010000\" DJZCLX=\"一般纳税人\"  PASS=\"pw9\""));
        Intent b = broadcast();
        assertEquals("610100000000009", b.getStringExtra("NSRSBH"));
        assertEquals("61010000", b.getStringExtra("SWJGDM"));
        assertEquals("pw9", b.getStringExtra("PASS"));
        assertEquals("某某商贸有限公司", b.getStringExtra("NSRMC"));
        assertEquals("一般纳税人", b.getStringExtra("NSRGM"));
        link(reg);
        assertEquals("注册失败，可能已注册过的用户！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(x.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void logInAndDeleteTaxpayer() {
        open(R.id.r_login);
        link("DBASE:610100000000009,某某商贸有限公司,一般纳税人,61010000,pw9");
        link("ULIST:");
        assertTrue(js().contains("NSRSBH=\"610100000000009\""));
        link("DBASEON:610100000000009,61010000,pw9,某某商贸有限公司,一般纳税人");
        Intent b = broadcast();
        assertEquals(2, shadowOf(x.getApplication()).getBroadcastIntents().size());
        assertEquals("610100000000009|61010000|pw9|某某商贸有限公司|一般纳税人", b.getStringExtra("NSRSBH") + "|"
                + b.getStringExtra("SWJGDM") + "|" + b.getStringExtra("PASS") + "|" + b.getStringExtra("NSRMC")
                + "|" + b.getStringExtra("NSRGM"));
        link("DBASEDEL:610100000000009");
        assertEquals("", db.getReg(0));
    }

    @Test
    public void taxpayerInfoAndFavouritesComeFromStore() {
        sp.edit().putString("NSRMC", "某某商贸有限公司").putString("NSRSBH", "610100000000009")
                .putString("PASS", "pw'9").putString("SWJGDM", "61010000").commit();
        open(R.id.GNSR);
        assertTrue(link("ONTAX:"));
        assertEquals("javascript:ontax('某某商贸有限公司','610100000000009','pw\\u00279','61010000')",
                shadowOf(web).getLastLoadedUrl());
        db.setFiv("增值税纳税申报流程", "1101-1", "DOCID:", "国家税务总局");
        open(R.id.r_fiv);
        assertTrue(link("GETFIV:"));
        assertTrue(js(), js().matches("javascript:formatDATA\\('<div class=\"div\" url=\"DOCID:1101-1#fiv\" "
                + "onclick=\"open_URL\\(this\\);\" >增值税纳税申报流程<span>国家税务总局</span><br><span> 收藏日期"
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</span></div>'\\)"));
        for (int i = 0; i < 30; i++) db.setFiv("t", "u" + i, "DOCID:", "s");
        assertEquals(15, db.getFiv(1).split("<div").length - 1);
    }

    @Test
    public void jsfnShowsDataInDialog() {
        open(R.id.r_login);
        assertTrue(link("JSFN:%E8%AF%B7%E5%A1%AB%E5%86%99%E5%AE%8C%E6%95%B4"));
        assertEquals("请填写完整", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    UI_RNews read(String docID, boolean titled) {
        Intent i = new Intent().putExtra("docID", docID).putExtra("type", "DOCID:").putExtra("LY", "1")
                .putExtra("isSH", "1");
        UI_RNews r = Robolectric.buildActivity(UI_RNews.class, i).setup().get();
        web = (WebView) r.findViewById(R.id.webView);
        assertEquals("file:///android_asset/read.html", js());
        Recorder.urls.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, js());
        if (titled) link("H1:%E5%A2%9E%E5%80%BC%E7%A8%8E%E7%95%99%E6%8A%B5%E9%80%80%E7%A8%8E:%E8%B4%A2%E6%94%BF%E9%83%A8");
        r.findViewById(R.id.b_save).performClick();
        return r;
    }

    @Test
    public void readerShowsDocumentAndSavesFavourite() {
        UI_RNews r = read("1201-2", true);
        assertEquals("[javascript:isImage('1'), javascript:getHTML('1201-2','DOCID:')]", Recorder.urls.toString());
        assertEquals("<div class=\"div\" url=\"DOCID:1201-2#fiv\" onclick=\"open_URL(this);\" >增值税留抵退税"
                + "<span>财政部</span>", db.getFiv(0).split("<br>")[0]);
        read("1201-2#fiv", true);
        assertEquals(1, db.getFiv(0).split("<div").length - 1);
        read("1101-2", false); // saved before the page reports its title
        assertTrue(db.getFiv(0).contains("url=\"DOCID:1101-2#fiv\""));
        r.findViewById(R.id.b_rev).performClick();
        assertTrue(r.isFinishing());
    }

    @Test
    public void pageAlertsAreAnswered() {
        open(0);
        WebView tab = web;
        read("1201-2", true);
        for (WebView w : new WebView[] {tab, web}) {
            JsResult r = new JsResult(j -> {});
            shadowOf(w).getWebChromeClient().onJsAlert(w, "", "请先登录", r);
            assertTrue(r.getResult());
        }
    }

    @Test
    public void pagesDefineWhatJavaCalls() throws Exception {
        String[][] pages = {
            {"fpgl.html", "function getHTML(u)", "function ontax(NSRMC, NSRSBH, PASS, SWJGDM)", "'ONTAX:'", "js/page.js",
                "id=\"update_but\"", "js/jquery.min.js"},
            {"fiv.html", "function getHTML(u)", "function formatDATA(html)", "function open_URL(el)", "'GETFIV:'",
                "js/page.js", "id=\"update_but\""},
            {"user.html", "function getHTML(u)", "function setuserlist(html)", "function open_URL(el)", "'ULIST:'",
                "'DBASE:'", "'DBASEON:'", "'DBASEDEL:'", "'JSFN:'", "js/page.js", "id=\"update_but\""},
            {"read.html", "function isImage(isSH)", "function getHTML(docID, type)", "function set_Text(title, context)",
                "'H1:'", "DOWN:"},
            {"js/page.js", "function show_srch()"}, {"js/jquery.min.js", "jQuery"}, {"list/1600.html", "DOCID:"}};
        for (String[] p : pages) {
            String text = asset(p[0]);
            for (int i = 1; i < p.length; i++) assertTrue(p[0] + " " + p[i], text.contains(p[i]));
        }
        Cursor c = SQLiteDatabase.openDatabase(x.getDatabasePath("taxmc.db").getPath(), null, 0).rawQuery(
                "SELECT burl, url FROM channel WHERE hasChild = '0' UNION SELECT burl, url FROM channelChild", null);
        assertEquals(6, c.getCount());
        while (c.moveToNext()) assertTrue(asset(c.getString(0)).contains("function getHTML")
                && asset("list/" + c.getString(1) + ".html").contains(":"));
    }

    String asset(String name) throws Exception {
        return new Scanner(x.getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
    }
}
