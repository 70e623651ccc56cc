/*
 * Hosts a web view that loads a page from the app's assets and turns the page's link clicks into
 * native actions. Links with a known prefix (DOCID:, URLF:, URLZ:, REL:) open UI_RNews, and others
 * run page script functions with values read from Dbase, or add, announce and delete taxpayer
 * records. newInstance packs the Person fields into the fragment arguments, and setDbase must
 * supply the Dbase before the page raises any link that reads it. Each finished page load, and
 * each scroll to the very bottom, calls the page's getHTML function.
 */
package com.solvotia.app.x_fram;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solvotia.app.R;
import com.solvotia.app.UI_RNews;
import com.solvotia.app.x_class.CWebView;
import com.solvotia.app.x_class.JavaToJavascript;
import com.solvotia.app.x_class.Person;
import com.solvotia.app.x_func.Dbase;
import com.solvotia.app.x_func.taxFN;

import java.net.URLDecoder;

public class UI_WEBS extends Fragment {
	private CWebView webview;
	private Dbase db;

	private JavaToJavascript JTJ;

	/**
	 * Arguments survive re-creation of the fragment; note that Person.type is stored under the key
	 * "id".
	 */
	public static UI_WEBS newInstance(Person _person) {
		UI_WEBS fragment = new UI_WEBS();
		Bundle bundle = new Bundle();
		bundle.putString("url", _person.url);
		bundle.putString("txt", _person.txt);
		bundle.putString("id", _person.type);
		bundle.putString("burl", _person.burl);

		fragment.setArguments(bundle);
		return fragment;
	}

	public UI_WEBS() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * db is set only here, and the link handlers use it, so the host must call this before the
	 * page can raise those links.
	 */
	public void setDbase(Dbase _db) {
		this.db = _db;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ui__web, container, false);

		webview = (CWebView) view.findViewById(R.id.web_list);
		webview.setWebViewClient(new TestWebViewClient());

