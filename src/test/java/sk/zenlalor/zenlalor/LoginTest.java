/*
 * Covers logging in and loading PLCs and their services from the shared gateway. Each test builds
 * MainActivity and acts through the login dialog, stored credentials or callbacks fed in by hand.
 * After waiting for the gateway calls to end, it checks the saved preferences, the drawer's names,
 * the web view and any alert. The expected names, serials and hashes come from the gateway's data
 * file and change with it.
 */
package sk.zenlalor.zenlalor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 4: logging in and loading PLCs and their services from the gateway. */
public class LoginTest extends GatewayTestBase {

    @Test
    public void loginDialogGetsTokenSavesCredentialsAndFillsDrawer() throws Exception {
        MainActivity main = startMain();
        login(main, NAME, PASSWORD);

        // A successful login persists the credentials and closes the dialog; a failed one saves
        // nothing, as the next test checks.
        Credentials saved = Credentials.loadCredentials(prefs());
        assertEquals(NAME, saved.getName());
        assertEquals(PASSWORD, saved.getPassword());
        assertEquals(NAME, ((TextView) main.findViewById(R.id.loginTextView)).getText().toString());
        // These are the PLC names this account has in the gateway's data file.
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník"), drawer(main));
        assertNull(loginDialog(main));
    }

    @Test
    public void wrongPasswordShowsErrorWhoseButtonsAskAgainOrEndTheApp() throws Exception {
        MainActivity main = startMain();
        login(main, NAME, "wrong");
        AlertDialog error = alert();
        assertEquals(main.getString(R.string.wrong_password), message(error));
        // Positive on the error brings the login dialog back, and the failed attempt leaves no
        // credentials stored.
        click(error, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(loginDialog(main));
        assertNull(Credentials.loadCredentials(prefs()));

        login(main, NAME, "wrong again");
        // Negative on the second error ends the app; the looper is advanced half a second so any
        // delayed work runs before isFinishing is checked.
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedCredentialsLogInWithoutTheDialog() throws Exception {
        // With credentials already saved, MainActivity logs in by itself and shows no dialog, so
        // the test only has to wait for the calls.
        Credentials.saveCredentials(new Credentials("eva.kralova@example.sk", "chata2024"), prefs());
        MainActivity main = startMain();
        assertNull(loginDialog(main));
        waitForTasks();
        assertEquals("eva.kralova@example.sk", ((TextView) main.findViewById(R.id.loginTextView)).getText().toString());
        assertEquals(Arrays.asList("Chata", "Bazén"), drawer(main));
    }

    @Test
    public void servicesFillDrawerAndLastChosenOneOpensWithGatewayCookie() throws Exception {
        MainActivity main = startMain();
        login(main, NAME, PASSWORD);
        String firstUrl = lastUrl(main);
        // The first service loads straight after login; its URL ends with /online/ followed by its
        // serial.
        assertTrue(firstUrl, firstUrl.endsWith("/online/PLC-1001"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
        PlcService first = PlcsStore.loadPlcs(prefs(), NAME).getPlcServices().get(0);
        assertEquals(3, PlcsStore.loadPlcs(prefs(), NAME).getPlcServices().size());
        // The cookie is set on prod_url_core's domain.
        String domain = main.getString(R.string.prod_url_core).replaceAll("^\\.|:.*$", "");
        // The cookie carries the hash of the first stored service.
        assertEquals("zenlalor-gw=" + first.hash, CookieManager.getInstance().getCookie(domain));
        // Services are stored per account name, so the other account has nothing stored.
        assertNull(PlcsStore.loadPlcs(prefs(), "eva.kralova@example.sk"));

        // Writing the remembered serial directly makes the next start open that service instead of
        // the first one.
        prefs().edit().putString("last_chosen_plc_sn", "PLC-1003").commit();
        MainActivity again = startMain();
        waitForTasks();
        assertTrue(lastUrl(again).endsWith("/online/PLC-1003"));
    }

    @Test
    public void withNoVisibleServiceTheDrawerOpens() throws Exception {
        // On each line, the regex removes the text from {"sn": "PLC-2 up to the last closing
        // brace, with an optional comma; the test then expects that account to have no visible
        // service.
        writeData(ORIGINAL_DATA.replaceAll("\\{\"sn\": \"PLC-2.*\\},?", ""));
        Credentials.saveCredentials(new Credentials("eva.kralova@example.sk", "chata2024"), prefs());
        MainActivity main = startMain();
        waitForTasks();
        assertTrue(drawerOpens(main));
        // With nothing to show, the web view stays invisible and the drawer opens instead.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void phoneStatePermissionRationaleThenRefusalEndTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Denying the permission and asking for a rationale makes login show the rationale alert
        // before the permission request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        MainActivity main = startMain();
        login(main, NAME, PASSWORD);
        assertEquals(main.getString(R.string.permission_read_phone_state_rationale), message(alert()));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The shadow only records the request, so the denial is fed in by hand as the system would
        // deliver it.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permissions_not_granted_read_phone_state), message(alert()));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedServicesLoadOffersTryAgainFinishAndDeactivate() throws Exception {
        // With the permission denied, the service load waits for the permission result; that gap
        // is used to change the data file.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = startMain();
        login(main, NAME, PASSWORD);
        // The account goes away between /plc and /plc-services.
        writeData(ORIGINAL_DATA.replace(NAME, "someone.else@example.sk"));
        // Granting now lets the service load run against the changed data and fail.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTasks();
        AlertDialog error = alert();
        assertEquals(main.getString(R.string.loading_plcservices_error_msg), message(error));
        assertEquals(main.getString(R.string.try_again), error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(main.getString(R.string.finish_app_btn), error.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // Neutral is the third button, beside try again and finish; it clears the saved
        // credentials.
        click(error, AlertDialog.BUTTON_NEUTRAL);
        assertNull(Credentials.loadCredentials(prefs()));
        // Logged out: the next login is checked and saved anew, not run on the old token.
        writeData(ORIGINAL_DATA);
        login(main, "eva.kralova@example.sk", "chata2024");
        assertEquals("eva.kralova@example.sk", Credentials.loadCredentials(prefs()).getName());
        assertEquals("eva.kralova@example.sk", ((TextView) main.findViewById(R.id.loginTextView)).getText().toString());
        assertEquals(Arrays.asList("Chata", "Bazén"), drawer(main));
    }
}
