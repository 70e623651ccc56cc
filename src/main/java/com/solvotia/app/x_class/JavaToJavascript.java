package com.solvotia.app.x_class;

import android.content.Context;

public class JavaToJavascript {

    private Context context;

    public JavaToJavascript(Context context) {
        this.context = context;
    }

    public void openDocument(String docID)
    {

    }
}
