/*
 * Robolectric tests that drive the main XJTAX activity through its home grid, channel tab strip,
 * settings panel, first-run file copy and exit dialog. Each test gets a fresh activity from open,
 * which mounts external storage, starts the activity with a pages extra and drains the main looper
 * so posted work has run before assertions. Views are fetched by id through view, and drawn reads
 * back which drawable resource a view's background was built from.
 */
package com.solvotia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotia.app.x_class.viewTabs;
import com.solvotia.app.x_fram.UI_WEBS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    XJTAX x;

    static XJTAX open(String pages) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() runs the activity through create, start and resume, so its layout and adapters
        // exist on return.
        XJTAX x = Robolectric.buildActivity(XJTAX.class, new Intent().putExtra("pages", pages)).setup().get();
        // Runs messages the activity posted during startup; otherwise assertions would see the
        // state before they ran.
        idle();
        return x;
    }

    @Before
    public void setUp() {
        // Each test starts from the same pages value; tests that need stored data write it and
        // call open again.
        x = open("none");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int drawn(View v) {
        // Backgrounds are compared by the resource id they were created from, which is how the tab
        // tests tell selected from unselected.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    View view(int id) {
        return x.findViewById(id);
    }

    @Test
    public void gridOpensChannelTabsAndBack() {
        GridView grid = (GridView) view(R.id.gridView);
        String[] names = {"办税指南", "税收政策", "通知公告"};
        int[] icons = {R.drawable.ch_bszn, R.drawable.ch_sszc, R.drawable.ch_tzgg};
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.m_txt)).getText());
            assertEquals(icons[i], shadowOf(((ImageView) item.findViewById(R.id.m_icon)).getDrawable()).getCreatedFromResId());
        }
        ViewPager pager = (ViewPager) view(R.id.pager);
        // Tapping the first grid cell moves the outer pager to page 1 and builds that channel's
        // three tab pages.
        grid.getAdapter().getView(0, null, grid).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("办税指南", ((TextView) view(R.id.t_title)).getText());
        LinearLayout tabs = (LinearLayout) view(R.id.m_ctools);
        ViewPager tabPager = (ViewPager) view(R.id.tab_pager);
        assertEquals(3, tabs.getChildCount());
        assertEquals("发票管理", ((TextView) tabs.getChildAt(1)).getText());
        assertEquals(View.VISIBLE, view(R.id.m_Htools).getVisibility());
        assertEquals(3, tabPager.getAdapter().getCount());
        assertTrue(((viewTabs) tabPager.getAdapter()).getItem(2) instanceof UI_WEBS);
        assertEquals(R.drawable.tabselect, drawn(tabs.getChildAt(0)));
        assertEquals(R.drawable.tabunselect, drawn(tabs.getChildAt(1)));

        tabs.getChildAt(2).performClick();
        idle();
        assertEquals(2, tabPager.getCurrentItem());
        assertEquals(R.drawable.tabunselect, drawn(tabs.getChildAt(0)));
        assertEquals(R.drawable.tabselect, drawn(tabs.getChildAt(2)));

        // No idle follows the back tap, so it switches the outer pager back to 0 synchronously.
        view(R.id.m_back).performClick();
        assertEquals(0, pager.getCurrentItem());
        grid.getAdapter().getView(2, null, grid).performClick();
        idle();
        assertEquals("通知公告", ((TextView) view(R.id.t_title)).getText());
        // The third channel has no sub-tabs: the strip empties and hides, yet the tab pager still
        // holds one page.
        assertEquals(0, tabs.getChildCount());
        assertEquals(View.GONE, view(R.id.m_Htools).getVisibility());
        assertEquals(1, tabPager.getAdapter().getCount());
    }

    @Test
    public void settingsPanelShowsTaxpayerAndStoresToggles() {
        x.getSharedPreferences("TAXMC", 0).edit().putString("NSRMC", "某某商贸有限公司")
                .putString("NSRSBH", "610100000000001").putString("NSRGM", "一般纳税人").commit();
        // The activity is rebuilt after writing preferences so that it starts with them in place.
        x = open("none");
        View panel = view(R.id.l_main);
        assertEquals(View.GONE, panel.getVisibility());
        view(R.id.m_seting_c).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("某某商贸有限公司", ((TextView) view(R.id.NSRMC)).getText().toString());
        assertEquals("纳税人识别号：610100000000001", ((TextView) view(R.id.NSRSBH)).getText().toString());
        assertEquals("纳税人种类：一般纳税人", ((TextView) view(R.id.NSRGM)).getText().toString());
        int[] ids = {R.id.SHowimg, R.id.RevMSG, R.id.sound};
        String[] keys = {"SHOWIMG", "REVMSG", "SOUND"};
        // Each toggle stores "1" on the first tap and "0" on the second, under the matching key in
        // TAXMC.
        for (int i = 0; i < 3; i++) {
            view(ids[i]).performClick();
            assertEquals("1", x.getSharedPreferences("TAXMC", 0).getString(keys[i], ""));
            view(ids[i]).performClick();
            assertEquals("0", x.getSharedPreferences("TAXMC", 0).getString(keys[i], ""));
        }
        view(R.id.m_setting).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void firstStartCopiesRawFiles() {
        // File.length returns 0 for a missing file, so this catches both a missing copy and an
        // empty one.
        for (String f : new String[] {"gs.png", "loader.gif", "phone.png", "Axydj.html", "c_qysds.html", "c_xfs.html"}) {
            assertTrue(f, new java.io.File(x.getFilesDir(), f).length() > 0);
        }
    }

    @Test
    public void backKeyAsksBeforeExit() {
        x.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the activity running; only the positive button finishes it.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(x.isFinishing());
        x.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(x.isFinishing());
    }
}
