/*
 * Drives a device self-diagnostics run from the main screen. It registers a fixed set of test
 * descriptors, filters them into an active list in a background task, shows them as cards, and
 * runs the selected ones one at a time as child activities. Each child's result comes back through
 * onActivityResult to ActivityResultTask, which records it off the UI thread and then calls
 * runNextTest again. The cycle advances one result at a time until no unfinished selection is left
 * or a failure stops it. The outcome flags allPassed and warningReturned are shared across those
 * steps and decide the colored result snackbar. Permission answers, a configuration broadcast,
 * preference changes and returning from the configure or settings screens all rebuild the active
 * list through LoadTestsTask.
 */
package com.symbol.selfdiagnostics.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.ConfigManager;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.StatusCodes;
import com.symbol.selfdiagnostics.TestGroup;
import com.symbol.selfdiagnostics.adapters.TestDisplayAdapter;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate to a listener bound to the current activity instance; being static, it keeps
     * pointing at that instance until the next onCreate replaces it.
     */
    public static View.OnClickListener cardClickListener;
    private Dialog exitDialog;
    /**
     * Adapter position of the last tapped card, written by CardClickListener before the test
     * lookup.
     */
    public int clickedPosition;
    Snackbar resultSnackbar;
    Button runButton;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter cardAdapter;
    /**
     * When true, the next finished LoadTestsTask starts a test cycle; refreshAfterLoad clears it
     * before starting so the cycle begins only once.
     */
    private boolean cyclePending = false;
    /**
     * Cycle outcome flags, reset at each cycle start and written from ActivityResultTask's
     * background step: allPassed goes false on a result of 103, and warningReturned goes true on
     * 106. Together they pick the snackbar text and color, and allPassed also decides whether
     * later tests still run.
     */
    private boolean allPassed = true;
    private boolean warningReturned = false;
    /**
     * Matched in onRequestPermissionsResult so only answers to requestPermissions are handled
     * there.
     */
    int permissionRequestCode = 1;
    /**
     * Requested together at startup; the run button and settings checks test only four of these,
     * leaving out ACCESS_FINE_LOCATION.
     */
    String[] requiredPermissions = new String[]{

            READ_EXTERNAL_STORAGE,
            ACCESS_FINE_LOCATION,
            WRITE_EXTERNAL_STORAGE,
            READ_PHONE_STATE,
            RECORD_AUDIO,

    };
    /**
     * Listens for the local config_complete broadcast. It is registered in onResume and
     * unregistered in onPause, so it only fires while this activity is in the foreground.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.logMessage("RECEIVED: config_complete", false);
            // Makes onPrepareOptionsMenu run again, so the admin-only items follow the current
            // admin mode.
            invalidateOptionsMenu();
            startSetup(true);
        }
    };

    /**
     * With cleanSetup true it refills the test registry and rebuilds the active list in the
     * background. Either way it makes the run button visible, which is how the button reappears
     * after onCreate hid it.
     */
    private void startSetup(boolean cleanSetup) {

        if (cleanSetup) {
            // Must come before LoadTestsTask, which filters whatever DiagnosticTest.getTests
            // returns at that point.
            loadTestSuites();
            new LoadTestsTask().execute();
        }

        if (this.runButton.getVisibility() != Button.VISIBLE) {
            App.logMessage("Showing Run Button - Setup UI", false);
            runButton.setVisibility(Button.VISIBLE);
        }
    }

    private void openPermissionSettings() {
        Toast.makeText(getApplicationContext(), "App requires all permissions to run, please enable in settings", Toast.LENGTH_LONG).show();
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
    }

    /**
     * Builds a new adapter over App.activeTests each time instead of notifying the old one, so a
     * replaced active list is picked up. The recycler view may still be null if onCreate stopped
     * early.
     */
    private void refreshAdapter() {

        this.cardAdapter = new TestDisplayAdapter(App.activeTests);

        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(this.cardAdapter);
        }

    }

    /**
     * Starts a cycle only when the selection map holds at least one entry; with none it goes
     * straight to the no-test-selected snackbar. A second press while a run is in progress only
     * logs, so no second launch chain is started from here.
     */
    private void startTestCycle() {
        DiagnosticTest.resetRunningTests();
        if (DiagnosticTest.getSelectionMap().size() != 0) {
            this.allPassed = true;
            this.warningReturned = false;

            if (DiagnosticTest.isRunInProgress()) {
                App.logMessage("Test Cycle already in progress, please standby...", false);
            } else {
                // Set before the first launch so that onPause hides the run button and
                // ActivityResultTask knows to continue the chain.
                DiagnosticTest.setRunInProgress(true);
                runNextTest();
            }


        } else {
            showResultSnackbar();
        }
    }

    /**
     * Clears the registry and registers eight test descriptors, each built by a test activity's
     * static factory. Called from onCreate and from startSetup(true).
     */
    private void loadTestSuites() {

        DiagnosticTest.clearTests();
        DiagnosticTest.registerTest(ScannerTestActivity.describePlugin());
        DiagnosticTest.registerTest(com.symbol.selfdiagnostics.activities.ButtonTestActivity.createPluginInfo());
        DiagnosticTest.registerTest(TouchTestActivity.buildPlugin());
        DiagnosticTest.registerTest(com.symbol.selfdiagnostics.activities.BluetoothTestActivity.createPluginInfo());
        DiagnosticTest.registerTest(WifiTestActivity.buildPlugin());
        DiagnosticTest.registerTest(BatteryTestActivity.createPluginInfo());
        DiagnosticTest.registerTest(WWanTestActivity.buildPlugin());
        DiagnosticTest.registerTest(com.symbol.selfdiagnostics.activities.AudioTestActivity.createDescriptor());

    }

    /**
     * Creates a fresh indefinite snackbar on every call and stores it in resultSnackbar, so the
     * run button can dismiss it before a new cycle.
     */
    private void showResultSnackbar() {

        App.logMessage("Showing Result Dialog: AllPassed?: " + String.valueOf(allPassed) + " WarningReturned?: " + String.valueOf(warningReturned), false);

        resultSnackbar = Snackbar.make(this.findViewById(R.id.main_content), "", Snackbar.LENGTH_INDEFINITE);

        resultSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.zebraYellow));

        resultSnackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultSnackbar != null) {
                    resultSnackbar.dismiss();
                }
            }
        });

        // Dismissal is where the run button comes back after a cycle, whether the snackbar was
        // closed by its own action or by the run button.
        resultSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (runButton.getVisibility() != Button.VISIBLE) {
                    App.logMessage("Showing Run Button - RunNextTest - Failures", false);
                    runButton.setVisibility(Button.VISIBLE);
                }

                // The activity closes on acknowledgement only when the close_on_result_acknowledge
                // preference parses as true and the cycle ended with every test passed and no
                // warning. A failed or warned cycle stays open.
                if (Boolean.parseBoolean(App.getPreference("close_on_result_acknowledge"))) {
                    if (allPassed && !warningReturned)
                        MainActivity.this.finish();
                }

            }

            @Override
            public void onShown(Snackbar snackbar) {

            }
        });
        // Enlarges and centers the snackbar's own text view so a message of up to eight lines
        // stays readable.
        TextView tv = resultSnackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextSize(20);
        tv.setMaxLines(8);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);


        // There are four outcomes: nothing selected, all passed, passed with a warning, or failed.
        // allPassed is checked before warningReturned, so a failure wins even if a warning also
        // came back. Background colors are applied after show, on the view the snackbar already
        // owns.
        if (DiagnosticTest.getSelectionMap().size() != 0) {
            if (allPassed) {
                if (!warningReturned) {
                    resultSnackbar.setText(R.string.test_seq_passed_message);
                    tv.setTextColor(ContextCompat.getColor(this, R.color.zebraWhite));
                    resultSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.zebraWhite));
                    resultSnackbar.show();
                    resultSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.zebraGreen));
                } else {
                    resultSnackbar.setText(R.string.test_seq_warn_message);
                    tv.setTextColor(ContextCompat.getColor(this, R.color.zebraBlack));
                    resultSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.zebraBlack));
                    resultSnackbar.show();
                    resultSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.zebraYellow));
                }
            } else {
                resultSnackbar.setText(R.string.test_seq_failed_message);
                tv.setTextColor(ContextCompat.getColor(this, R.color.zebraWhite));
                resultSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.zebraYellow));
                resultSnackbar.show();
                resultSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.zebraBlack));
            }
        } else {
            resultSnackbar.setText(R.string.no_test_selected_message);
            tv.setTextColor(ContextCompat.getColor(this, R.color.zebraWhite));
            resultSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.zebraYellow));
            resultSnackbar.show();
            resultSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.zebraBlack));
        }

    }

    /**
     * Returns true below API 23, when context or permissions is null, or for an empty array;
     * otherwise it returns false at the first permission not granted.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The answer arrives in onRequestPermissionsResult with permissionRequestCode. When everything
     * is already granted, no request is made and that callback does not run.
     */
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }
    }

    /**
     * Picks the first sequence in the selection map whose entry is still false, in the map's
     * iteration order, and launches that test. When none is left, or a failure occurred and
     * continue_testing_on_failure is not true, it ends the cycle instead. Example: sequences 1, 2
     * and 3 are selected and test 1 returns 103, so allPassed becomes false. With the preference
     * off, the next call ends the cycle and shows the failed snackbar; with it on, test 2 starts.
     */
    public void runNextTest() {

        int nextTest = -1;

        if (this.allPassed || Boolean.parseBoolean(App.getPreference("continue_testing_on_failure"))) {

            for (int i : DiagnosticTest.getSelectionMap().keySet()) {
                if (DiagnosticTest.getSelectionMap().get(i) == false) {
                    nextTest = i;
                    break;
                }
            }


            if (nextTest != -1) {
                DiagnosticTest nextTestPlugin = DiagnosticTest.findTestBySequence(nextTest);


                try {
                    App.logMessage("Running Test: " + nextTestPlugin.getKey(), false);
                    if (nextTestPlugin.getKey().equalsIgnoreCase("wifitest")) {

                        // Records the Wi-Fi radio state once per cycle, before the first wifitest
                        // run. A value of -1 means not yet recorded and 1 means recorded; both
                        // cycle-end branches put it back to -1.
                        if (App.wifiRadioPreTestReset == -1) {

                            App.logMessage("Setting wifiRadioPreTestReset", false);
                            App.logMessage("Setting wifiRadioPreTestState", false);

                            final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            App.wifiRadioPreTestState = manager.isWifiEnabled();

                            App.logMessage("wifiRadioPreTestState: " + App.wifiRadioPreTestState, false);
                            App.wifiRadioPreTestReset = 1;
                        } else {
                            App.logMessage("wifiRadioPreTestState: " + App.wifiRadioPreTestState, false);
                        }
                    }

                    // Sets status 101 and interactive before launching, so the card list refreshed
                    // next shows the test's new state.
                    nextTestPlugin.setStatus(101);
                    nextTestPlugin.setInteractive(true);


                    if (cardAdapter != null) {
                        cardAdapter.notifyDataSetChanged();
                    }

                    // The sequence doubles as the request code, so onActivityResult treats every
                    // code other than CONFIGURE_REQUEST and SETTINGS_REQUEST as a test result.
                    // Test sequences must therefore differ from those two codes.
                    startActivityForResult(nextTestPlugin.createIntent(), nextTestPlugin.getSequence());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                // Normal cycle end: clears the Wi-Fi marker and the selections, refreshes the
                // cards, shows the outcome and starts the history log writer on its own thread.
                App.logMessage("Test Cycle Complete", false);
                App.wifiRadioPreTestReset = -1;
                DiagnosticTest.resetSelections();
                if (cardAdapter != null) {
                    cardAdapter.notifyDataSetChanged();
                }
                showResultSnackbar();
                new ConfigManager.HistoryLogWriter(App.getExternalDir()).start();
            }
        } else {
            // Same ending, reached when a failure stopped the cycle before all selections ran.
            App.logMessage("Test Cycle Complete", false);
            App.wifiRadioPreTestReset = -1;
            DiagnosticTest.resetSelections();
            if (cardAdapter != null) {
                cardAdapter.notifyDataSetChanged();
            }
            showResultSnackbar();
            new ConfigManager.HistoryLogWriter(App.getExternalDir()).start();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // The configure and settings screens may change which tests are enabled, so returning from
        // them rebuilds the active list instead of processing a test result.
        if (requestCode != StatusCodes.CONFIGURE_REQUEST && requestCode != StatusCodes.SETTINGS_REQUEST) {
            new ActivityResultTask(requestCode, resultData).execute();
        } else {
            new LoadTestsTask().execute();
        }

    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press first; otherwise a non-cancelable confirmation
        // dialog decides whether to leave.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else
        {
            exitDialog = new Dialog(this);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.custom_dialog);
            exitDialog.setCancelable(false);

            TextView heading = exitDialog.findViewById(R.id.txt_dia1);
            TextView body = exitDialog.findViewById(R.id.txt_dia2);
            Button yesButton = exitDialog.findViewById(R.id.btn_yes);
            Button noButton = exitDialog.findViewById(R.id.btn_no);


            heading.setText(getResources().getString(R.string.app_name_title));
            body.setText(getResources().getString(R.string.exit_app_message));

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.cancel();
                    MainActivity.super.onBackPressed();
                    MainActivity.this.finish();
                    // Kills the whole process, so static state such as the DiagnosticTest registry
                    // and the App fields starts fresh on the next launch.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.cancel();
                }
            });

            exitDialog.show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any view is set up when App.isDeviceSecured fails; onResume repeats the
        // check.
        if (!App.isDeviceSecured(this))
        {
            Log.d("SESReceiver ", "Device is not symbol secured!");
            App.logMessage("Device is not symbol secured!",true);
            this.finish();
        }
        else
        {


            // Only the exact strings true and false change the stored admin_mode; any other value
            // leaves it as it was. commit writes synchronously, so the value is stored before the
            // menu is prepared.
            if (this.getIntent().hasExtra("ADMIN_MODE")) {

                if ("true".equals(this.getIntent().getStringExtra("ADMIN_MODE"))) {
                    App.prefs.edit().putString("admin_mode", "true").commit();
                }

                if ("false".equals(this.getIntent().getStringExtra("ADMIN_MODE"))) {
                    App.prefs.edit().putString("admin_mode", "false").commit();
                }

            }

            broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

            // The theme is applied before setContentView so the inflated layout uses it.
            setTheme(R.style.MyMaterialTheme);
            setContentView(R.layout.activity_main);

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            TextView title = findViewById(R.id.toolbar_title);
            title.setText(R.string.app_name_title);

            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            recyclerView = findViewById(R.id.main_recycler_view);
            recyclerView.setHasFixedSize(false);
            LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(this);
            recyclerView.setLayoutManager(layoutManager);

            cardClickListener = new CardClickListener(this);

            runButton = findViewById(R.id.run_button);


            // Hidden until setup finishes; startSetup or a dismissed result snackbar shows it
            // again.
            if (runButton.getVisibility() != Button.GONE) {
                App.logMessage("Hiding Run Button - onCreate", false);

                runButton.setVisibility(Button.GONE);
            }


            runButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On API 23 and up, a cycle starts only when the storage, phone state and
                    // audio permissions are granted; otherwise the app details settings screen
                    // opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                            // A snackbar still showing from the last cycle is dismissed before the
                            // new cycle starts.
                            if (resultSnackbar != null) {
                                resultSnackbar.dismiss();
                            }

                            startTestCycle();

                        } else {
                            openPermissionSettings();
                        }
                    } else {
                        if (resultSnackbar != null) {
                            resultSnackbar.dismiss();
                        }
                        startTestCycle();
                    }
                }
            });

            // Fills the registry before reading the configuration and asking for permissions; the
            // permission answer then triggers startSetup(true).
            loadTestSuites();
            new ConfigManager.ReadConfigTask(this).execute(new String[0]);

            requestPermissions();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_drawer, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the manager reference; the receiver itself was already removed in onPause.
        if (broadcastManager != null) {
            broadcastManager = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, including ids not handled here.
        switch (item.getItemId()) {
            case R.id.nav_configure:

                Intent intent = new Intent(MainActivity.this, com.symbol.selfdiagnostics.activities.TestConfigActivity.class);
                startActivityForResult(intent, StatusCodes.CONFIGURE_REQUEST);
                break;

            case R.id.nav_settings:
                // Settings needs the same four permissions as the run button on API 23 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        intent = new Intent(MainActivity.this, com.symbol.selfdiagnostics.activities.SettingsActivity.class);
                        startActivityForResult(intent, StatusCodes.SETTINGS_REQUEST);
                    } else {
                        openPermissionSettings();
                    }
                } else {
                    intent = new Intent(MainActivity.this, com.symbol.selfdiagnostics.activities.SettingsActivity.class);
                    startActivityForResult(intent, StatusCodes.SETTINGS_REQUEST);
                }


                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While a test activity covers this screen the run button is hidden, so a cycle cannot be
        // restarted until the current one ends.
        if (DiagnosticTest.isRunInProgress() && runButton.getVisibility() != View.GONE) {
            App.logMessage("Hiding Run Button - onPause", false);
            runButton.setVisibility(View.GONE);
        }

        // Pairs with the registration in onResume.
        broadcastManager.unregisterReceiver(configReceiver);

        if (App.prefs != null) {
            App.prefs.unregisterOnSharedPreferenceChangeListener(this);
        }


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only turns the items on; outside admin mode they keep the visibility the menu resource
        // gives them.
        if (App.isAdminMode()) {
            menu.findItem(R.id.nav_configure).setVisible(true);
            menu.findItem(R.id.nav_settings).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == permissionRequestCode) {
            for (int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];

                // The settings screen opens for the first denied permission, and the loop stops,
                // when the system will not show a rationale or when the permission is audio,
                // storage or phone state. A denied ACCESS_FINE_LOCATION that still allows a
                // rationale opens nothing, and the loop goes on. Example: if only location is
                // denied and a rationale is available, no settings screen appears.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permission);
                    } else {
                        showRationale = false;
                    }

                    if (!showRationale) {
                        openPermissionSettings();
                        break;
                    } else {
                        if (RECORD_AUDIO.equals(permission)) {
                            openPermissionSettings();
                            break;
                        } else if (WRITE_EXTERNAL_STORAGE.equals(permission)) {
                            openPermissionSettings();
                            break;
                        } else if (READ_EXTERNAL_STORAGE.equals(permission)) {
                            openPermissionSettings();
                            break;
                        } else if (READ_PHONE_STATE.equals(permission)) {
                            openPermissionSettings();
                            break;
                        }
                    }
                }

            }

            // Runs regardless of what was granted, so the run button appears even with permissions
            // missing; the run button's own check covers that case.
            startSetup(true);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!App.isDeviceSecured(this))
        {
            Log.d("SESReceiver ", "Device is not symbol secured!");
            App.logMessage("Device is not symbol secured!",true);
            this.finish();
        }
        else {

            broadcastManager.registerReceiver(configReceiver, new IntentFilter("config_complete"));


            // Rebuilds the card list on every resume, so results recorded while a test activity
            // was on top are shown.
            refreshAdapter();

            // During a cycle the run button stays hidden. Otherwise startSetup(false) only
            // restores the button, without reloading tests.
            if (!DiagnosticTest.isRunInProgress()) {
                startSetup(false);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change rebuilds the active list, which also clears selections and the
        // run-in-progress flag.
        new LoadTestsTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Layout manager installed on the recycler view in onCreate; both constructors pass straight
     * to LinearLayoutManager.
     */
    public class LinearLayoutManagerWrapper extends LinearLayoutManager {


        public LinearLayoutManagerWrapper(final Context context) {
            super(context);
        }


        public LinearLayoutManagerWrapper(final Context context, final int orientation, final boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        // Ignores IndexOutOfBoundsException raised while laying out children.
        @Override
        public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
            // The stack trace is printed and the layout pass returns without rethrowing.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (final IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles one test activity's result: the parsing runs on a background thread, and the cycle
     * continues on the UI thread in onPostExecute.
     */
    private class ActivityResultTask extends AsyncTask<String, Void, Integer> {

        /**
         * Holds the finished test's sequence, since tests are launched with their sequence as the
         * request code.
         */
        private int requestCode;
        private Intent resultData;

        public ActivityResultTask(int requestCode, Intent resultData) {
            this.requestCode = requestCode;
            this.resultData = resultData;
        }

        /**
         * Returns the code from DiagnosticTest.processResults, or -100 when that call throws, and
         * folds 103 and 106 into the cycle's outcome flags.
         */
        protected Integer processResult(String... args) {

            int processedResult = -1;

            try {
                processedResult = DiagnosticTest.processResults(resultData, requestCode, true);

            } catch (Exception ex) {
                ex.printStackTrace();
                processedResult = -100;
            }
            if (processedResult == 103) {
                allPassed = false;
            }

            if (processedResult == 106) {
                warningReturned = true;
            }

            return processedResult;
        }

        protected void finishResult(Integer result) {

            if (cardAdapter != null) {
                cardAdapter.notifyDataSetChanged();
            }

            App.logMessage("ActivityResult Processed", false);
            App.logMessage("Processed Result: " + result, false);

            // A result that arrives outside a running cycle only refreshes the cards.
            if (DiagnosticTest.isRunInProgress()) {
                App.logMessage("Test Cycle in progress, starting next test...", false);

                // Codes 105 and -100 abort the cycle: selections are reset and the run button
                // returns, but no result snackbar or history log is produced. Any other code moves
                // on to the next test.
                if (result != 105 && result != -100) {
                    runNextTest();
                } else {
                    DiagnosticTest.resetSelections();
                    if (cardAdapter != null) {
                        cardAdapter.notifyDataSetChanged();
                    }

                    if (runButton.getVisibility() != Button.VISIBLE) {
                        App.logMessage("Showing Run Button - Process results async - onPost", false);
                        runButton.setVisibility(Button.VISIBLE);
                    }
                }
            }

        }

        @Override
        protected Integer doInBackground(String... params) {
            return processResult(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishResult(result);
        }
    }

    /**
     * Rebuilds the active test list from the registry on a background thread, then swaps in a
     * fresh adapter on the UI thread.
     */
    private class LoadTestsTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean loadTests(String... args) {

            // Clears running tests, selections and the run flag first, so a reload also abandons
            // any cycle that was under way.
            DiagnosticTest.clearRunningTests();
            DiagnosticTest.clearSelections();
            DiagnosticTest.setRunInProgress(false);


            for (DiagnosticTest test : DiagnosticTest.getTests()) {

                boolean ready = false;

                if (test.isEnabled()) {

                    App.logMessage(test.getKey() + " Sequence: " + String.valueOf(test.getSequence()), false);

                    // A test counts as ready if any of its groups is enabled or, failing that, if
                    // it has at least one item. For example, an enabled test whose groups are all
                    // disabled and whose item list is null or empty is skipped with a log line.
                    for (TestGroup group : test.getGroups()) {

                        if (group.isEnabled()) {
                            ready = true;
                        }
                    }

                    if (!ready) {
                        if (test.getItems() != null && test.getItems().size() > 0) {
                            ready = true;
                        }
                    }

                    if (!ready) {
                        App.logMessage(test.getPrefix() + " - No subtests are enabled, test will be disabled. ", false);
                    } else {
                        // Ready tests join the active list and get a false entry in the selection
                        // map, which is the entry runNextTest looks for.
                        DiagnosticTest.registerActive(test);
                        DiagnosticTest.recordTestStatus(test.getSequence(), false);
                    }
                } else {
                    App.logMessage(test.getPrefix() + "enable: Disabled", false);
                }

            }

            return true;
        }

        /**
         * Runs on the UI thread, so the recycler view can be touched here.
         */
        protected void refreshAfterLoad(Boolean result) {
            refreshAdapter();
            if (cyclePending) {
                cyclePending = false;
                startTestCycle();
            }

        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadTests(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            refreshAfterLoad(result);
        }
    }

    /**
     * Opens the detail screen for a tapped card, unless the test's status blocks it.
     */
    private class CardClickListener implements View.OnClickListener {

        private final Context context;

        private CardClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            DiagnosticTest testPlugin = null;

            // The tapped view's adapter position indexes App.activeTests, so the adapter must list
            // tests in that same order.
            clickedPosition = recyclerView.getChildAdapterPosition(v);
            int testSequence = 0;

            // With no active tests the sequence stays 0, and the lookup is made for sequence 0.
            if (App.activeTests != null && App.activeTests.size() > 0) {
                testSequence = App.activeTests.get(clickedPosition).getSequence();
            }

            if (testSequence != -1) {
                testPlugin = DiagnosticTest.findTestBySequence(testSequence);
            }

            if (testPlugin != null) {
                // A test at status 101 cannot be opened outside admin mode; a centered toast with
                // enlarged text on a blue background is shown instead.
                if (testPlugin.getStatus() == 101 && !App.isAdminMode()) {
                    Toast toast = Toast.makeText(MainActivity.this, R.string.untested_card_click_message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    View view = toast.getView();
                    view.setBackgroundColor(getResources().getColor(R.color.zebraBlue));

                    TextView textView = view.findViewById(android.R.id.message);
                    textView.setTextSize(20);
                    textView.setPadding(15, 10, 10, 10);
                    toast.show();
                } else {
                    Intent intent = new Intent(v.getContext(), TestDetailActivity.class);
                    // Passes the test's sequence as the sequenceId extra.
                    intent.putExtra("sequenceId", testPlugin.getSequence());
                    v.getContext().startActivity(intent);
                }
            }

        }
    }
}
