/*
 * Runs the app's start-up path under Robolectric. It resolves the package's launch intent and
 * builds SplashActivity with it. It then takes the intent Splash started and builds MainActivity
 * from that. Last, it prints the launched classes and the login dialog's title, field hints and
 * button labels. Nothing is asserted, so a missing fragment, dialog or view fails the run with an
 * exception instead.
 */
package sk.zenlalor.zenlalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher activity, as Android would, and prints what the
 * first screen shows. Surefire's default run leaves it out: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // setup() runs onCreate, so Splash has already called startActivity; the shadow hands back
        // that recorded intent instead of launching anything.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Started " + launch.getComponent().getShortClassName() + " -> "
                + next.getComponent().getShortClassName());
        // The cast fails unless the fragment under this tag is a DialogFragment holding an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("login_dialog")).getDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  field: " + ((TextView) dialog.findViewById(R.id.usernameTextView)).getHint());
        System.out.println("  field: " + ((TextView) dialog.findViewById(R.id.passwordTextView)).getHint());
        System.out.println("  buttons: [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}
