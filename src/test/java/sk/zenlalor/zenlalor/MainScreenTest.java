/*
 * Tests the main screen after login: choosing services from the drawer, per-service page history
 * and the back key, and load errors. It also covers the periodic gateway check with pause and
 * resume, demo login through an account picker, and the PinResolver bridge. Page loads are
 * simulated by calling the web view client's callbacks directly, since the shadow web view fetches
 * nothing. Time is moved by advancing the main looper.
 */
package sk.zenlalor.zenlalor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import sk.zenlalor.zenlalor.jsconnect.PinResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6, 7, 8 and 11: choosing services, page history, the ten-minute check, demo login, PinResolver. */
public class MainScreenTest extends GatewayTestBase {

    /** Tells the web view's client, as Android would, that a page finished loading. */
    static void pageFinished(MainActivity main, String url) {
        shadowOf(web(main)).getWebViewClient().onPageFinished(web(main), url);
    }

    static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** How many gateway calls have started (each shows a progress dialog). */
    static long calls() {
        // Counts every ProgressDialog shown so far in the test, open or closed, so the difference
        // between two readings is the number of calls started in between.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    static MainActivity loggedIn() throws Exception {
        MainActivity main = startMain();
        login(main, NAME, PASSWORD);
        return main;
    }

    @Test
    public void tappedServiceOpensIsRememberedAndReopensAtItsLatestPage() throws Exception {
        MainActivity main = loggedIn();
        String first = lastUrl(main);
        // Reporting two finished pages makes the second one the service's latest page, and that is
        // where the service reopens later.
        pageFinished(main, first);
        pageFinished(main, first + "/grafy");

        // Row 1 is the second service; tapping it loads that service's start page and stores its
        // serial.
        rows((RecyclerView) main.findViewById(R.id.sidebar)).get(1).performClick();
        assertTrue(lastUrl(main), lastUrl(main).endsWith("/online/PLC-1002"));
        assertEquals("PLC-1002", prefs().getString("last_chosen_plc_sn", null));

        rows((RecyclerView) main.findViewById(R.id.sidebar)).get(0).performClick();
        // Going back to the first service reloads its latest finished page, not its start URL.
        assertEquals(first + "/grafy", lastUrl(main));
        assertEquals("PLC-1001", prefs().getString("last_chosen_plc_sn", null));
    }

    @Test
    public void backWalksHistoryThenOpensDrawerThenLeaves() throws Exception {
        MainActivity main = loggedIn();
        advance(Duration.ofSeconds(2));
        String first = lastUrl(main);
        pageFinished(main, first);
        pageFinished(main, first + "/a");
        pageFinished(main, first + "/b");

        // The first back loads the previous page. The second leaves the URL as it is and opens the
        // drawer. A third back finishes the activity.
        main.onBackPressed();
        assertEquals(first + "/a", lastUrl(main));
        main.onBackPressed();
        assertEquals(first + "/a", lastUrl(main));
        assertTrue(drawerOpens(main));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedPageHidesWebViewAndTryAgainLoadsItAgain() throws Exception {
        MainActivity main = loggedIn();
        String failing = lastUrl(main) + "/grafy";
        WebViewClient client = shadowOf(web(main)).getWebViewClient();
        // A host-lookup failure on a sub-page is fed in; the screen hides the web view and shows
        // the loading error alert.
        client.onReceivedError(web(main), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failing);
        assertEquals(View.INVISIBLE, web(main).getVisibility());
        assertEquals(main.getString(R.string.loading_error_msg), message(alert()));

        // Try again shows the web view again and reloads exactly the failing URL, not the
        // service's start page.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, web(main).getVisibility());
        assertEquals(failing, lastUrl(main));
    }

    @Test
    public void tenMinuteCheckReloadsOnlyWhenGatewayDataChanged() throws Exception {
        MainActivity main = loggedIn();
        long before = calls();
        // Ten minutes of looper time fire the scheduled check; with unchanged data, exactly one
        // more progress dialog appears.
        advance(Duration.ofMinutes(10));
        waitForTasks();
        assertEquals("only /check", before + 1, calls());

        // Renaming an entry in the data file makes the next check see a change and reload the list
        // into the drawer.
        writeData(ORIGINAL_DATA.replace("Garáž", "Dielňa"));
        advance(Duration.ofMinutes(10));
        waitForTasks();
        assertEquals(Arrays.asList("Kotolňa", "Dielňa", "Skleník"), drawer(main));
    }

    /**
     * App classes are not instrumented, so their System.currentTimeMillis is the real clock and
     * onResume sees almost no time passed since the load: it reschedules the check that onPause
     * cancelled for the rest of the ten minutes (its check-at-once branch needs real time).
     */
    @Test
    public void pauseStopsTheCheckAndResumeSchedulesItAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        login(main, NAME, PASSWORD);
        // Pausing cancels the check, so eleven minutes pass with no new call even though the data
        // has changed.
        controller.pause();
        writeData(ORIGINAL_DATA.replace("Skleník", "Záhrada"));
        long before = calls();
        advance(Duration.ofMinutes(11));
        assertEquals("no check while paused", before, calls());

        // Resuming schedules the check again; ten more minutes trigger it, and the renamed entry
        // reaches the drawer.
        controller.resume();
        advance(Duration.ofMinutes(10));
        waitForTasks();
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Záhrada"), drawer(main));
    }

