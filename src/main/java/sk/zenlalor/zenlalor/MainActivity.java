/*
 * Drives the app's single screen: a login, a list of PLC services in a right-side drawer, and a
 * web view showing the chosen service. Startup runs a chain of asynchronous callbacks. Stored or
 * entered credentials get a token, and the token gets the PLC list. The device identifier, after
 * the phone-state permission, gets the services, which fill the drawer and open the last chosen
 * one. A Handler then re-checks for changes every ten minutes while the activity is resumed,
 * restarting the chain on a change, and plcUrlMap keeps a per-service page stack that drives Back.
 */
package sk.zenlalor.zenlalor;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import sk.zenlalor.zenlalor.dialogs.LoginDialog;
import sk.zenlalor.zenlalor.listview.SidebarAdapter;
import sk.zenlalor.zenlalor.tasks.CheckTask;
import sk.zenlalor.zenlalor.tasks.GetDemoLoginTask;
import sk.zenlalor.zenlalor.tasks.GetPlcServicesTask;
import sk.zenlalor.zenlalor.tasks.GetPlcsTask;
import sk.zenlalor.zenlalor.tasks.GetTokenTask;
import sk.zenlalor.zenlalor.webview.ZenlalorWebView;
import sk.zenlalor.zenlalor.webview.PageLoadListener;

import static sk.zenlalor.zenlalor.ZenlalorPreferences.getDomoPreferences;

