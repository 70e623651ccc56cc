/*
 * Bridge object whose openDocument method page JavaScript can call once the object is registered
 * on a WebView; the method opens the UI_RNews screen for a document id.
 */
package com.solvotia.app.x_class;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.solvotia.app.UI_RNews;
import com.solvotia.app.x_func.Dbase;

public class JavaToJavascript {

    private Context context;

    public JavaToJavascript(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openDocument(String docID)
    {
        Intent intent = new Intent(context, UI_RNews.class);
        intent.putExtra("docID", docID);
        intent.putExtra("type", "DOCID:");
        intent.putExtra("LY", "1");
        Dbase db = new Dbase(context);
        String isSH = db.getKey("NETIS");
        // isSH carries the NETIS value unless that value is "0", in which case the SHOWIMG setting
        // is passed instead.
        if ("0".equals(isSH)) {
            isSH = db.getKey("SHOWIMG");
        }
        intent.putExtra("isSH", isSH);
        context.startActivity(intent);
    }
}
