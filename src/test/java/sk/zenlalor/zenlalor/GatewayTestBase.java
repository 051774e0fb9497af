/*
 * Shared setup and helpers for tests that run MainActivity against a local gateway server. Before
 * each test it resets PlcsStore's change flags and grants the phone-state permission. The first
 * test starts the server on a port parsed from prod_url_core and keeps it in a static field. Later
 * tests restore its data file if an earlier test rewrote it. The helpers drive the main looper by
 * hand: idle() runs posted work and waitUntil polls a condition while idling. The dialog, list and
 * web-view helpers read the screen back as plain values for assertions.
 */
package sk.zenlalor.zenlalor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gateway.GatewayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the gateway stand-in once, on the port that prod_url_core names, with a copy of its data
 * file, and drives MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {
    static final String NAME = "jan.novak@example.sk";
    static final String PASSWORD = "kotol123";
    /**
     * Read once when the class loads, from the path in the gateway.data system property; an unset
     * or unreadable path makes read throw IllegalStateException, so the class fails to initialise.
     */
    static final String ORIGINAL_DATA = read(System.getProperty("gateway.data"));
    static GatewayServer gateway;
    static File dataFile;

    @Before
    public void startGateway() throws Exception {
        // These static flags outlive a test, so they are cleared before each one that may assert
        // them.
        PlcsStore.changed = false;
        PlcsStore.cleared = false;
        // Granted by default so login goes on past the permission step; tests about refusal deny
        // it again themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (gateway == null) {
            dataFile = File.createTempFile("accounts", ".json");
            writeData(ORIGINAL_DATA);
            String core = RuntimeEnvironment.getApplication().getString(R.string.prod_url_core);
            // The port is the text after the last colon of prod_url_core; for example, a value
            // ending in ":8080" gives 8080, and a value without a numeric tail fails parseInt.
            gateway = new GatewayServer(Integer.parseInt(core.substring(core.lastIndexOf(':') + 1)), dataFile);
        } else if (!ORIGINAL_DATA.equals(read(dataFile.getPath()))) {
            writeData(ORIGINAL_DATA);
        }
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each write moves the file's time on by a second, so the gateway always sees the change. */
    static void writeData(String json) throws Exception {
        long before = dataFile.lastModified();
        Files.write(dataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Example: a previous time of 5000 with the clock at 5200 gives 6000, while a clock at
        // 9000 gives 9000.
        dataFile.setLastModified(Math.max(before + 1000, System.currentTimeMillis()));
    }

    static SharedPreferences prefs() {
        return ZenlalorPreferences.getDomoPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper each round so results
        // posted from background work get delivered; once the deadline passes, the assertion fails
        // the test.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Waits until the gateway calls in flight, and those that their answers start, have ended. */
    static void waitForTasks() throws InterruptedException {
        waitUntil(() -> {
            // Idling first lets finished tasks dismiss their progress dialogs; the check passes
            // only when no ProgressDialog in the shown list is still showing.
            idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof ProgressDialog && dialog.isShowing())
                    return false;
            return true;
        });
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog loginDialog(android.app.Activity activity) {
        idle();
        // Gives null when the fragment is gone, has no dialog yet or has dismissed it, so tests
        // can assert that no login is being asked for.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("login_dialog");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    static void login(MainActivity activity, String name, String password) throws InterruptedException {
        AlertDialog dialog = loginDialog(activity);
        ((TextView) dialog.findViewById(R.id.usernameTextView)).setText(name);
        ((TextView) dialog.findViewById(R.id.passwordTextView)).setText(password);
        // The positive button starts the login call; waitForTasks then waits until its progress
        // dialog, and any follow-up call's, are gone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();
    }

    /** The latest dialog, if it is an AlertDialog that shows. */
    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Lays out a list and returns its rows. */
    static List<View> rows(RecyclerView list) {
        idle();
        // Measures and lays out at a fixed 480 by 4000 pixels so the RecyclerView binds rows
        // without a real window; the tall height lets the short test lists create all their rows
        // as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list))
            names.add(String.valueOf(((TextView) row.findViewById(R.id.plcNameTextView)).getText()));
        return names;
    }

    static WebView web(MainActivity main) {
        return (WebView) main.findViewById(R.id.webView);
    }

    static String lastUrl(MainActivity main) {
        // The shadow records the last URL passed to loadUrl; no page is fetched.
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    static boolean drawerOpens(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens by animation, so this advances the looper 20 ms at a time and drives
        // the scroller by hand. It gives up after 50 rounds, about one second, and reports the
        // state at that point.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.RIGHT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.RIGHT);
    }

    static List<String> drawer(MainActivity activity) {
        return names((RecyclerView) activity.findViewById(R.id.sidebar));
    }
}
