/*
 * Runs a timed barcode scan test for a calling activity and hands the outcome back as an activity
 * result. When resumed with a timeout, it registers a broadcast receiver, creates a DataWedge
 * profile that delivers scans as broadcasts to this activity's action, asks for the profile list
 * and, once the reply shows the profile, switches to it. A scan broadcast or the end of the
 * countdown fills the shared result fields and calls finishWithResult, unless the cancel dialog is
 * open, in which case the dialog's No button finishes later. Pausing cancels the timer,
 * unregisters the receiver and deletes the profile, so each resume starts the test afresh.
 */
package com.symbol.selfdiagnostics.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestItem;

import java.util.Collections;
import java.util.Set;

/**
 * Called activity for the scanner self diagnostics plug-in. It runs a timed scan test
 * through a DataWedge profile and returns the scanned data as the result.
 */
public class ScannerTestActivity extends AppCompatActivity {

    /**
     * Created anew by each startCountdown; cancelled on pause, when a scan result arrives or by
     * the cancel dialog's Yes button.
     */
    private CountDownTimer countDownTimer;
    /**
     * True only when the caller passed SCANNERTEST_TIMEOUT; it gates both registering the receiver
     * in onResume and unregistering it in onPause, so the two calls stay paired.
     */
    private boolean timeoutEnabled;
    private long timeoutMillis;
    /**
     * Milliseconds left on the countdown, updated on each tick and used as the progress bar value.
     */
    private long remainingMillis;
    private int resultCode;
    private String source;
    private String labelType;
    private String dataString;
    /**
     * Set once a scan or the timeout has produced a result, so the cancel dialog's No button knows
     * it must deliver the result that was held back while the dialog was open.
     */
    private boolean resultReady;
    private String message;
    private ProgressBar progressBar;
    private TextView bannerView;
    private ComponentName caller;
    /**
     * Null until the back button first shows it; while it is showing, finishWithResult is
     * deferred.
     */
    private Dialog cancelDialog;

    // intents used to interact with DataWedge
    final String resultActionKey = "com.symbol.datawedge.api.RESULT_ACTION";
    /**
     * Extra key on the DataWedge result broadcast that carries the array of profile names
     * answering requestProfileList.
     */
    final String resultProfilesListKey = "com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST";
    final String profileNameKey = "PROFILE_NAME";
    final String profileEnabledKey = "PROFILE_ENABLED";
    final String configModeKey = "CONFIG_MODE";

    /**
     * Called when the activity creates the view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_activity_main);
        setTitle("");

        // Non-null only when this activity was started with startActivityForResult, so test
        // parameters are read only for such a caller and timeoutEnabled otherwise stays false.
        caller = this.getCallingActivity();

        bannerView = findViewById(R.id.banner);
        progressBar = findViewById(R.id.progressBar);

        // capture the external parameters passed in
        if (caller != null) {
            Intent intent = this.getIntent();

            // Missing extras give an empty set, which leaves timeoutEnabled false and the test
            // idle.
            Set<String> extraKeys = intent.getExtras() != null ? intent.getExtras().keySet() : Collections.<String>emptySet();
            for (String key : extraKeys) {
                switch (key) {
                    case "SCANNERTEST_TIMEOUT":
                        timeoutEnabled = intent.getBooleanExtra(key, true);
                        break;
                }
            }

            // The timeout arrives in whole seconds and is converted to milliseconds; for example
            // 60 becomes 60000, and a missing value gives 0.
            timeoutMillis = intent.getIntExtra("SCANNERTEST_TIMEOUT", 0) * 1000;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The test profile is removed on every pause, whether or not a test was started, so it
        // does not remain after the screen leaves the foreground.
        deleteProfile();
        if(countDownTimer != null)
            countDownTimer.cancel();

        // onResume registers the receiver only when the test runs.
        if(timeoutEnabled)
            unregisterReceiver(resultReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // only run the test if the timeout is valid
        if (timeoutEnabled) {
            // The receiver is registered before the countdown because startCountdown immediately
            // sends the profile-list request whose reply the receiver must catch.
            registerResultReceiver();
            startCountdown();
        }
    }

    /**
     * Gather all the barcode scanner results into member variables
     */
    private void handleScanResult(Intent intent) {

        // The timer is non-null here because the receiver is registered only in onResume, right
        // before startCountdown creates the timer on the same thread.
        countDownTimer.cancel();
        resultReady = true;

        // get data captured from the scanner
        source = intent.getStringExtra("com.symbol.datawedge.source");
        dataString = intent.getStringExtra("com.symbol.datawedge.data_string");
        labelType = intent.getStringExtra("com.symbol.datawedge.label_type");

        try {
            // A pass (102) needs all three extras non-empty; any empty one makes the test fail
            // (103). Any exception from these checks is printed and the code is set to 102.
            resultCode = (dataString.isEmpty() || labelType.isEmpty() || source.isEmpty()) ? 103 : 102;
        } catch (Exception ex) {
            resultCode = 102;
            ex.printStackTrace();
        } finally {
            // While the cancel dialog is showing, finishing waits; the No button then calls
            // finishWithResult because resultReady is now set.
            if(cancelDialog == null || !cancelDialog.isShowing())
                finishWithResult();
        }
    }