		// Page alerts are confirmed at once and reported as handled, so no dialog appears and the
		// script carries on.
		class MyWebChromeClient extends WebChromeClient {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				result.confirm();
				return true;
			}
		}
		webview.setWebChromeClient(new MyWebChromeClient());
		JTJ = new JavaToJavascript(getActivity());
		// Page scripts reach the JavaToJavascript object through the global name "JTJ".
		webview.addJavascriptInterface(JTJ, "JTJ");
		webViewScroolChangeListener();
		webview.loadUrl("file:///android_asset/" + getArguments().getString("burl"));
		return view;
	}
	
	/**
	 * Runs the page's show_srch function, so it needs onCreateView to have set webview first.
	 */
	public void show_sreach()
	{
		webview.loadUrl("javascript:show_srch()");
	}

	private void webViewScroolChangeListener() {
		webview.setOnCustomScroolChangeListener(new CWebView.ScrollInterface() {

			@Override
			public void onSChanged(int l, int t, int oldl, int oldt) {
				// Content height times scale gives the page height in pixels, and view height plus
				// scroll offset gives the bottom edge of what is shown. For example, 1000 × 2 =
				// 2000 and 800 + 1200 = 2000, so the difference is 0 and the page is asked for
				// more; the test needs an exact float match.
				float webViewContentHeight = webview.getContentHeight()
						* webview.getScale();// webview的高度
				float webViewCurrentHeight = (webview.getHeight() + webview
						.getScrollY());// 当前webview的高度
				if ((webViewContentHeight - webViewCurrentHeight) == 0) {
					webview.loadUrl("javascript:$('#update_but').show()");
					webview.loadUrl("javascript:getHTML('')");
				}

			}
		});
	}

	private class TestWebViewClient extends WebViewClient {

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, 
				String host, String realm) {		
			// Every HTTP authentication challenge is cancelled, so pages that need credentials do
			// not load.
			handler.cancel();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Returning true stops the web view from navigating, and only URLs that match no prefix
		 * return false and load normally. Prefixes are tested on the upper-cased, decoded URL, so
		 * "docid:" also matches, but each payload is cut from the undecoded url by the prefix
		 * length.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，
			// 不跳到浏览器那边
			boolean handled=true;
			try {
				String enUrl=URLDecoder.decode(url,"utf-8");							
				if (enUrl.toUpperCase().startsWith("DOCID:")) {
					Intent intent = new Intent(getActivity(),
							UI_RNews.class);
					intent.putExtra("docID", url.substring(6));
					intent.putExtra("type", "DOCID:");
					intent.putExtra("LY", "1");
					// The NETIS preference is passed on unless it is "0", in which case SHOWIMG is
					// sent instead; a missing key reads as "".
					String isSH = db.getKey("NETIS");
					if ("0".equals(isSH)) {
						isSH = db.getKey("SHOWIMG");
					}
					intent.putExtra("isSH", isSH);
						startActivity(intent);
				} else if (enUrl.toUpperCase().startsWith("URLF:")) {
					Intent intent = new Intent(getActivity(),
							UI_RNews.class);
					intent.putExtra("docID", url.substring(5));
					intent.putExtra("type", "URLF:");
					intent.putExtra("LY", "1");
					String isSH = db.getKey("NETIS");
					if ("0".equals(isSH)) {
						isSH = db.getKey("SHOWIMG");
					}
					intent.putExtra("isSH", isSH);
						startActivity(intent);
				} else if (enUrl.toUpperCase().startsWith("URLZ:")) {
					Intent intent = new Intent(getActivity(),
							UI_RNews.class);
					intent.putExtra("docID", url.substring(5));
					intent.putExtra("type", "URLZ:");
					intent.putExtra("LY", "1");
					String isSH = db.getKey("NETIS");
					if ("0".equals(isSH)) {
						isSH = db.getKey("SHOWIMG");
					}
					intent.putExtra("isSH", isSH);
					
					startActivity(intent);
				} else if (enUrl.toUpperCase().startsWith("REL:")) {
					Intent intent = new Intent(getActivity(),
							UI_RNews.class);
					// Backslashes become forward slashes, so "REL:a\\b.htm" yields "a/b.htm", and
					// the same path is also shown in a toast.
					intent.putExtra("docID",url.substring(4).replace("\\", "/"));									
					show_toast(url.substring(4).replace("\\", "/"));		
					intent.putExtra("type", "REL:");
					intent.putExtra("LY", "1");
					String isSH = db.getKey("NETIS");
					if ("0".equals(isSH)) {
						isSH = db.getKey("SHOWIMG");
					}
					intent.putExtra("isSH", isSH);
						startActivity(intent);
				}  else if (enUrl.toUpperCase().startsWith("JSFN:")) {
					// taxFN gets this web view and the text after "JSFN:".
					taxFN  jsfn= new taxFN(getActivity(),(CWebView) view);
					jsfn.showData(url.substring(5));
				}else if (enUrl.toUpperCase().startsWith("ONTAX:")) {
					 
					// Four stored preferences, each passed through UI_RNews.jsString, become the
					// quoted arguments of the page's ontax function.
					view.loadUrl("javascript:ontax('"+UI_RNews.jsString(db.getKey("NSRMC"))+"','"+UI_RNews.jsString(db.getKey("NSRSBH"))+"','"+UI_RNews.jsString(db.getKey("PASS"))+"','"+UI_RNews.jsString(db.getKey("SWJGDM"))+"')");
					 	
				}else if (enUrl.toUpperCase().startsWith("ULIST:")) {
					 
		 
					 webview.loadUrl("javascript:setuserlist('"+UI_RNews.jsString(db.getReg(0))+"')");
					 	
				}else if (enUrl.toUpperCase().startsWith("DBASE:")) {
					// Comma-separated payload: fields 0 and 1 go to setReg as SBH and NSRMC, field
					// 3 as SWJGDM, field 4 as PASS and field 2 as DJZCLX. With fewer than five
					// fields the array access throws, the outer catch drops it, and nothing is
					// stored.
					String [] sbs= enUrl.substring(6).split(",");
					
					if (db != null) {
						// setReg returns false when the NSRSBH is already present, which leads to
						// the toast. On success the list is redrawn and the same five fields are
						// broadcast.
						if (db.setReg(sbs[0], sbs[1],sbs[3],sbs[4], sbs[2],0)) {
							 
							 webview.loadUrl("javascript:setuserlist('"+UI_RNews.jsString(db.getReg(0))+"')");
							 Intent broadcastIntent= new Intent();
				        	 broadcastIntent.setAction("xj.taxmc.action.broadcast"); 	        	 
				        	 broadcastIntent.putExtra("NSRSBH", sbs[0]);
				        	 broadcastIntent.putExtra("SWJGDM", sbs[3]);
				        	 broadcastIntent.putExtra("PASS", sbs[4]);
				        	 broadcastIntent.putExtra("NSRMC", sbs[1]);
				        	 broadcastIntent.putExtra("NSRGM", sbs[2]);
				        	 getActivity().sendBroadcast(broadcastIntent);					
				        	 
						}else
						{
							show_toast("注册失败，可能已注册过的用户！");
						}
					}
				}else if (enUrl.toUpperCase().startsWith("DBASEON:")) {
					// This payload has a different field order (NSRSBH, SWJGDM, PASS, NSRMC,
					// NSRGM). Nothing is written to the database; the values are only broadcast,
					// and then the list is redrawn.
					String sbs[] = enUrl.substring(8).split(",");
					
					Intent broadcastIntent= new Intent();
		        	 broadcastIntent.setAction("xj.taxmc.action.broadcast"); 	        	 
		        	 broadcastIntent.putExtra("NSRSBH", sbs[0]);
		        	 broadcastIntent.putExtra("SWJGDM", sbs[1]);
		        	 broadcastIntent.putExtra("PASS", sbs[2]);
		        	 broadcastIntent.putExtra("NSRMC", sbs[3]);
		        	 broadcastIntent.putExtra("NSRGM", sbs[4]);
		        	getActivity().sendBroadcast(broadcastIntent); 
		        	
		        	 webview.loadUrl("javascript:setuserlist('"+UI_RNews.jsString(db.getReg(0))+"')");
					
				}else if (enUrl.toUpperCase().startsWith("DBASEDEL:")) {
					 
					// Deletes the taxpayer rows whose NSRSBH equals the rest of the decoded URL;
					// the page list is not redrawn here.
					db.delete(enUrl.substring(9));
					 
				}else if (enUrl.toUpperCase().startsWith("GETFIV:")) {
					
					 // Index 0 sends the first 15 favorites to the page.
					 webview.loadUrl("javascript:formatDATA('"+UI_RNews.jsString(db.getFiv(0))+"')");
				}
				else {
					handled=false;
				   
				}
			} catch (Exception e) {			
			}
            // A thrown exception leaves handled as true, so the failing URL is swallowed rather
            // than loaded.
            return handled; 
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		
					// The "url" argument is inserted raw between single quotes, and this runs
					// after every page load in this view.
					webview.loadUrl("javascript:getHTML('"
							+ getArguments().getString("url") + "')");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// 断网或者网络连接超时
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
	
	
	/**
	 * Needs an attached activity, since getActivity supplies the context.
	 */
	void  show_toast(String tx)
	{
		 Toast.makeText(getActivity(), tx,Toast.LENGTH_LONG).show();
	}
}
