/*
 * Backs a grid of channel cells: each row added through addText becomes a Person, and getView
 * binds that Person's icon and label into a grid_item layout. Tapping a cell casts the Fragment
 * given at construction to UI_TABS, passes it the cell's Person, and moves the shared ViewPager to
 * page 2.
 */
package com.solvotia.app.x_class;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvotia.app.R;
import com.solvotia.app.x_fram.UI_TABS;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CAdapterGrid extends BaseAdapter {
    private List<Person> items = new ArrayList<Person>();
    private LayoutInflater mInflater;
    private Context mContext = null;
    private ViewPager mViewPager;
    private Fragment FM;
    private boolean isImage;
    private Person _person;

    public CAdapterGrid(Context mContext, ViewPager viewp,
                        Fragment frg) {
        this.mContext = mContext;
        mViewPager = viewp;
        this.FM = frg;
        mInflater = LayoutInflater.from(this.mContext);
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public int getCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Arguments map into Person's constructor order, so channel becomes the label (txt), img the
     * icon name, haschild the type and filePath the burl. Nothing here notifies the grid, so
     * callers add all rows before attaching the adapter, as UI_MAIN does.
     */
    public void addText(String pID, String url, String channel, String img,
                        String haschild, String filePath) {
        this.isImage = true;
        items.add(new Person(pID, url, channel, img, haschild, filePath));
    }

    public View getView(int i, View view, ViewGroup viewGroup) {

        Person per = (Person) getItem(i);

        // A recycled cell is reused as is, and every binding below, including the click listener,
        // is replaced, so the cell always acts for the row at position i.
        if (view == null)
            view = mInflater.inflate(R.layout.grid_item, null);

        ImageView bitImage = (ImageView) view.findViewById(R.id.m_icon);
        bitImage.setImageResource(getbyName(per.icon));

        TextView txt = (TextView) view.findViewById(R.id.m_txt);
        txt.setText(per.txt);

        view.setBackgroundResource(R.drawable.grid_click);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UI_TABS) FM).setTitle(per);
                mViewPager.setCurrentItem(2);
            }
        });

        return view;
    }

    /**
     * Looks up a drawable id by its field name in R.drawable through reflection. A name that
     * matches a drawable field yields that field's int id. An unknown name or a failed read leaves
     * the result at 0.
     */
    public static int getbyName(String ResName) {
        int i = 0;

        try {
            Field field1 = R.drawable.class.getField(ResName);
            field1.setAccessible(true);
            try {
                i = field1.getInt(null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        } catch (NoSuchFieldException e) {
        }

        return i;
    }
}
