/*
 * Plain ViewPager subclass that adds only the constructor used when inflating from layout XML.
 */
package com.solvotia.app.x_class;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ParentViewPager extends ViewPager {

    public ParentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