public class MainActivity extends AppCompatActivity implements LoginDialog.LoginDataEnteredInterface,
        GetTokenTask.GetTokenListener,
        GetPlcsTask.GetPlcsListener,
        GetPlcServicesTask.GetPlcServicesListener,
        StoreCredentialsInterface,
        PageLoadListener,
        CheckTask.CheckChangesListener,
        GetDemoLoginTask.GetDemoLoginListener {

    /**
     * Preference key for the serial number of the last PLC service tapped in the drawer;
     * setupSidebar opens that service first.
     */
    private static final String LAST_CHOSEN_PLC_SN = "last_chosen_plc_sn";
    /**
     * 600000 ms; both the polling period and the threshold onResume uses to decide whether a check
     * is overdue.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000;
    private ZenlalorWebView webView;
    private DrawerLayout drawerLayout;
    private LoginDialog mLoginDialog;
    private Credentials mCredentials;
    private TextView mLoginTextView;
    private View mSettingsButton;
    private String mUrlCore;
    private ArrayList<Plc> mPlcs;
    private ArrayList<PlcService> mPlcServices;
    private DeviceIdentifier mDeviceIdentifier;
    private IdentifierCallback mIdentifierCallback;
    /**
     * Lets getDeviceIdentifier hand the identifier back either at once or later from
     * onRequestPermissionsResult.
     */
    interface IdentifierCallback{
        void callback(DeviceIdentifier deviceIdentifier);
    }
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private static final int G_ACCOUNT_REQUEST_CODE = 2;
    private Token mToken;
    private RecyclerView mRecyclerView;
    private SidebarAdapter mAdapter;
    ItemTouchHelper mItemTouchHelper;
    /**
     * Created with the activity on the main thread, so posted checks run there and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by setupSidebar; onCheckObtained uses it to build the drawer only if it was never built.
     */
    private boolean mSidebarSetuped;
    /**
     * Time in ms of the last service load or check start; zero means none yet, and then onResume
     * schedules no check.
     */
    private long lastCheck;

    /**
     * The same Runnable instance is always posted, so removeCallbacks can cancel whatever is
     * pending.
     */
    private Runnable mCheckServicesRunnable = new Runnable() {
        @Override
        public void run() {
            tryCheckServices();
        }
    };
    /**
     * Per-service history of loaded URLs used as a stack with the newest on top; keys match by
     * PlcService equals and hashCode.
     */
    Map<PlcService, Deque<String>> plcUrlMap = new HashMap<PlcService, Deque<String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = (ZenlalorWebView) findViewById(R.id.webView);
        // Stays hidden until setupSidebar finds at least one visible service.
        webView.setVisibility(View.INVISIBLE);
        // Clears cookies left from a previous run before any service cookie is set; it takes the
        // web view's context, so webView must be assigned first.
        removeAllCookie();
        webView.setOnPageLoadedListener(this);
        mLoginTextView = (TextView) findViewById(R.id.loginTextView);
        mSettingsButton = findViewById(R.id.settingsButton);
        mRecyclerView = (RecyclerView) findViewById(R.id.sidebar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClicked();
            }
        });
        // Every task below gets this base URL, and setupCookie scopes the gateway cookie to it.
        mUrlCore = getString(R.string.prod_url_core);
        mCredentials = loadCredentials();
        // With no stored login the user is asked; otherwise the token step starts straight away.
        if (mCredentials == null) {
            showLoginDialog();
        } else {
            getToken(mCredentials);
        }
    }

    private void showLoginDialog() {
        mLoginDialog = new LoginDialog(this);
        // The dialog reports back through OnLoginDataEntered or OnDemoLoginEntered.
        mLoginDialog.show(getFragmentManager(), "login_dialog");
    }

    private void onSettingsClicked() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Only the account name is passed to the settings screen.
        intent.putExtra(SettingsActivity.CREDENTIALS_EXTRA, mCredentials.getName());
        startActivity(intent);
    }

    @Override
    public void OnLoginDataEntered(Credentials credentials) {
        getToken(credentials);
    }

    @Override
    public void OnDemoLoginEntered() {
        // Opens the account chooser limited to Google accounts; its result arrives in
        // onActivityResult under G_ACCOUNT_REQUEST_CODE.
        Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, true, null, null, null, null);
        startActivityForResult(googlePicker, G_ACCOUNT_REQUEST_CODE);
    }

    private void getToken(Credentials credentials) {
        // A held token that is still valid skips the request and goes straight to loading PLCs,
        // and the given credentials are then not used.
        if (mToken == null || !mToken.isValid())
            GetTokenTask.getToken(credentials, mUrlCore, this, this);
        else
            getPlcs();
    }

    @Override
    public void onTokenObtained(Token token, Credentials usedCredentials) {
        // Only the first successful login is adopted: it is saved unless it is the demo account
        // and becomes mCredentials, while later tokens keep the held login.
        if (mCredentials == null) {
            if (!usedCredentials.isDemo())
                saveCredentials(usedCredentials);
            mCredentials = usedCredentials;
        }
        mLoginTextView.setText(mCredentials.getName());
        // The token must be set before getPlcs, which reads mToken.
        setToken(token);
        getPlcs();
    }

    @Override
    public void onTokenError(Credentials usedCredentials, int errorStringId) {
        // Try again clears the stored login and PLCs and reopens the login dialog; the other
        // button finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(getString(errorStringId))
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onDeactivateClicked();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.finish_app_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishMainActivity();
                    }
                })
                .setIcon(R.drawable.appicon).show();
    }

    private void getPlcs() {
        GetPlcsTask.getPlcs(mToken, mUrlCore, this, this);
    }

    @Override
    public void onPlcsObtained(ArrayList<Plc> plcs) {
        mPlcs = plcs;
        // Services are requested only once a device identifier exists, which may wait for the
        // permission prompt.
        getDeviceIdentifier(new IdentifierCallback() {
            @Override
            public void callback(DeviceIdentifier deviceIdentifier) {
                getPlcServices(deviceIdentifier);
            }
        });
    }

    private void getPlcServices(DeviceIdentifier deviceIdentifier) {
        // The identifier's three fields go to the service request along with the token and the PLC
        // list.
        GetPlcServicesTask.getPlcServices(mToken, mPlcs, deviceIdentifier.vendorId, deviceIdentifier.deviceId, deviceIdentifier.deviceName, mUrlCore, this, this);
    }

    private void getDeviceIdentifier(IdentifierCallback identifierCallback) {
        // Once built, the identifier is reused and the callback runs synchronously.
        if (mDeviceIdentifier == null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the callback is parked and runs only after the user
                // grants it.
                requestReadPhoneStatePermission(identifierCallback);
            } else {
                createDeviceIdentifier();
                identifierCallback.callback(mDeviceIdentifier);
            }
        } else {
            identifierCallback.callback(mDeviceIdentifier);
        }
    }

    private void createDeviceIdentifier() {
        mDeviceIdentifier = new DeviceIdentifier();
        try {
            TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // mDeviceIdentifier is set before the try, so it is non-null even after a failure. Its
            // fields fill in order, so a call that throws leaves the later ones at their
            // empty-string defaults. For example, a failing getDeviceId leaves deviceId and
            // deviceName empty while vendorId holds the manufacturer.
            mDeviceIdentifier.vendorId = Build.MANUFACTURER;
            mDeviceIdentifier.deviceId = tm.getDeviceId();
            mDeviceIdentifier.deviceName = Build.MODEL;
        } catch (Exception e) {
            Log.d("", "" + e);
        }
    }

    private void requestReadPhoneStatePermission(IdentifierCallback identifierCallback) {
        // Kept for onRequestPermissionsResult; a newer request replaces an older callback.
        mIdentifierCallback = identifierCallback;

        // When the system says a rationale is due, the explanation dialog comes first and its only
        // button makes the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_request)
                    .setMessage(getString(R.string.permission_read_phone_state_rationale))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

                        }
                    })
                    .setIcon(R.drawable.active_online_icon).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only a single granted result goes on to build the identifier; a denial or an empty
        // result shows a dialog whose only button closes the activity.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // If request is cancelled, the result arrays are empty.

            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mIdentifierCallback != null) {
                    createDeviceIdentifier();
                    mIdentifierCallback.callback(mDeviceIdentifier);
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Permission Request")
                        .setMessage(getString(R.string.permissions_not_granted_read_phone_state))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishMainActivity();
                            }
                        })
                        .setIcon(R.drawable.appicon).show();
            }
        }
    }

    private void finishMainActivity() {
        // finish runs 400 ms later through a Handler on the main thread.
        new Handler().postDelayed(new Runnable() { public void run() {
            MainActivity.this.finish(); } }, 400);
    }

    @Override
    public void onPlcServicesObtained(ArrayList<PlcService> plcServices) {
        // The error dialog appears only when neither this response nor an earlier load has a list;
        // with an earlier list, a null response still goes through PlcsStore.getUpdatedList and a
        // redraw.
        if (plcServices == null
                && mPlcServices == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title)
                    .setMessage(getString(R.string.loading_plcservices_error_msg))
                    .setCancelable(false)
                    .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retries with the cached identifier, so the permission step is not
                            // repeated.
                            getPlcServices(mDeviceIdentifier);
                        }
                    })
                    .setNegativeButton(R.string.finish_app_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishMainActivity();
                        }
                    })
                    .setNeutralButton(R.string.deactivate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDeactivateClicked();

                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.appicon).show();
        }
        else {
            // The result of PlcsStore.getUpdatedList on the held and new lists becomes the held
            // list, and both PLC lists are then saved under the account name.
            mPlcServices = PlcsStore.getUpdatedList(mPlcServices, plcServices);
            setupSidebar();

            PlcsStore.savePlcs(getDomoPreferences(this), mCredentials.getName(), mPlcs, mPlcServices);

            // Counts this load as the latest check, so onResume measures the next interval from
            // here.
            lastCheck = System.currentTimeMillis();
            checkServicesIn(TEN_MINUTES);
        }
    }

    private void checkServicesIn(long milliseconds) {
        // Removing first keeps at most one check pending, whichever path scheduled it.
        mHandler.removeCallbacks(mCheckServicesRunnable);
        mHandler.postDelayed(mCheckServicesRunnable, milliseconds);
    }

    private void tryCheckServices() {
        // With no cached identifier the check goes through getDeviceIdentifier, which may prompt
        // for the permission.
        if (mDeviceIdentifier == null)
            getDeviceIdentifier(new IdentifierCallback() {
                @Override
                public void callback(DeviceIdentifier deviceIdentifier) {
                    checkServices(deviceIdentifier);
                }
            });
        else
            checkServices(mDeviceIdentifier);
    }

    private void checkServices(DeviceIdentifier deviceIdentifier) {
        // lastCheck is set before the request, so it records when the check started, not when it
        // answered.
        lastCheck = System.currentTimeMillis();
        CheckTask.checkServices(this, mUrlCore, this, mToken, lastCheck, mPlcs, deviceIdentifier.deviceId);
    }

    @Override
    public void onCheckObtained(boolean change) {
        // A reported change reloads the PLCs, and onPlcServicesObtained then redraws the drawer
        // and schedules the next check; without a change the next check is scheduled here.
        if (change)
            getPlcs();
        else
        {
            if (!mSidebarSetuped)
                setupSidebar();
            checkServicesIn(TEN_MINUTES);
        }
    }

    @Override
    public void onCheckError(int responseCode, int errorStringId) {
        // A 401 response drops the stored login and asks for a new one; other errors post no new
        // check here.
        if (responseCode == 401)
            onDeactivateClicked();
    }

    private void setupSidebar() {
        mSidebarSetuped = true;
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // The drawer shows only visible services, and click positions index this filtered list
        // through the adapter.
        final ArrayList<PlcService> cleanedPlcServices = removeHiddenPlcs(mPlcServices);
        // The adapter is created on the first call and afterwards is only given the new list.
        if (mAdapter == null) {
            mAdapter = new SidebarAdapter(cleanedPlcServices, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row's layout position indexes the adapter's current list, and the
                    // service's serial number is stored so the next redraw reopens it.
                    int pos = mRecyclerView.getChildLayoutPosition(v);
                    PlcService plc = mAdapter.getPlcServices().get(pos);
                    onPlcClicked(v, plc);
                    storeLastPlc(plc.serialNumber);
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }
        else {
            mAdapter.setPlcServices(cleanedPlcServices);
        }

        if (cleanedPlcServices.size() > 0) {
            webView.setVisibility(View.VISIBLE);
            PlcService lastPlcService = null;
            String lastPlcServiceSN = getLastPlc();
            // The stored serial number is looked up among visible services; if it belongs to a
            // service now hidden or removed, the first visible service opens instead.
            if (lastPlcServiceSN != null){
                for (PlcService plcService : cleanedPlcServices) {
                    if (lastPlcServiceSN.equals(plcService.serialNumber)) {
                        lastPlcService = plcService;
                        break;
                    }
                }
            }

            if (lastPlcService != null)
                onPlcClicked(null, lastPlcService);
            else if (cleanedPlcServices.size() > 0) {
                PlcService plc = cleanedPlcServices.get(0);
                onPlcClicked(null, plc);
            }
        }
        else {
            // With no visible services the web view is hidden and the drawer opened.
            webView.setVisibility(View.INVISIBLE);
            showSidebar();
        }
    }

    private ArrayList<PlcService> removeHiddenPlcs(ArrayList<PlcService> plcServices) {
        ArrayList<PlcService> cleanedPlcServices = new ArrayList<>();
        // Keeps the original order and leaves the input list unchanged.
        for (int i = 0 ; i < plcServices.size() ; i ++) {
            PlcService plcService = plcServices.get(i);
            if (plcService.isVisible())
                cleanedPlcServices.add(plcService);
        }
        return cleanedPlcServices;
    }

    private String getLastPlc() {
        return getDomoPreferences(this).getString(LAST_CHOSEN_PLC_SN, null);
    }

    private void storeLastPlc(String serialNumber) {
        getDomoPreferences(this).edit().putString(LAST_CHOSEN_PLC_SN, serialNumber).commit();
    }

    private void onPlcClicked(View v, PlcService plc) {
        // v is null when setupSidebar opens the service rather than a tap.
        mAdapter.onItemClicked(v, plc);
        // A service with history resumes at its most recent page; otherwise its cookie is set
        // first and its start URL loaded.
        if (plcUrlMap.containsKey(plc)) {
            webView.loadServiceUrl(plcUrlMap.get(plc).peek(), plc);
        } else {
            setupCookie(plc.hash);
            webView.loadServiceUrl(plc.url, plc);
        }
        // Closes the drawer one second after the load starts.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSidebar();
            }
        }, 1000);
    }
    private void removeAllCookie(){
        CookieSyncManager.createInstance(this.webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
    private void setupCookie(String hash) {
        CookieSyncManager.createInstance(this.webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is scoped to the core URL with path /, as zenlalor-gw=<hash>; path=/.
        cookieManager.setCookie(mUrlCore, "zenlalor-gw=" + hash + "; path=/");
        CookieSyncManager.getInstance().sync();
    }

    private void showSidebar() {
        // The drawer is attached on the right, so opening, closing and checking it all use
        // Gravity.RIGHT.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }
    private boolean isSidebarOpened(){
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    private void hideSidebar() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void setToken(Token token) {
        mToken = token;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change, whether focus was gained or lost.
        ActivityUtils.setFullScreen(getWindow().getDecorView());
    }

    @Override
    public void saveCredentials(Credentials credentials) {
        Credentials.saveCredentials(credentials, getDomoPreferences(this));
    }

    @Override
    public Credentials loadCredentials() {
        return Credentials.loadCredentials(getDomoPreferences(this));
    }

    @Override
    public void onBackPressed() {
        PlcService service = webView.getSelectedService();
        // Back steps through history only when the service has more than two entries. For example,
        // a stack of c, b, a with c on top pops c and loads b. A second Back then opens the
        // drawer, or leaves as usual if the drawer is open.
        if (service == null || !(plcUrlMap.containsKey(service)) || plcUrlMap.get(service).size() <= 2) {
            if (!isSidebarOpened())
                showSidebar();
            else
                super.onBackPressed();
        } else {
            plcUrlMap.get(service).pop();
            // Reloading the new top does not push it again, since onPageLoaded skips a URL equal
            // to the top.
            webView.loadServiceUrl(plcUrlMap.get(service).peek(), service);
        }
    }

    @Override
    public void onPageLoaded(PlcService service, String url) {
        if (!plcUrlMap.containsKey(service)) {
            plcUrlMap.put(service, new ArrayDeque<String>());
        }
        // A URL equal to the current top or containing in?userUid is not pushed, so reloads and
        // those pages add no history.
        if (!(url.equals(plcUrlMap.get(service).peek()) || url.contains("in?userUid"))) {
            plcUrlMap.get(service).push(url);
        }
    }

    @Override
    public void onPageError(final PlcService service, final String url) {
        // The page stays hidden while the dialog is up; retry shows it again and reloads the
        // failed URL for the same service.
        webView.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.loading_error_msg);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                webView.setVisibility(View.VISIBLE);
                webView.loadServiceUrl(url, service);
            }
        });
        builder.create().show();
    }

    @Override
    protected void onPause() {
        // No check runs while paused; onResume reschedules from lastCheck.
        mHandler.removeCallbacks(mCheckServicesRunnable);
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        webView.onResume();
        webView.resumeTimers();

        // cleared sends the user back to the splash screen and ends this activity.
        if (PlcsStore.cleared)
        {
            PlcsStore.cleared = false;
            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        // After the stored lists change, they are reloaded for this account, history of now hidden
        // services is dropped and the drawer is redrawn.
        if (PlcsStore.changed)
        {
            PlcsStore storedPlcs = PlcsStore.loadPlcs(getDomoPreferences(this), mCredentials.getName());
            if (storedPlcs != null)
            {
                mPlcs = storedPlcs.getPlcs();
                mPlcServices = storedPlcs.getPlcServices();
            }

            // Iterates over a copy of the keys so removing entries from plcUrlMap does not disturb
            // the loop.
            ArrayList<PlcService> list = new ArrayList<>(plcUrlMap.keySet());
            for(PlcService s : list)
            {
                if (!s.isVisible() && plcUrlMap.containsKey(s))
                    plcUrlMap.remove(s);
            }
            setupSidebar();
            PlcsStore.changed = false;
        }

        if (lastCheck > 0)
        {
            // An overdue check runs now; otherwise the rest of the interval is waited, so a check
            // started 7 minutes ago runs next in 3 minutes.
            long lastCheckDelta = System.currentTimeMillis() - lastCheck;
            if (lastCheckDelta > TEN_MINUTES)
                tryCheckServices();
            else
                checkServicesIn(TEN_MINUTES - lastCheckDelta);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code returns to the login dialog.
        if (requestCode == G_ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK) {
            // The chosen account's name is sent to get demo login details, answered in
            // onDemoLoginObtained or onDemoLoginError.
            String accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            GetDemoLoginTask.getDemoLogin(accountEmail, mUrlCore, this, this);
        }
        else
        {
            showLoginDialog();
        }
    }

    @Override
    public void onDemoLoginObtained(String name, String password) {
        Credentials credentials = new Credentials(name, password);
        // Demo details take the same token path, and onTokenObtained skips saving them when isDemo
        // matches their name.
        getToken(credentials);
    }

    @Override
    public void onDemoLoginError(String errorMessage) {
        // Hides the page, and the retry button only reopens the login dialog.
        webView.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_title);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoginDialog();
            }
        });
        builder.create().show();
    }

    /**
     * Defaults are empty strings, which is what the service request gets for any field
     * createDeviceIdentifier could not fill.
     */
    class DeviceIdentifier {
        String vendorId = "";
        String deviceId = "";
        String deviceName = "";
    }

    private void onDeactivateClicked() {
        // Stored PLC lists and credentials are both wiped from the preference file.
        PlcsStore.clearPlcs(getDomoPreferences(this));
        Credentials.clearCredentials(getDomoPreferences(this));
        // The login and token held in memory go too, so the next login is checked, shown and saved.
        mCredentials = null;
        mToken = null;
        showLoginDialog();
    }
}
