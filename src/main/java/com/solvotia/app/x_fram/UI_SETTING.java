/*
 * Settings panel fragment that shows taxpayer details read from Dbase, mirrors two stored
 * switches, and turns menu entries into pages shown by UI_TABS. setDbase must run before the view
 * is created, because onCreateView reads several keys. linkWebview must supply a UI_TABS fragment
 * and its ViewPager before any menu entry is tapped. All clicks go through one listener that
 * dispatches on view id: menu entries build a fixed Person and move the pager to page 2, while
 * toggles write "1" or "0" back to the database.
 */
package com.solvotia.app.x_fram;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solvotia.app.R;
import com.solvotia.app.x_class.Person;
import com.solvotia.app.x_func.Dbase;

public class UI_SETTING extends Fragment {
    private ViewPager _pager;
    private Fragment _frg;
    private Dbase db;


    public static UI_SETTING newInstance() {
        UI_SETTING fragment = new UI_SETTING();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This method only stores the references. The click handler later casts the fragment to
     * UI_TABS, so passing another Fragment type fails on the first menu click.
     */
    public void linkWebview(Fragment frg, ViewPager pager) {
        this._frg = frg;
        this._pager = pager;
    }


    public void setDbase(Dbase _db) {
        this.db = _db;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View gview = inflater.inflate(R.layout.ui__setting, container, false);


        Button sms = (Button) gview
                .findViewById(R.id.r_sms);
        sms.setOnClickListener(on_set_toolbarclick);

        Button fiv = (Button) gview
                .findViewById(R.id.r_fiv);
        fiv.setOnClickListener(on_set_toolbarclick);

        Button login = (Button) gview
                .findViewById(R.id.r_login);
        login.setOnClickListener(on_set_toolbarclick);

        Button sound = (Button) gview
                .findViewById(R.id.sound);
        sound.setOnClickListener(on_set_toolbarclick);


        LinearLayout GNSR = (LinearLayout) gview
                .findViewById(R.id.GNSR);
        GNSR.setOnClickListener(on_set_toolbarclick);

        ToggleButton RevMSG = (ToggleButton) gview
                .findViewById(R.id.RevMSG);
        RevMSG.setOnClickListener(on_set_toolbarclick);

        ToggleButton SHowimg = (ToggleButton) gview
                .findViewById(R.id.SHowimg);
        SHowimg.setOnClickListener(on_set_toolbarclick);


        ((TextView) gview.findViewById(R.id.NSRMC)).setText(db.getKey("NSRMC"));
        ((TextView) gview.findViewById(R.id.NSRSBH)).setText("纳税人识别号：" + db.getKey("NSRSBH"));
        ((TextView) gview.findViewById(R.id.NSRGM)).setText("纳税人种类：" + db.getKey("NSRGM"));

        // A stored switch counts as on only when its value is exactly "1"; any other value leaves
        // the toggle at its layout default.
        if (db.getKey("REVMSG").equals("1")) {
            ((ToggleButton) gview.findViewById(R.id.RevMSG)).setChecked(true);
        }

        if (db.getKey("SHOWIMG").equals("1")) {
            ((ToggleButton) gview.findViewById(R.id.SHowimg)).setChecked(true);
        }


        return gview;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Each menu case builds a Person with id "0", the same code for url and icon, type "NONE" and
     * an HTML page name as burl. For example, r_fiv gives url and icon "9500" and page fiv.html.
     * UI_TABS.setTitle then rebuilds its tabs for that Person, and the pager moves to page 2.
     */
    View.OnClickListener on_set_toolbarclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.r_sms: {
                    Person per = new Person("0", "1600", "推送新闻", "1600", "NONE", "fpgl.html");
                    ((UI_TABS) _frg).setTitle(per);
                    _pager.setCurrentItem(2);
                    break;
                }

                case R.id.r_fiv: {
                    Person per = new Person("0", "9500", "收藏夹", "9500", "NONE", "fiv.html");
                    ((UI_TABS) _frg).setTitle(per);
                    _pager.setCurrentItem(2);
                    break;
                }

                case R.id.r_login: {
                    Person per = new Person("0", "9090", "用户登录", "9090", "NONE", "user.html");
                    ((UI_TABS) _frg).setTitle(per);
                    _pager.setCurrentItem(2);
                    break;
                }

                case R.id.GNSR:
                {
                    // Besides opening the taxpayer page, this entry re-reads the three taxpayer
                    // fields from the database, looking them up through the activity, so the panel
                    // shows the currently stored values.
                    Person per = new Person("0", "1500", "纳税人基本信息", "1500", "NONE", "fpgl.html");
                    ((UI_TABS) _frg).setTitle(per);
                    _pager.setCurrentItem(2);
                    ((TextView)getActivity().findViewById(R.id.NSRMC)).setText(db.getKey("NSRMC"));
                    ((TextView)getActivity().findViewById(R.id.NSRSBH)).setText("纳税人识别号："+db.getKey("NSRSBH"));
                    ((TextView)getActivity().findViewById(R.id.NSRGM)).setText("纳税人种类："+ db.getKey("NSRGM"));
                    break;

                }

                // Toggle cases read the checked state after the click has flipped it, and store
                // "1" when checked or "0" otherwise under SHOWIMG, REVMSG or SOUND.
                case R.id.SHowimg: {
                    if (((ToggleButton) v).isChecked()) {
                        db.setKey("SHOWIMG", "1");

                    } else {
                        db.setKey("SHOWIMG", "0");

                    }
                    break;
                }


                case R.id.RevMSG: {
                    if (((ToggleButton) v).isChecked()) {
                        db.setKey("REVMSG", "1");

                    } else {
                        db.setKey("REVMSG", "0");

                    }

                    break;
                }

                // Although onCreateView finds this view as a Button, it is cast to ToggleButton
                // here, so the layout has to declare it as a ToggleButton.
                case R.id.sound: {
                    if (((ToggleButton) v).isChecked()) {
                        db.setKey("SOUND", "1");

                    } else {
                        db.setKey("SOUND", "0");

                    }
                    break;
                }


                default:
                    break;


            }
        }
    };

}
