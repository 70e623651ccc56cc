/*
 * Walks the app's start path in a JVM test: it resolves the package's launch intent, builds the
 * splash activity from it, and checks the version text. It then follows the intent that the splash
 * started into the pager activity, checks the pager's two fragment pages and prints each grid
 * label.
 */
package com.solvotia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.solvotia.app.x_class.FragmentAdapter;
import com.solvotia.app.x_fram.UI_MAIN;
import com.solvotia.app.x_fram.UI_TABS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The start: the manifest's launcher, WelCome, then XJTAX; prints what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsVersionThenOpensMainPager() throws Exception {
        // This is set before any activity is built, so any storage check during setup sees mounted
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solvotia.app");
        assertEquals(WelCome.class.getName(), launch.getComponent().getClassName());
        WelCome w = Robolectric.buildActivity(WelCome.class, launch).setup().get();
        String ver = ((TextView) w.findViewById(R.id.vertext)).getText().toString();
        System.out.println("WelCome shows: " + ver);
        assertEquals("版本：1.0", ver);
        // This is a real-time wait, and the next lines rely on WelCome having started its next
        // activity within these four seconds.
        Thread.sleep(4000);
        // This returns null if nothing was started, so the next assertion would throw instead of
        // failing cleanly.
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(XJTAX.class.getName(), next.getComponent().getClassName());
        assertEquals("none", next.getStringExtra("pages"));
        XJTAX x = Robolectric.buildActivity(XJTAX.class, next).setup().get();
        AppTest.idle();
        FragmentAdapter pages = (FragmentAdapter) ((ViewPager) x.findViewById(R.id.pager)).getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof UI_MAIN);
        assertTrue(pages.getItem(1) instanceof UI_TABS);
        GridView grid = (GridView) x.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row view for each index.
            TextView t = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.m_txt);
            System.out.println("XJTAX grid: " + t.getText());
        }
    }
}
