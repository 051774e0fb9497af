package sk.zenlalor.zenlalor.webview;

import sk.zenlalor.zenlalor.PlcService;

/**
 * Told of each page that ZenlalorWebView finishes or fails to load, with the service it belongs to.
 */
public interface PageLoadListener {
    void onPageLoaded(PlcService service, String url);

    void onPageError(PlcService service, String url);
}
