/*
 * Puts a window's decor view into immersive full screen by adding system UI flags, each chosen by
 * the running Android version; MainActivity calls it on every window focus change.
 */
package sk.zenlalor.zenlalor;

import android.view.View;

public class ActivityUtils {

    /**
     * Flags are set with OR, so a repeated call keeps the view full screen.
     */
    public static void setFullScreen(View decorView){
        // Starting from the current flags keeps any flags already set elsewhere on the view.
        int uiOptions = decorView.getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(newUiOptions);
    }

}
