package sk.zenlalor.zenlalor.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sk.zenlalor.zenlalor.PlcService;

/**
 * WebView showing the pages of one chosen service at a time; it reports each finished page and each
 * page that fails to load to its PageLoadListener.
 */
public class ZenlalorWebView extends WebView {

    private PageLoadListener mListener;
    private PlcService mSelectedService;

    public ZenlalorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null)
                    mListener.onPageLoaded(mSelectedService, url);
            }

            // Called for the main frame only, also on API 23 and later.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null)
                    mListener.onPageError(mSelectedService, failingUrl);
            }
        });
    }

    public void setOnPageLoadedListener(PageLoadListener listener) {
        mListener = listener;
    }

    public void loadServiceUrl(String url, PlcService service) {
        mSelectedService = service;
        loadUrl(url);
    }

    public PlcService getSelectedService() {
        return mSelectedService;
    }
}