    @Test
    public void checkAnswered401LogsOut() throws Exception {
        MainActivity main = loggedIn();
        // Renaming the logged-in account in the data file gets the check answered with 401. That
        // clears the stored PLCs and credentials and shows the login dialog again.
        writeData(ORIGINAL_DATA.replace(NAME, "someone.else@example.sk"));
        advance(Duration.ofMinutes(10));
        waitForTasks();
        assertNull(PlcsStore.loadPlcs(prefs(), NAME));
        assertNull(Credentials.loadCredentials(prefs()));
        assertNotNull(loginDialog(main));
    }

    @Test
    public void demoButtonPicksAccountThenLogsInWithDemoPasswordAndCancelAsksAgain() throws Exception {
        MainActivity main = startMain();
        // Negative on the login dialog starts an account chooser for a result.
        click(loginDialog(main), AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // Cancelling the chooser brings the login dialog back.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(loginDialog(main));

        click(loginDialog(main), AlertDialog.BUTTON_NEGATIVE);
        picker = shadowOf(main).getNextStartedActivityForResult();
        String email = "peter.demo@gmail.com";
        // Returning an account name logs in under that name, and the drawer and first page come
        // from the gateway's demo entries.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        waitForTasks();
        assertEquals(email, ((TextView) main.findViewById(R.id.loginTextView)).getText().toString());
        assertEquals(Arrays.asList("Demo dom", "Demo byt"), drawer(main));
        assertTrue(lastUrl(main), lastUrl(main).endsWith("/online/DEMO-1"));
    }

    @Test
    public void demoLoginErrorShowsDialogWhoseTryAgainAsksForLogin() throws Exception {
        MainActivity main = startMain();
        click(loginDialog(main), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ""));
        waitForTasks();
        assertEquals(main.getString(R.string.error_title), shadowOf(alert()).getTitle());
        // The gateway's own message, sent with its error status.
        assertEquals("HTTP 400", message(alert()));
        // Try again on that error returns to the login dialog.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(loginDialog(main));
    }

    @Test
    public void pinResolverInjectsOneLineScriptAndPassesPageAnswerOn() throws Exception {
        WebView view = web(startMain());
        // Constructing the resolver registers it on the view under the name PinResolver.
        PinResolver resolver = new PinResolver(view);
        assertSame(resolver, shadowOf(view).getJavascriptInterface("PinResolver"));

        String[] answer = new String[1];
        resolver.load(view, pin -> answer[0] = pin);
        // The asset's lines are joined without separators, and the loaded URL must be exactly that
        // single line after the javascript: prefix.
        String script = String.join("", Files.readAllLines(Paths.get("src/main/assets/js/PinResolver.js")));
        assertEquals("javascript:" + script, shadowOf(view).getLastLoadedUrl());
        assertTrue(script.contains("PinResolver.showHTML("));

        ((PinResolver) shadowOf(view).getJavascriptInterface("PinResolver")).showHTML("<html>4711</html>");
        assertEquals("<html>4711</html>", answer[0]);
    }
}
