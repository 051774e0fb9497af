/*
 * Launches MainActivity from the app's entry point and finishes at once, so pressing back in
 * MainActivity does not come back here.
 */
package sk.zenlalor.zenlalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: opens MainActivity and closes itself.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
