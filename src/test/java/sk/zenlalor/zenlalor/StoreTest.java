/*
 * Checks the storage rules of PlcsStore and Credentials against the app's shared preferences. PLC
 * lists are saved and loaded per login, and clearPlcs clears them for any login. A freshly loaded
 * service list is merged with the stored one by serial number. Credentials load only as a full
 * name and password pair.
 */
package sk.zenlalor.zenlalor;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The storage rules that jobs 2, 4, 9 and 10 rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * All three tests write to this one preference store; each test can start from empty
     * preferences because Robolectric builds a new application for each test.
     */
    final SharedPreferences prefs = ZenlalorPreferences.getDomoPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds a service keyed by serial number sn, with the extra name and visibility flag set by
     * the caller.
     */
    static PlcService service(String sn, String name, String extraName, boolean visible) {
        PlcService s = new PlcService(sn, "u" + sn, name, sn);
        s.setExtraName(extraName);
        s.setVisibility(visible);
        return s;
    }

    @Test
    public void plcsAreStoredPerLoginUntilCleared() {
        assertNull(PlcsStore.loadPlcs(prefs, "jan"));
        PlcsStore.savePlcs(prefs, "jan", new ArrayList<>(Arrays.asList(new Plc("Kotol", "1"))),
                new ArrayList<>(Arrays.asList(service("1", "Kotol", "K", false))));
        PlcsStore store = PlcsStore.loadPlcs(prefs, "jan");
        assertEquals("1", store.getPlcs().get(0).serialNumber);
        // getName gives the extra name "K", not the base name "Kotol", when an extra name is set.
        assertEquals("K", store.getPlcServices().get(0).getName());
        assertFalse(store.getPlcServices().get(0).isVisible());
        // A different login sees nothing, since the saved lists are tied to "jan".
        assertNull(PlcsStore.loadPlcs(prefs, "eva"));
        PlcsStore.clearPlcs(prefs);
        assertNull(PlcsStore.loadPlcs(prefs, "jan"));
    }

    @Test
    public void freshServicesTakeHiddenFlagsAndUserNamesBySerialNumber() {
        ArrayList<PlcService> old = new ArrayList<>(Arrays.asList(
                service("1", "Kotol", null, false), service("2", "Garáž", "Dielňa", true)));
        ArrayList<PlcService> fresh = new ArrayList<>(Arrays.asList(service("2", "Garáž", null, true),
                service("1", "Kotolňa", null, true), service("3", "Skleník", null, true)));
        // The merge fills in the fresh list in place and returns that same list, not a copy.
        assertSame(fresh, PlcsStore.getUpdatedList(old, fresh));
        // Traced: fresh sn 2 takes the stored extra name "Dielňa"; sn 1 had no extra name, so it
        // keeps the new name "Kotolňa" but takes the stored hidden flag; sn 3 is new and stays
        // visible.
        assertEquals("Dielňa", fresh.get(0).getName());
        assertEquals("Kotolňa", fresh.get(1).getName());
        assertFalse(fresh.get(1).isVisible());
        assertTrue(fresh.get(2).isVisible());
        // A null fresh list leaves the stored list in use.
        assertSame(old, PlcsStore.getUpdatedList(old, null));
    }

    @Test
    public void credentialsAreSavedAndClearedAndAHalfPairIsNoLogin() {
        Credentials.saveCredentials(new Credentials("jan", "heslo"), prefs);
        Credentials saved = Credentials.loadCredentials(prefs);
        assertEquals("jan", saved.getName());
        assertEquals("heslo", saved.getPassword());
        Credentials.clearCredentials(prefs);
        assertNull(Credentials.loadCredentials(prefs));
        // Only a password is written, with no name, so loadCredentials must treat this half pair
        // as no login.
        prefs.edit().putString(Credentials.PASSWORD_KEY, "heslo").commit();
        assertNull(Credentials.loadCredentials(prefs));
    }
}