    /**
     * Describe self to called application
     */
    public static DiagnosticTest describePlugin() {

        // describe the plug-in and owner
        DiagnosticTest scannerTest = new DiagnosticTest("com.symbol.selfdiagnostics", ScannerTestActivity.class.getName(), "ScannerTest", App.getAppContext().getString(R.string.scanner_plugin_name), "");

        // Context.getDrawable(int) exists only from API 21, so older devices load the icon through
        // ContextCompat.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            scannerTest.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.scanner));
        else
            scannerTest.setIcon(App.getAppContext().getDrawable(R.drawable.scanner));

        // describe this plug-in
        scannerTest.setDisplayName(App.getAppContext().getString(R.string.scanner_description));
        scannerTest.setModes(new String[]{});
        scannerTest.addExtraData("Label Type", App.getAppContext().getString(R.string.scanner_label_type));

        // describe all test parameters
        TestItem testItem = new TestItem(ScannerTestActivity.class.getName(), scannerTest.getKey(), App.getAppContext().getString(R.string.scanner_timeout), "timeout");
        // The timeout parameter is declared with a default of 60 and an int value type.
        testItem.setDefaultValue("60");
        testItem.setComment(App.getAppContext().getString(R.string.scanner_timeout_description));
        testItem.setValueType("int");
        scannerTest.addItem(testItem);

        // Each call takes a fresh id from DiagnosticTest.nextId() as the test's sequence, so
        // repeated calls give different sequences.
        scannerTest.setSequence(DiagnosticTest.nextId());
        return scannerTest;
    }

    private void startCountdown() {

        // The profile is configured first so the list requested next can show whether it was
        // created; the receiver switches to the profile only when its name appears.
        sendProfileConfig();
        requestProfileList();

        remainingMillis = timeoutMillis;
        // Progress is kept in milliseconds, so with a 60000 ms timeout the bar starts full at
        // 60000 and drains as onTick lowers it.
        progressBar.setMax((int) remainingMillis);
        progressBar.setProgress((int) remainingMillis);
        // Ticks every 1000 ms until remainingMillis has passed; a timeout of 0 goes straight to
        // onFinish.
        this.countDownTimer = new CountDownTimer(remainingMillis, 1000) {
                                  @Override
                                  public void onFinish() {
                                      // A timeout counts as a failure (103) and stores the
                                      // timed-out text as the result string, which
                                      // finishWithResult recognises to choose its timeout branch.
                                      resultReady = true;
                                      dataString = getString(R.string.scanner_test_timed_out);
                                      resultCode = 103;

                                      if(cancelDialog == null || !cancelDialog.isShowing()) {
                                          finishWithResult();
                                      }
                                  }
                                  @Override
                                  public void onTick(long millisUntilFinished) {
                                      App.logMessage("seconds remaining: " + millisUntilFinished / 1000, false);
                                      // Seconds use integer division, so 59400 ms left shows as
                                      // 59.
                                      message = getString(R.string.scanner_message) + "\n\n" + getString(R.string.scanner_time_remaining) + "\n" + millisUntilFinished / 1000 + getString(R.string.scanner_secs);
                                      bannerView.setText(message);

                                      remainingMillis = millisUntilFinished;
                                      progressBar.setProgress((int) remainingMillis);
                                  }
             }.start();
    }

