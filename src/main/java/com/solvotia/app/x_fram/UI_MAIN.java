/*
 * Home fragment that fills a GridView with top-level channels from Dbase and embeds a UI_SETTING
 * panel into R.id.l_set. setDbase and setTABS must both be called before the activity is created,
 * because onActivityCreated reads db directly and hands ui_tabs to the grid adapter and to the
 * settings panel. The two toolbar buttons show or hide the l_main layout with a slide animation.
 */
package com.solvotia.app.x_fram;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;

import com.solvotia.app.R;
import com.solvotia.app.x_class.CAdapterGrid;
import com.solvotia.app.x_func.Dbase;

public class UI_MAIN extends Fragment {
    private Dbase db;
    private Fragment ui_tabs;

    public static UI_MAIN newInstance() {
        UI_MAIN fragment = new UI_MAIN();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View gview = inflater.inflate(R.layout.ui__main, container, false);


        ImageButton btoolbar = (ImageButton) gview
                .findViewById(R.id.m_setting);
        btoolbar.setOnClickListener(on_toolbarclick);

        ImageButton btoolbar_c = (ImageButton) gview
                .findViewById(R.id.m_seting_c);
        btoolbar_c.setOnClickListener(on_toolbarclick);


        return gview;
    }


    public void setDbase(Dbase _db) {
        this.db = _db;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid and the pager are looked up in the activity rather than in this fragment's
        // view, so both must exist in the host layout by the time onActivityCreated runs.
        GridView grid = (GridView) getActivity().findViewById(R.id.gridView);
        ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
        CAdapterGrid agrid = new CAdapterGrid(getActivity(), pager, ui_tabs);

        UI_SETTING uiset = new UI_SETTING();
        // The database is set before commit because UI_SETTING.onCreateView reads it as soon as
        // the transaction executes. commit only schedules the transaction, so linkWebview, which
        // just stores references, still runs before that panel is built.
        uiset.setDbase(db);
        getFragmentManager().beginTransaction().replace(R.id.l_set, uiset).commit();
        uiset.linkWebview(ui_tabs, pager);

        // Each cursor row becomes one grid cell. A null cursor or an empty result leaves the grid
        // with no items, and the cursor is closed once all rows are read.
        Cursor cur = db.getParentID();

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    agrid.addText(cur.getString(cur
                                    .getColumnIndex("channelID")), cur.getString(cur
                                    .getColumnIndex("url")),
                            cur.getString(cur.getColumnIndex("channel")), cur
                                    .getString(cur.getColumnIndex("icon")),
                            cur.getString(cur.getColumnIndex("hasChild")),
                            cur.getString(cur.getColumnIndex("burl")));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // The adapter is attached only after every row is added, since addText itself does not
        // notify the grid of changes.
        grid.setAdapter(agrid);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * m_seting_c makes l_main visible and then slides it in. m_setting starts the slide-out
     * animation and sets l_main to GONE right after starting it.
     */
    View.OnClickListener on_toolbarclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.m_seting_c: {
                    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                            getActivity().getApplicationContext(), R.anim.push_right_in);

                    getActivity().findViewById(R.id.l_main).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.l_main).startAnimation(hyperspaceJumpAnimation);

                    break;
                }
                case R.id.m_setting: {
                    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                            getActivity().getApplicationContext(), R.anim.push_right_out);

                    getActivity().findViewById(R.id.l_main).startAnimation(hyperspaceJumpAnimation);
                    getActivity().findViewById(R.id.l_main).setVisibility(View.GONE);

                    break;
                }
                default:
                    break;


            }
        }
    };


    public void setTABS(Fragment ui_tabs) {
        this.ui_tabs = ui_tabs;
    }
}
