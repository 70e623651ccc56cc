package com.solvotia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsVersionThenOpensMainPager() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.solvotia.app");
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(WelCome.class.getName(), ri.activityInfo.name);
        WelCome w = Robolectric.buildActivity(WelCome.class).setup().get();
        String ver = ((TextView) w.findViewById(R.id.vertext)).getText().toString();
        System.out.println("WelCome: " + ver);
        assertEquals("版本：1.0", ver);
        Thread.sleep(4000);
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(XJTAX.class.getName(), next.getComponent().getClassName());
        assertEquals("none", next.getStringExtra("pages"));
        XJTAX x = Robolectric.buildActivity(XJTAX.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager p = (ViewPager) x.findViewById(R.id.pager);
        System.out.println("XJTAX pages: " + p.getAdapter().getCount());
    }
}
