/*
 * Hosts web pages inside the app and sends link taps to native screens. The constructor enables
 * JavaScript, sets a fixed user agent, and shows page alerts and confirms as native dialogs. It
 * also intercepts navigation: known URL patterns open fragments, help chapters or another app, and
 * any other URL is loaded here with redirect tracking. The loadingFinished and redirect flags,
 * shared by the client callbacks, make the listener fire once per navigation, after the last page
 * of a redirect chain. Every finished page also makes the view visible.
 */
package com.belranor.ubicc.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.fragment.HelpFragment;
import com.belranor.ubicc.fragment.HomeFragment;
import com.belranor.ubicc.fragment.UbiSetupFragment;

@SuppressLint("SetJavaScriptEnabled")
public class UbiWebView extends WebView {

    /**
     * May be null; onPageFinished then skips the notification.
     */
    private OnPageLoadedListener mListener;
    /**
     * Result of the JavaScript dialog shown most recently; the dialog buttons complete it through
     * this field, not through their own parameter.
     */
    private JsResult mResult;
    /**
     * Starts true so the first intercepted load is not taken for a redirect.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public UbiWebView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replaces the whole user agent, so servers see only this fixed value.
        getSettings().setUserAgentString("com.belranor.ubicc");
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setJavaScriptEnabled(true);

        this.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app shows the dialog itself and must complete the
                // result, which the OK button does.
                UbiWebView.this.mResult = result;
                ViewUtil.showOkDialog(context, null, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mResult.confirm();
                    }
                });
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                UbiWebView.this.mResult = result;
                // OK confirms and Cancel cancels, so the page's confirm() call gets true or false.
                ViewUtil.showOkCancelDialog(context, null, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mResult.confirm();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mResult.cancel();
                    }
                });
                return true;
            }
        });

        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Patterns are substring matches tried in order, and the first match wins; a URL
                // containing both "/room" and "login.jsp" opens the home screen.
                if (url.contains("/room")) {
                    ViewUtil.replaceFragment(context, new HomeFragment(), null);
                } else if (url.contains("setup.belranor.com/setup")) {
                    ViewUtil.addFragment(context, new UbiSetupFragment(), null);
                } else if (url.contains("ubicc://ST_HELP")) {
                    gotoHelp(9);
                } else if (url.contains("ubicc://NEST_HELP")) {
                    gotoHelp(5);
                } else if (url.contains("ubicc://GCAL_HELP")) {
                    gotoHelp(1);
                } else if (url.contains("ifttt.com/ubi")) {
                    AppUtil.launchApp(context, "com.ifttt.ifttt");
                } else if (url.contains("login.jsp")) {
                    // A login page is not shown; the view reloads the URL this navigation first
                    // requested.
                    view.loadUrl(getOriginalUrl());
                } else {
                    // A load starting before the previous one finished is treated as a redirect
                    if (!loadingFinished) {
                        redirect = true;
                    } else {
                        loadingFinished = false;
                    }

                    view.loadUrl(url);
                }
                // True in every branch, so WebView never follows a link by itself; each URL is
                // either handled natively or loaded explicitly above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: while A loads, a link to B is intercepted and sets redirect. A's finish
                // leaves loadingFinished false, skips the listener and clears redirect. B's finish
                // then sets it true and notifies.
                if (!redirect) {
                    loadingFinished = true;
                }
                // Notify only once the final page of a redirect chain has loaded
                if (loadingFinished && !redirect) {
                    if (mListener != null) {
                        mListener.onPageLoaded();
                    }
                } else {
                    redirect = false;
                }
                show();
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    public void setOnPageLoadedListener(OnPageLoadedListener listener) {
        mListener = listener;
    }

    public void show() {
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setVisibility(VISIBLE);
    }

    private void gotoHelp(int chapter) {
        Bundle vArgs = new Bundle();
        // Help chapters are passed zero-based
        vArgs.putString("chapter", Integer.toString(chapter - 1));
        ViewUtil.addFragment(getContext(), new HelpFragment(), vArgs);
    }

}
