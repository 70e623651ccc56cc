/*
 * State-saving page adapter whose page count and pages come straight from the fragment list given
 * to its constructor.
 */
package com.solvotia.app.x_class;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

// 每次换栏目都新建一组 UI_WEBS，按状态适配器显示传入的这一组，不复用旧的
public class viewTabs extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> fragments;

    public viewTabs(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must lie in 0..size-1 of that list; outside it, ArrayList throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
