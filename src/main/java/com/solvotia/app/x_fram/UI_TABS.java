/*
 * Fragment that shows one channel as a row of tab buttons above an inner ViewPager of UI_WEBS
 * pages. setTitle is the entry point: it rebuilds the tab strip, the fragment list and the pager
 * adapter from the channel's children in Dbase, and falls back to a single page for the channel
 * itself when it has none. Tab clicks and page swipes keep three things in step: the pager's
 * current item, the highlighted button, and onFragment, the page that receives search requests.
 * setDbase and onActivityCreated must both have run before setTitle can do its work.
 */
package com.solvotia.app.x_fram;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotia.app.R;
import com.solvotia.app.x_class.Person;
import com.solvotia.app.x_class.viewTabs;
import com.solvotia.app.x_func.Dbase;

import java.util.ArrayList;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass. Use the
 * {@link com.solvotia.app.x_fram.UI_TABS#newInstance} factory method to create
 * an instance of this fragment.
 */
public class UI_TABS extends Fragment {
    private ViewPager mPager;
    /**
     * Page that the search button acts on; setTitle sets it to the first page, and the page
     * listener sets it to the selected page.
     */
    private UI_WEBS onFragment;
    private LinearLayout layout;
    private Dbase db;
    private HorizontalScrollView HSV;
    private ArrayList<Fragment> fragmentsList;
    private Fragment ui_webs;

    public static UI_TABS newInstance() {
        UI_TABS fragment = new UI_TABS();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDbase(Dbase _db) {
        this.db = _db;
    }

    public UI_TABS() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.ui__tabs, container, false);
        ImageButton bSreach = (ImageButton) rootView.findViewById(R.id.m_sreach);
        bSreach.setOnClickListener(on_toolbarclick);

        ImageButton back = (ImageButton) rootView.findViewById(R.id.m_back);
        back.setOnClickListener(on_toolbarclick);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setTitle(Person person) {
        Cursor cur;

        // Any exception, for example fragmentsList still being null because onActivityCreated has
        // not run, ends the method silently and leaves whatever was already changed in place.
        try {
            ((TextView) getView().findViewById(R.id.t_title)).setText(person.txt);

            layout = (LinearLayout) getView().findViewById(R.id.m_ctools); // 栏目TAB标题

            layout.removeAllViews();

            fragmentsList.clear();

            // Zero child rows give one page for the Person itself. One or more rows give one page
            // and one tab button per row, and the button strip is shown only for two or more. For
            // example, 3 rows give buttons tagged 0, 1 and 2 and a visible strip, while 1 row
            // gives a single button in a hidden strip.
            cur = db.getChildID(person.id);
            if (cur.getCount() > 0) {
                if (cur.getCount() > 1) HSV.setVisibility(View.VISIBLE);
                else HSV.setVisibility(View.GONE);
                if (cur != null) {
                    int i = 0;
                    if (cur.moveToFirst()) {
                        do {
                            // Child pages carry the child's id, url, channel name and burl, with
                            // empty icon and type.
                            Person _person = new Person(cur.getString(cur
                                    .getColumnIndex("channelID")), cur
                                    .getString(cur.getColumnIndex("url")),
                                    cur.getString(cur.getColumnIndex("channel")),
                                    "", "", cur.getString(cur.getColumnIndex("burl")));
                            UI_WEBS tb = UI_WEBS.newInstance(_person);
                            tb.setDbase(db);
                            fragmentsList.add(tb);

                            Button Btn = new Button(layout.getContext());
                            Btn.setText(cur.getString(cur.getColumnIndex("channel")));
                            // The tag holds the page index that on_chanbarclick passes to the
                            // pager.
                            Btn.setTag(i++);
                            Btn.setOnClickListener(on_chanbarclick);
                            Btn.setBackgroundColor(Color.TRANSPARENT); // 关键地方 如果在未设置颜色之前 使button的背景为透明
                            Btn.setBackgroundResource(R.drawable.tabunselect);
                            layout.addView(Btn);// 添加到view中；

                        } while (cur.moveToNext());
                        // The first button starts highlighted to match page 0, which is selected
                        // below.
                        layout.getChildAt(0).setBackgroundResource(R.drawable.tabselect);
                    }
                }
            } else {
                HSV.setVisibility(View.GONE);
                UI_WEBS tb = UI_WEBS.newInstance(person);
                tb.setDbase(db);
                fragmentsList.add(tb);
            }
            cur.close();

            // A new adapter over the child fragment manager is built on every call, so the pager
            // shows the freshly filled list starting from page 0.
            viewTabs vw = new viewTabs(getChildFragmentManager(),
                    fragmentsList);
            mPager.setAdapter(vw);
            mPager.setCurrentItem(0);
            if (fragmentsList.size() > 0) {
                onFragment = (UI_WEBS) fragmentsList.get(0);
            } else onFragment = null;
        } catch (Exception ex) {
        }
    }


    View.OnClickListener on_toolbarclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Moves the outer pager that directly contains this fragment's root view back to
                // page 0.
                case R.id.m_back: {
                    ((ViewPager) getView().getParent()).setCurrentItem(0);
                    break;
                }
                case R.id.m_sreach: {
                    if (onFragment != null) {
                        onFragment.show_sreach();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Jumps to the page stored in the button's tag and highlights only that button. When the page
     * actually changes, onPageSelected also fires and applies the same highlight.
     */
    View.OnClickListener on_chanbarclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(Integer.valueOf(v.getTag().toString()));
            for (int i = 0; i < layout.getChildCount(); i++)
                layout.getChildAt(i).setBackgroundResource(R.drawable.tabunselect);
            v.setBackgroundResource(R.drawable.tabselect);

        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPager = (ViewPager) getView().findViewById(R.id.tab_pager);
        mPager.setOnPageChangeListener(pagechange);
        HSV = (HorizontalScrollView) getView().findViewById(R.id.m_Htools);

        fragmentsList = new ArrayList<Fragment>();
    }

    ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Position 0 and any position past the end of the list both fall back to the first
            // page. For example, with 3 pages, position 2 selects the third page.
            if ((position > 0) && (fragmentsList.size() > position))
                onFragment = (UI_WEBS) (fragmentsList.get(position));
            else onFragment = (UI_WEBS) (fragmentsList.get(0));

            for (int i = 0; i < layout.getChildCount(); i++)
                layout.getChildAt(i).setBackgroundResource(R.drawable.tabunselect);
            // In the single-page case the strip has no buttons, so this guard leaves nothing
            // highlighted.
            if (layout.getChildCount() > position)
                layout.getChildAt(position).setBackgroundResource(R.drawable.tabselect);

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

}
