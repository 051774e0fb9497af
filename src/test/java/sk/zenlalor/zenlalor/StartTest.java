/*
 * Checks the app's start path under Robolectric. The application object is the app's own class,
 * and the splash activity starts MainActivity and finishes itself. MainActivity, built from that
 * same intent, shows a LoginDialog under the "login_dialog" tag, and its window keeps the
 * full-screen flag after each focus gain.
 */
package sk.zenlalor.zenlalor;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.zenlalor.zenlalor.dialogs.LoginDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWhichAsksForLoginAndGoesFullScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZenlalorApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash started is handed to MainActivity, so it is built the way the
        // splash would launch it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        DialogFragment login = (DialogFragment) main.getFragmentManager().findFragmentByTag("login_dialog");
        assertTrue(login instanceof LoginDialog);
        // setup() has run create, start and resume, so a dialog shown during start-up must already
        // be showing here.
        assertTrue(login.getDialog().isShowing());

        // A repeated focus change keeps it full screen.
        for (int i = 0; i < 2; i++) {
            main.onWindowFocusChanged(true);
            assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        }
    }
}
