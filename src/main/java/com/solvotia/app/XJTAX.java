/*
 * Main screen that hosts two fragments, a main page and a tab page, in a pager, and hands both the
 * same Dbase connection. On Jelly Bean and newer it uses the ViewPager layout; older versions use
 * the ParentViewPager layout, and VS records which. After setup it swaps in a fixed-speed scroller
 * through reflection, copies bundled raw resources into files and starts MsgService. The "pages"
 * extra read in onStart sets myaction, which the page listener uses once to set the tab title for
 * a new message.
 */
package com.solvotia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.solvotia.app.x_class.FixedSpeedScroller;
import com.solvotia.app.x_class.FragmentAdapter;
import com.solvotia.app.x_class.ParentViewPager;
import com.solvotia.app.x_class.Person;
import com.solvotia.app.x_fram.UI_MAIN;
import com.solvotia.app.x_fram.UI_TABS;
import com.solvotia.app.x_func.Dbase;
import com.solvotia.app.x_svr.MsgService;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class XJTAX extends FragmentActivity {
	/**
	 * Static, so each new XJTAX replaces the connection held here for the whole process.
	 */
	private static Dbase db;
	private PagerAdapter pagerAdapter;
	/**
	 * Adapter position follows list order: 0 is the main fragment, 1 the tab fragment.
	 */
	private ArrayList<Fragment> fList;
	private boolean VS = false;
	private View mPager;
	private Fragment u_main = null;
	private Fragment u_tabpage = null;
	private String myaction = "0";      
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setContentView(R.layout.activity_xjtax);
			VS = true;
		} else {
			setContentView(R.layout.activity_xjtax3);
		}
		db = new Dbase(getApplicationContext());
		db.getConn();
		mPager = findViewById(R.id.pager);
		fList = new ArrayList<Fragment>();
		u_main = UI_MAIN.newInstance();
		u_tabpage = UI_TABS.newInstance();
		((UI_TABS)u_tabpage).setDbase(db);
		((UI_MAIN)u_main).setTABS(u_tabpage);
		((UI_MAIN)u_main).setDbase(db);
		fList.add(u_main);
		fList.add(u_tabpage);
		pagerAdapter = new FragmentAdapter(getSupportFragmentManager(), fList);
		if (VS) {
			((ViewPager)mPager).setOnPageChangeListener(pagechange);
			try {
				((ViewPager)mPager).setAdapter(pagerAdapter);
			} catch (Exception e) {
				show_toast(e.getMessage());
			}
		} else {
			((ParentViewPager)mPager).setOnPageChangeListener(pagechange);
			((ParentViewPager)mPager).setAdapter(pagerAdapter);
		}		
		// Swap the pager's internal scroller to control the page switch speed
		try {
			  // Reads ViewPager's private mScroller field; if the lookup or the set fails, the
			  // exception is ignored and the pager keeps its default scroller.
			  Field mScroller = ViewPager.class.getDeclaredField("mScroller");		  
			  mScroller.setAccessible(true);
			  FixedSpeedScroller scroller = new FixedSpeedScroller( mPager.getContext(),
			        new AccelerateInterpolator());
			  scroller.startScroll(0, 0, 0, 3);
			  mScroller.set(mPager, scroller);
      } catch (NoSuchFieldException e) {
      } catch (IllegalArgumentException e) {
      } catch (IllegalAccessException e) {
      }
		db.copyRAW_to_Files("gs", "gs.png");
		db.copyRAW_to_Files("loader", "loader.gif");
		db.copyRAW_to_Files("phone", "phone.png");
		db.copyRAW_to_Files("axydj", "Axydj.html");
		db.copyRAW_to_Files("c_qysds", "c_qysds.html");
		db.copyRAW_to_Files("c_xfs", "c_xfs.html");
		startService(new Intent(this, MsgService.class)); 
	}
	ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
		}
		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			// A new Person is built on every scroll callback but is used only while myaction is
			// "newMessage".
			Person person=new Person("0", "1600", "推送新闻", "1600", "NONE","fpgl.html");
			try {
				if (myaction.equals("newMessage")) {
					((UI_TABS)u_tabpage).setTitle(person);
				}
				// Reset after the first scroll event, so the title is set at most once for each
				// pages value read in onStart.
				myaction = "none";
			}catch(Exception e){
				show_toast(e.getLocalizedMessage());
			}
		}
		@Override
		public void onPageScrollStateChanged(final int state) {
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// If the extras or the "pages" value are missing, the exception is caught and ignored
			// below.
			myaction = this.getIntent().getExtras().getString("pages");
			if (myaction.equals("newMessage")) {
				((ViewPager) mPager).setCurrentItem(2);
			}
		} catch (Exception e) {
		}
	}
	
	void show_toast(String text){
		Toast.makeText(this,text,1000).show();
	 }
 
	@Override
	public void onBackPressed() {
       AlertDialog.Builder alert = new AlertDialog.Builder(XJTAX.this);
 			alert.setTitle("纳税服务直通车--是否退出?");
 			// Not cancelable, so only the two buttons close the dialog; "否" leaves the activity
 			// running.
 			alert.setCancelable(false);
 			alert.setPositiveButton("是",new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int whichButton) {				
 				XJTAX.this.finish();
 			}});
 			alert.setNegativeButton("否",new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int whichButton) {}
 			});
 			alert.show();
	}
}
