/*
 * Exposes itself to a WebView's JavaScript and injects a script from the app's assets, so that
 * page code can pass a string back to Java, which is forwarded to a listener. The constructor
 * registers the bridge under the runtime class's simple name, and the same name picks the asset
 * file. load stores the listener first and then runs the script through a javascript: URL, so any
 * showHTML call made by that script finds the listener set.
 */
package sk.zenlalor.zenlalor.jsconnect;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PinResolver {

    private static final String LOG_TAG = "PinResolver";
    private PinLoadedListener listener;

    private Context context;

    public PinResolver(WebView view){
        context = view.getContext();
        // getClass() is the runtime class, so a subclass registers under its own name and loads
        // its own script from getJsPath.
        view.addJavascriptInterface(this, getCallbackName());
    }

    public String getCallbackName(){
        return getClassName();
    }

    @JavascriptInterface
    public void showHTML(String msg) {
        if(listener != null){
            listener.onPinLoaded(msg);
        }
    }

    public void load(WebView view, PinLoadedListener listener){
        this.listener = listener;

        try {
            String js=
                    "javascript:"+
                            readFromAssets(context, getJsPath());

            view.loadUrl(js);
        } catch (IOException e) {
            // If the asset cannot be read, nothing is loaded and the listener is never called.
            e.printStackTrace();
        }
    }

    public String getJsPath() {
        // For a plain PinResolver this is js/PinResolver.js under the assets folder.
        return "js/" + getClassName() + ".js";
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }

    public static String readFromAssets(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(filename)));

        // read line by line until end of file
        StringBuilder sb = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
            // readLine strips line terminators, so the lines are joined into a single line of
            // script text.
            sb.append(line);
            line = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    public interface PinLoadedListener {
        void onPinLoaded(String pin);
    }
}
