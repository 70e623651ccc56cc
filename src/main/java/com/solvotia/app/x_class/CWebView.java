/*
 * WebView subclass whose constructors each enable JavaScript, DOM storage, overview mode, multiple
 * windows and script-opened windows, and set file-URL access rules on API 16 and up. The installed
 * chrome client handles JavaScript alerts without a dialog: depending on the constructor, an alert
 * is either confirmed silently or shown as a long Toast. Scroll changes are forwarded to an
 * optional ScrollInterface listener. Each touch-down moves the scroll position one pixel up and
 * then back.
 */
package com.solvotia.app.x_class;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

public class CWebView extends WebView {
    private Context _context;

    public CWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        // Only this constructor blocks network images; the two XML-inflation constructors leave
        // image loading at its default.
        getSettings().setBlockNetworkImage(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 页面用 $.get 读 assets 里的 list/、doc/：file 页可读 file，不可访问别的来源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // This constructor never assigns _context, so it installs the client that does not read
        // it.
        setWebChromeClient(new MyWebChromeClient());
    }

    /**
     * Confirming the result and returning true ends the alert without any dialog, so the page
     * script continues as if OK had been pressed.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    public CWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // 页面用 $.get 读 assets 里的 list/、doc/：file 页可读 file，不可访问别的来源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(true);
        }


        setWebChromeClient(new ToastWebChromeClient());
    }

    /**
     * Shows the alert text as a long Toast using _context and confirms at once, so the script
     * never waits on a dialog.
     */
    private class ToastWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
            result.confirm();
            return true;
        }
    }

    public CWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        // Any exception from these setup calls is swallowed, which skips the remaining settings
        // and the chrome client but still returns a constructed view.
        try {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setLoadWithOverviewMode(true);
            setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            getSettings().setSupportMultipleWindows(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // 页面用 $.get 读 assets 里的 list/、doc/：file 页可读 file，不可访问别的来源
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getSettings().setAllowUniversalAccessFromFileURLs(false);
                getSettings().setAllowFileAccessFromFileURLs(true);
            }

            setWebChromeClient(new ToastWebChromeClient());
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is optional; without one, scroll changes reach only the superclass.
        if (mScrollInterface != null) {
            mScrollInterface.onSChanged(l, t, oldl, oldt);
        }
    }

    // 各种调用实现滑动监听
    public interface ScrollInterface {
        public void onSChanged(int l, int t, int oldl, int oldt);
    }

    public ScrollInterface mScrollInterface;

    public void setOnCustomScroolChangeListener(ScrollInterface scrollInterface) {
        this.mScrollInterface = scrollInterface;
    }

    // 按下时将滚动位置微调后复原
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Both scrollTo calls run before the event reaches the superclass, and the scroll position
        // ends where it started.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int temp_ScrollY = getScrollY();
            scrollTo(getScrollX(), getScrollY() - 1);
            scrollTo(getScrollX(), temp_ScrollY);
        }
        return super.onTouchEvent(event);
    }

}
