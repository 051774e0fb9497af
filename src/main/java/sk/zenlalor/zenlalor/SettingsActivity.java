/*
 * Shows the stored services of the current login in a list that the user can edit and reorder, and
 * saves every change back to preferences. onCreate reads the login name from the launching intent
 * and loads the PlcsStore for it. It then wires the adapter to an ItemTouchHelper, so drag
 * requests from the adapter reach the helper. Adapter changes arrive through plcsChanged and
 * rename results through OnPlcEdited; both save the full lists and set PlcsStore.changed. The
 * deactivate button clears the stored lists and credentials and closes the screen.
 */
package sk.zenlalor.zenlalor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import sk.zenlalor.zenlalor.dialogs.EditPlcDialog;
import sk.zenlalor.zenlalor.listview.OnStartDragListener;
import sk.zenlalor.zenlalor.listview.PlcSettingsAdapter;
import sk.zenlalor.zenlalor.listview.SimpleItemTouchHelperCallback;

/**
 * Activity for editing settings
 */
public class SettingsActivity extends AppCompatActivity implements PlcSettingsAdapter.ChangeListener, EditPlcDialog.PlcEditedInterface {
    public static final String CREDENTIALS_EXTRA =  "credentials";
    private ArrayList<PlcService> mPlcServices;
    private PlcSettingsAdapter mAdapter;
    private ArrayList<Plc> mPlcs;
    private RecyclerView plcRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private String mCredentialsName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // getExtras() must be non-null here, so the launching intent has to carry
        // CREDENTIALS_EXTRA.
        mCredentialsName = getIntent().getExtras().getString(CREDENTIALS_EXTRA);
        TextView loginTextView = (TextView) findViewById(R.id.loginTextView);
        loginTextView.setText(mCredentialsName);

        findViewById(R.id.buttonDeactivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeactivateClicked();
            }
        });

        PlcsStore plcStore = PlcsStore.loadPlcs(ZenlalorPreferences.getDomoPreferences(this), mCredentialsName);
        // With no matching store (another login, cleared data or unreadable data), both lists stay
        // null and the adapter receives null.
        if (plcStore != null) {
            mPlcs = plcStore.getPlcs();
            mPlcServices = plcStore.getPlcServices();
        }

        plcRecyclerView = (RecyclerView) findViewById(R.id.plcRecyclerView);
        plcRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PlcSettingsAdapter(mPlcServices, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // mItemTouchHelper is assigned further down in onCreate, which finishes before any
                // touch can start a drag.
                mItemTouchHelper.startDrag(viewHolder);
            }
        }, this);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(plcRecyclerView);

        plcRecyclerView.setAdapter(mAdapter);
    }

    private void onDeactivateClicked() {
        // Both stores use the same preferences; clearing the lists also sets PlcsStore.cleared.
        PlcsStore.clearPlcs(ZenlalorPreferences.getDomoPreferences(this));
        Credentials.clearCredentials(ZenlalorPreferences.getDomoPreferences(this));
        finish();
    }

    private void savePlcServices() {
        // mPlcs is saved unchanged alongside the edited services, so loadPlcs still finds both
        // lists.
        PlcsStore.savePlcs(ZenlalorPreferences.getDomoPreferences(this), mCredentialsName, mPlcs, mPlcServices);
        PlcsStore.changed = true;
    }

    @Override
    public void plcsChanged(ArrayList<PlcService> plcs) {
        // The adapter's list replaces ours before saving, so the saved order is the adapter's
        // order.
        mPlcServices = plcs;
        savePlcServices();
    }

    @Override
    public void showEditPlcDialog(PlcService plc) {
        EditPlcDialog editDialog = new EditPlcDialog(this, plc);
        editDialog.show(getFragmentManager(), "login_dialog");
    }

    @Override
    public void OnPlcEdited() {
        // The dialog has already set the extra name on the shared PlcService object, so only a
        // refresh and a save are needed.
        mAdapter.notifyDataSetChanged();
        savePlcServices();
    }
}
