/*
 * Tests the settings screen reached from MainActivity: hiding, renaming and reordering services,
 * deactivation, and the rename dialog's cancel and rebuild cases. openSettings logs in and clicks
 * the settings button. It pauses the main activity as Android would when another one starts, then
 * builds SettingsActivity from the recorded intent. Tests can later resume MainActivity to check
 * that it picks up the changes. stored() reads what PlcsStore saved and marks the services that
 * are not visible.
 */
package sk.zenlalor.zenlalor;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: settings, and deactivating from them. */
public class SettingsTest extends GatewayTestBase {
    /**
     * Kept as controllers so tests can pause, resume and recreate the activities themselves.
     */
    ActivityController<MainActivity> main;
    ActivityController<SettingsActivity> settingsController;

    SettingsActivity openSettings() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        login(main.get(), NAME, PASSWORD);
        main.get().findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        settingsController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return settingsController.get();
    }

    static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (PlcService s : PlcsStore.loadPlcs(prefs(), NAME).getPlcServices())
            names.add(s.getName() + (s.isVisible() ? "" : " hidden"));
        return names;
    }

    static AlertDialog editDialog(SettingsActivity settings, int row) {
        // The edit dialog is a DialogFragment found under the same tag that the login dialog uses.
        rows((RecyclerView) settings.findViewById(R.id.plcRecyclerView)).get(row).findViewById(R.id.editButton).performClick();
        idle();
        return (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("login_dialog")).getDialog();
    }

    @Test
    public void settingsHideRenameAndReorderServicesAndTheDrawerFollows() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals(NAME, ((TextView) settings.findViewById(R.id.loginTextView)).getText().toString());
        assertTrue(settings.getSupportActionBar().isShowing());
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.plcRecyclerView);
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník"), names(list));

        View visibility = rows(list).get(2).findViewById(R.id.visibilityButton);
        // A selected visibility button means the service is shown; one click hides it, and the
        // change is saved at once.
        assertTrue(visibility.isSelected());
        visibility.performClick();
        assertFalse(visibility.isSelected());
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník hidden"), stored());

        AlertDialog edit = editDialog(settings, 0);
        TextView name = (TextView) edit.findViewById(R.id.plcNameTextView);
        assertEquals("Kotolňa", name.getText().toString());
        name.setText("Kotol");
        // Positive saves the new name to both the list and the store, and the third service stays
        // hidden.
        click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Kotol", "Garáž", "Skleník"), names(list));
        assertEquals(Arrays.asList("Kotol", "Garáž", "Skleník hidden"), stored());

        // The callback is not public on ItemTouchHelper, so it is read by reflection from the
        // helper that the list holds as its first item decoration.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder first = list.getChildViewHolder(rows(list).get(0));
        // Starting a drag marks the row hovered. Moving it onto row 1 swaps the first two services
        // in the store. clearView drops the row and removes the hover.
        drag.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(first.itemView.isHovered());
        drag.onMove(list, first, list.getChildViewHolder(rows(list).get(1)));
        drag.clearView(list, first);
        assertFalse(first.itemView.isHovered());
        assertEquals(Arrays.asList("Garáž", "Kotol", "Skleník hidden"), stored());

        settings.finish();
        // Resuming MainActivity refreshes the drawer from the store, and the drawer leaves out the
        // hidden service.
        main.resume();
        assertEquals(Arrays.asList("Garáž", "Kotol"), drawer(main.get()));
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void deactivateClearsLoginAndTheRestartedAppAsksForOne() throws Exception {
        SettingsActivity settings = openSettings();
        // Deactivate finishes settings and removes the account's stored PLCs and credentials.
        settings.findViewById(R.id.buttonDeactivate).performClick();
        assertTrue(settings.isFinishing());
        assertNull(PlcsStore.loadPlcs(prefs(), NAME));
        assertNull(Credentials.loadCredentials(prefs()));

        // On resume, MainActivity finds no login, starts SplashActivity and finishes itself; the
        // fresh instance built from Splash's intent asks for a login.
        main.resume();
        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        SplashActivity launcher = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertNotNull(loginDialog(again));
        assertFalse(again.isFinishing());
    }

    @Test
    public void cancelledRenameChangesNothing() throws Exception {
        SettingsActivity settings = openSettings();
        AlertDialog edit = editDialog(settings, 1);
        ((TextView) edit.findViewById(R.id.plcNameTextView)).setText("Dielňa");
        // Negative closes the dialog without saving, so both the list and the store keep the old
        // name and PlcsStore.changed, reset before the test, stays false.
        click(edit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(edit.isShowing());
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník"), names((RecyclerView) settings.findViewById(R.id.plcRecyclerView)));
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník"), stored());
        assertFalse(PlcsStore.changed);
    }

    @Test
    public void renameDialogRebuiltWithTheScreenClosesAndChangesNothing() throws Exception {
        openSettings();
        editDialog(settingsController.get(), 0);
        // After the activity is recreated, the rename dialog is not restored, and the list and
        // store keep their names.
        settingsController.recreate();
        idle();
        assertNull(settingsController.get().getFragmentManager().findFragmentByTag("login_dialog"));
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník"), names((RecyclerView) settingsController.get().findViewById(R.id.plcRecyclerView)));
        assertEquals(Arrays.asList("Kotolňa", "Garáž", "Skleník"), stored());
    }
}