    /**
     * Create a profile for this test
     */
    private void sendProfileConfig() {
        App.logMessage("Creating DW Profile", false);
        // Keystroke plugin settings that turn keystroke output off, so scanned data reaches this
        // activity only as broadcasts.
        Bundle keystrokeConfig = new Bundle();
        keystrokeConfig.putString("PLUGIN_NAME", "KEYSTROKE");
        keystrokeConfig.putString("RESET_CONFIG", "false"); //  This is the default but never hurts to specify

        Bundle disabledOutput = new Bundle();

        disabledOutput.putString("keystroke_output_enabled", "false");
        keystrokeConfig.putBundle("PARAM_LIST", disabledOutput);

        // Intent plugin settings: scans are broadcast with the action and category that
        // registerResultReceiver filters on.
        Bundle intentConfig = new Bundle();
        intentConfig.putString("RESET_CONFIG", "false"); //  This is the default but never hurts to specify
        intentConfig.putString("PLUGIN_NAME", "INTENT");
        Bundle intentProps = new Bundle();
        intentProps.putString("scanner_selection", "auto");
        intentProps.putString("intent_output_enabled", "true");
        intentProps.putString("intent_action", "com.symbol.selfdiagnostics.ScannerTest");
        intentProps.putString("intent_category", "android.intent.category.DEFAULT");
        intentProps.putString("intent_delivery", "2");
        intentConfig.putBundle("PARAM_LIST", intentProps);

        // The same profile bundle is sent twice, once per plugin, because each SET_CONFIG here
        // carries a single PLUGIN_CONFIG entry.
        Bundle bMain = new Bundle();
        bMain.putString("PROFILE_NAME", "SelfTest_ScannerTest");
        bMain.putString("PROFILE_ENABLED", "true");
        bMain.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");
        Intent i = new Intent();
        bMain.putBundle("PLUGIN_CONFIG", intentConfig);
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bMain);
        App.logMessage("Sending Profile Intent Delivery config", false);
        sendBroadcast(i);

