/*
 * Shows an article in a custom web view that first loads the bundled read.html page and, once a
 * page finishes loading, pushes the intent's extras into it through JavaScript calls. The page
 * talks back by navigating to pseudo-URLs: "H1:" ones are decoded into h1, "DOWN:" ones start an
 * image download, and anything else is loaded in place. The save button then combines h1, fivurl
 * and ty, which only these callbacks set, into a favourites record through Dbase.
 */
package com.solvotia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.solvotia.app.x_class.CWebView;
import com.solvotia.app.x_func.Dbase;
import com.solvotia.app.x_func.DownFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UI_RNews extends Activity {
	private CWebView web;
	private String fivurl="";
	private String h1="::";
	private String ty="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_news);
		Button p = (Button) findViewById(R.id.b_rev);
		p.setOnClickListener(on_toolbarclick);
		p = (Button) findViewById(R.id.b_shera);
		p.setOnClickListener(on_toolbarclick);
		p = (Button) findViewById(R.id.b_save);
		p.setOnClickListener(on_toolbarclick);
		web = (CWebView) findViewById(R.id.webView);		
		web.setWebViewClient(new TestWebViewClient());  
		web.loadUrl("file:///android_asset/read.html");   
		webViewScroolChangeListener();
	}

	private class TestWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			// The prefix is matched case-insensitively, and the whole decoded URL, prefix
			// included, is kept, so the save handler later reads fields 1 and 2 after splitting on
			// ':'.
			if(url.toUpperCase().startsWith("H1:"))
			{
				try {
					h1=URLDecoder.decode(url,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if(url.toUpperCase().startsWith("DOWN:"))
			{
				try {
					// substring(5) drops the five characters of "DOWN:" after decoding, leaving
					// the image address, whose file name getFileName takes for the download.
					String imgUrl=URLDecoder.decode(url,"utf-8").substring(5);
					DownFile up = new DownFile(getApplicationContext(),null,null,null);
					up.execute("IMG",imgUrl,UI_RNews.getFileName(imgUrl)); 	 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else{
				view.loadUrl(url);
			}
			// Returning true for every URL means WebView never navigates by itself; each
			// pseudo-URL is consumed here and any other URL is loaded explicitly above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Bundle bundle = getIntent().getExtras();
			// Any LY other than "2" asks the page to fetch a document by docID and type; "2" only
			// sets the title and context text passed in the extras.
			if (!bundle.getString("LY").equals("2")) {
				String xurl = bundle.getString("docID");
				// Every extra goes through jsString so that quotes or line breaks in it cannot end
				// the single-quoted JavaScript string literal.
				web.loadUrl("javascript:isImage('"+jsString(bundle.getString("isSH"))+"')");
				web.loadUrl("javascript:getHTML('"+jsString(xurl)+"','"+jsString(bundle.getString("type"))+"')");
				ty=bundle.getString("type");
				try {
					// fivurl keeps the decoded docID; a '#' in it later splits it into two
					// separate fields when saving.
					fivurl=URLDecoder.decode(xurl,"utf-8");
				} catch (UnsupportedEncodingException e) {		
					e.printStackTrace();
				}
			} else {
				web.loadUrl("javascript:set_Text('" + jsString(bundle.getString("title"))
						+ "','" + jsString(bundle.getString("context")) + "')");
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			handler.cancel();
		}
	}
	public static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	public static String getFileName(String pathandname){  
        String fileName="";
        if(pathandname==null)
        {
            return null;
        }
        int start=pathandname.lastIndexOf("/");  
        int end=pathandname.lastIndexOf("?");  
        if(start>=0)
        {
            fileName= pathandname.substring(start+1);
            if(end>=0)
            {
                fileName=pathandname.substring(start+1,end);  
            }  
        }
        return fileName;
    }
	private void webViewScroolChangeListener() {
		web.setOnCustomScroolChangeListener(new CWebView.ScrollInterface() {
			@Override
			public void onSChanged(int l, int t, int oldl, int oldt) {
			}
		});
	}

	void show_toast(String text) {
		Toast.makeText(getApplicationContext(), text, 1000).show();
	}

	View.OnClickListener on_toolbarclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.b_rev:
				finish();
				break;
			case R.id.b_save:
				try {
					Dbase db = new Dbase(getApplicationContext());
					db.getConn();
					// indexOf greater than 0 means a '#' at position 0 takes the else branch. The
					// limit of -1 keeps trailing empty fields, so the initial h1 "::" splits into
					// three empty strings and indexes 1 and 2 exist.
					if(fivurl.indexOf("#")>0)
					{
						 db.setFiv(fivurl.split("#")[1],fivurl.split("#")[0],ty ,h1.split(":", -1)[1]);
					}
					else
					{
						db.setFiv(h1.split(":", -1)[1],fivurl,"DOCID:" ,h1.split(":", -1)[2]);
					}
					db.getConn();
				}catch(Exception e){}
				break;
		default:
		}
	}
};
}