        // change the plugin config to respond to keystroke
        bMain.putBundle("PLUGIN_CONFIG", keystrokeConfig);
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bMain);
        App.logMessage("Sending Profile Keystroke Delivery config", false);
        sendBroadcast(i);

    }


    private void deleteProfile() {
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        // The name matches the profile created in sendProfileConfig and switched to by the
        // receiver.
        i.putExtra("com.symbol.datawedge.api.DELETE_PROFILE", new String[]{"SelfTest_ScannerTest"});
        sendBroadcast(i);
    }

    /**
     * Send an intent to get a list of profiles
     */
    private void requestProfileList() {
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        // The reply arrives on the RESULT_ACTION broadcast with the profile names under
        // resultProfilesListKey and is handled in resultReceiver.
        i.putExtra("com.symbol.datawedge.api.GET_PROFILES_LIST", "");
        sendBroadcast(i);
    }

    private void finishWithResult() {

        Intent intent = new Intent();
        // No data string means no scan data was collected, so the test reports failure (103) with
        // an empty result string.
        if(dataString == null) {
            intent.putExtra("SCANNERTEST_RESULT", 103);
            intent.putExtra("SCANNERTEST_CORRECTIVE_ACTION_TAKEN", false);
            intent.putExtra("SCANNERTEST_RESULT_STRING", "");
        } else {
            // The timed-out text set by onFinish marks a timeout, whose result carries no label
            // type.
            if(dataString.equals( getString(R.string.scanner_test_timed_out) )) {
                intent.putExtra("SCANNERTEST_RESULT", resultCode);
                intent.putExtra("SCANNERTEST_CORRECTIVE_ACTION_TAKEN", false);
                intent.putExtra("SCANNERTEST_RESULT_STRING", dataString);
            }
            else {
                // A real scan also returns the barcode's label type alongside the data.
                intent.putExtra("LABEL_TYPE_INFO", labelType);
                intent.putExtra("SCANNERTEST_RESULT", resultCode);
                intent.putExtra("SCANNERTEST_CORRECTIVE_ACTION_TAKEN", false);
                intent.putExtra("SCANNERTEST_RESULT_STRING", dataString);
            }
        }

        // RESULT_FIRST_USER is returned in every branch; the pass or fail code travels in the
        // SCANNERTEST_RESULT extra.
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Asks DataWedge to make the named profile active; called once the profile list shows that the
     * test profile exists.
     */
    public void switchProfile(String profileName) {
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE",profileName);
        sendBroadcast(i);
    }

    /**
     * Handles both the scan broadcasts sent by the test profile and DataWedge's API replies; any
     * other action is only logged.
     */
    private BroadcastReceiver resultReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check the intent action is for us
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action.equals("com.symbol.selfdiagnostics.ScannerTest")) {
                try {
                    // Exceptions from handling a scan are printed and otherwise ignored.
                    handleScanResult(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if (action.equals(resultActionKey)) {
                if (intent.hasExtra(resultProfilesListKey)) {
                    String[] profiles = extras.getStringArray(resultProfilesListKey);

                    // A null or empty list leaves the profile unswitched and logs nothing.
                    if (profiles != null && profiles.length > 0) {

                        boolean profileExists = false;
                        // Every name is checked; duplicates make no difference to the outcome.
                        for (String profile : profiles) {
                            if (profile.equals("SelfTest_ScannerTest")) {
                                profileExists = true;
                            }
                        }

                        if (!profileExists) {
                            App.logMessage("DW PROFILE Create failed: SelfTest_ScannerTest", false);
                        } else {
                            App.logMessage("DW PROFILE Created: SelfTest_ScannerTest", false);
                            switchProfile("SelfTest_ScannerTest");
                            App.logMessage("Switching profile: SelfTest_ScannerTest", false);
                        }
                    }
                }
            }
            else {
                App.logMessage("Unexpected Datawedge Action sent: " + action, false);
            }
        }
    };

    /**
     * Called from onResume; the matching unregister is in onPause, both gated on timeoutEnabled.
     */
    public void registerResultReceiver() {

        IntentFilter filter = new IntentFilter();
        // The scan action and category must match intent_action and intent_category sent in
        // sendProfileConfig for scans to reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("com.symbol.selfdiagnostics.ScannerTest");
        filter.addAction(resultActionKey);
        filter.addAction(resultProfilesListKey);

        registerReceiver(resultReceiver, filter);

    }

    /**
     * Built fresh on each back press and not cancelable, so only Yes or No closes it.
     */
    public void showCancelDialog() {
        cancelDialog = new Dialog(ScannerTestActivity.this);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.custom_dialog);
        cancelDialog.setCancelable(false);

        final TextView heading = cancelDialog.findViewById(R.id.txt_dia1);
        final TextView body = cancelDialog.findViewById(R.id.txt_dia2);
        final Button yesButton = cancelDialog.findViewById(R.id.btn_yes);
        final Button noButton = cancelDialog.findViewById(R.id.btn_no);
        heading.setText(getResources().getString(R.string.scanner_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));

        // Yes stops the countdown and returns cancel code 105 under TEST_RESULT, not
        // SCANNERTEST_RESULT, without waiting for any scan result.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.cancel();

                if(countDownTimer != null)
                    countDownTimer.cancel();

                Intent intent = new Intent();
                intent.putExtra("TEST_RESULT", 105);
                setResult(RESULT_FIRST_USER, intent);
                finish();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No resumes the test: if a scan or timeout completed while the dialog was open,
                // that held-back result is delivered now, otherwise the countdown keeps running.
                cancelDialog.cancel();
                if(resultReady)
                    finishWithResult();
            }
        });

        // show the alert
        cancelDialog.show();
    }


    /**
     * Override the onBackPressed method show our cancel dialog
     */
    @Override
    public void onBackPressed() {
        // Back does not leave directly; the dialog decides between cancelling and continuing the
        // test.
        showCancelDialog();
    }

}
