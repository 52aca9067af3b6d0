/*
 * Runs a Wi-Fi test through WifiDiagnostics with optional MAC address, ping and radio power-cycle
 * checks, which buildPlugin describes to the host as three groups. onCreate configures the
 * controller from the caller's flags and ping address. The first onResume registers the
 * controller's receivers and starts RadioToggleTask, which stores the radio's on/off state in
 * App.wifiRadioPreTestState and runs the test. When that task ends, the result goes straight to
 * the caller if the radio is back in its stored state; otherwise RadioRestoreTask runs first and
 * delivers the result. Any pause cancels both tasks and unregisters the receivers, and the next
 * resume finishes the activity. An open cancel dialog holds back results.
 */
package com.symbol.selfdiagnostics.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestGroup;
import com.symbol.selfdiagnostics.TestItem;
import com.symbol.selfdiagnostics.WifiDiagnostics;

import java.util.Collections;

/**
 * The activity is also its own touch listener: touches on the root layout are routed to onTouch.
 */
public class WifiTestActivity extends AppCompatActivity implements View.OnTouchListener{

    private Context context;

    // Test variables
    private boolean testCompleted;
    /**
     * Configured once in onCreate. Both tasks and both dialog buttons use it.
     */
    private WifiDiagnostics wifiController;
    /**
     * Started on the first resume only. The Yes button and onPause cancel it.
     */
    private RadioToggleTask toggleTask;
    /**
     * Created only when the radio state after the test differs from the recorded one. While it is
     * null, the No button treats the restore as finished.
     */
    private RadioRestoreTask restoreTask;

    // UI variables
    private Dialog cancelDialog;

    private ComponentName callingComponent;

    /**
     * These flags default to false and are changed only by their matching extras when the activity
     * is started for a result.
     */
    private boolean macAddressEnabled = false;
    private boolean networkTestEnabled = false;
    private boolean radioPowerCycleEnabled = false;
    /**
     * Null unless the caller passed NETWORK_TEST_PING_ADDRESS.
     */
    private String pingAddress;

    /**
     * Only the Network Test group carries a setting: a string ping address with a default host.
     * The other two groups have no items.
     */
    public static DiagnosticTest buildPlugin(){

        String name = App.getAppContext().getString(R.string.wifi_plugin_name);

        DiagnosticTest diagnosticTest = new DiagnosticTest("com.symbol.selfdiagnostics", WifiTestActivity.class.getName(), "WifiTest", name, "");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            diagnosticTest.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.wlan));
        }
        else{
            diagnosticTest.setIcon(App.getAppContext().getDrawable(R.drawable.wlan));
        }
        diagnosticTest.setDisplayName(App.getAppContext().getString(R.string.wifi_description));

        diagnosticTest.setModes(new String[0]);
        diagnosticTest.addExtraData("state", App.getAppContext().getString(R.string.wifi_state));
        diagnosticTest.addExtraData("strength", App.getAppContext().getString(R.string.wifi_strength));
        diagnosticTest.addExtraData("essid", App.getAppContext().getString(R.string.wifi_essid));
        diagnosticTest.addExtraData("ip", App.getAppContext().getString(R.string.wifi_ip));
        diagnosticTest.addExtraData("bssid", App.getAppContext().getString(R.string.wifi_bssid));
        diagnosticTest.addExtraData("speed", App.getAppContext().getString(R.string.wifi_speed));

        TestGroup group;

        // -----------------------------------------------------
        // Individual Tests
        // -----------------------------------------------------
        group =new TestGroup("Mac Address", diagnosticTest.getKey(), App.getAppContext().getString(R.string.wifi_mac_address), WifiTestActivity.class.getName());
        diagnosticTest.addGroup(group);

        group =new TestGroup("Network Test", diagnosticTest.getKey(), App.getAppContext().getString(R.string.wifi_ping_test), WifiTestActivity.class.getName());
        TestItem item = new TestItem(WifiTestActivity.class.getName(), group.getKey(), App.getAppContext().getString(R.string.wifi_ping_address), "ping_address");
        item.setDefaultValue("www.google.com");
        item.setComment(App.getAppContext().getString(R.string.wifi_ping_description));
        item.setValueType("string");
        group.addItem(item);
        diagnosticTest.addGroup(group);

        group =new TestGroup("RADIO POWER CYCLE", diagnosticTest.getKey(), App.getAppContext().getString(R.string.wifi_power_cycle_test), WifiTestActivity.class.getName());
        diagnosticTest.addGroup(group);

        diagnosticTest.setSequence(DiagnosticTest.nextId());

        return diagnosticTest;
    }

    public void showCancelDialog() {

        cancelDialog = new Dialog(this);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //inflate the dialog with custom view
        cancelDialog.setContentView(R.layout.custom_dialog);
        cancelDialog.setCancelable(false);
        TextView heading = cancelDialog.findViewById(R.id.txt_dia1);
        TextView body = cancelDialog.findViewById(R.id.txt_dia2);
        Button yesButton = cancelDialog.findViewById(R.id.btn_yes);
        Button noButton = cancelDialog.findViewById(R.id.btn_no);

        heading.setText(getResources().getString(R.string.wifi_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));


        // Yes cancels the toggle task with interruption. It then sets code 105 and switches the
        // radio back to its recorded state before finishing.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.cancel();
                toggleTask.cancel(true);

                if (toggleTask.isCancelled()) {
                    Intent result = new Intent();

                    result.putExtra("TEST_RESULT", 105);



                    setResult(RESULT_FIRST_USER, result);

                    // Ensure wifi radio is toggled back to its original state
                    wifiController.setWifiEnabled(App.wifiRadioPreTestState);

                    finish();

                }


            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the test finished while the dialog was open, its held-back result is
                // delivered here, once a radio restore still running has ended.
                if (testCompleted && (restoreTask == null || restoreTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    setResult(RESULT_FIRST_USER, wifiController.buildResultIntent());
                    finish();
                }

                cancelDialog.cancel();
            }
        });
        cancelDialog.show();

    }

    @Override
    public void onBackPressed() {

        // Exceptions from building or showing the prompt are printed and swallowed, so back then
        // does nothing.
        try {
            showCancelDialog();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout must contain root_view, or the listener setup below fails on a null layout.
        setContentView(R.layout.transparent_layout);
        context = this;
        App.logMessage("onCreate - WifiTest ----------------------------", false);
        // App.wifiRadioPreTestState is shared and set again only by the toggle task, so this logs
        // the value left from any earlier run.
        App.logMessage("wifiRadioPreTestState: " + App.wifiRadioPreTestState, false);

        setTitle("");
        ConstraintLayout layout = findViewById(R.id.root_view);
        layout.setOnTouchListener(this);

        callingComponent = this.getCallingActivity();

        // Get intent passed in from calling activity
        if(callingComponent != null) {
            Bundle bundle = getIntent().getExtras();
            for (String key : bundle != null ? bundle.keySet() : Collections.<String>emptySet()) {
                switch (key) {
                    case "MAC_ADDRESS_ENABLED":
                        macAddressEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "NETWORK_TEST_ENABLED":
                        networkTestEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "RADIO_POWER_CYCLE_ENABLED":
                        radioPowerCycleEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                }
            }
            // Read whether or not the network test is enabled. It is null when the extra is
            // absent.
            pingAddress = getIntent().getStringExtra("NETWORK_TEST_PING_ADDRESS");
        }

        // Placed after the extras parsing because it takes the flags and the ping address.
        wifiController = WifiDiagnostics.configure(context, macAddressEnabled, networkTestEnabled, radioPowerCycleEnabled, pingAddress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set by onPause. A later resume finishes the activity instead of starting a second run.
     */
    boolean paused = false;

    @Override
    protected void onPause() {
        paused = true;
        App.logMessage("onPause - canceling background testing task", false);
        // Both tasks are cancelled with interruption and the receivers are dropped, so the test
        // does not carry on while paused.
        if (toggleTask != null) {
            toggleTask.cancel(true);
        }
        if(restoreTask != null)
            restoreTask.cancel(true);
        wifiController.unregisterReceivers();
        App.logMessage("calling super.onPause", false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.logMessage("onResume", false);
        // Any resume after a pause ends the activity without setting a result here. Only the first
        // resume runs the test.
        if(paused)
            finish();
        else {
            // Receivers registered here are unregistered in onPause, so each run registers them
            // once.
            wifiController.register();

            toggleTask = new RadioToggleTask();
            toggleTask.execute();
        }
    }

    @SuppressLint("ShowToast")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch shows a centred, enlarged "in progress" toast. Returning false leaves the
        // event unconsumed.
        Toast toast = Toast.makeText(this, R.string.test_in_progress_message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View toastView = toast.getView();
        toastView.setBackgroundColor(getResources().getColor(R.color.zebraBlue));
        TextView toastMessage = toastView.findViewById(android.R.id.message);
        toastMessage.setTextSize(20);
        toastMessage.setPadding(15, 10, 10, 10);
        toast.show();
        return false;
    }

    /**
     * Second stage, run only when the radio state after the test differs from the state recorded
     * before it.
     */
    private class RadioRestoreTask extends AsyncTask<String, Long, Boolean>{
        protected Boolean doInBackground(String... params){
            return restoreRadioState(params);
        }

        /**
         * Hands this task to startRadioTest and returns false. finishRestore does not use the
         * return value.
         */
        protected Boolean restoreRadioState(String... params) {
            App.logMessage("Resetting Radio State to PreTest State", false);
            wifiController.startRadioTest(this);

            return false;
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            reportRestoreProgress(values);
        }

        protected void reportRestoreProgress(Long... values){

        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishRestore(result);
        }

        /**
         * Delivers the controller's result once the restore is over, unless the prompt is open. In
         * that case the No button delivers it.
         */
        protected void finishRestore(Boolean result){
            //We want to display the result only if the dialogue was not displayed.
            if (cancelDialog == null || !cancelDialog.isShowing()) {
                setResult(RESULT_FIRST_USER, wifiController.buildResultIntent());

                finish();
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Task that records the radio state before the test and runs the wifi test
     */
    private class RadioToggleTask extends AsyncTask<String, Long, Boolean>{

        protected Boolean doInBackground(String... params){
            return startWifiToggle(params);
        }

        /**
         * Records the radio's on/off state on the background thread before the test runs. The Yes
         * button and onToggleDone compare against this shared value.
         */
        protected Boolean startWifiToggle(String... params) {

            App.wifiRadioPreTestState = wifiController.getWifiManager().isWifiEnabled();

            wifiController.runTest(this);

            // Returns null. onToggleDone does not use its argument.
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            reportToggleProgress(values);
        }

        protected void reportToggleProgress(Long... values){

        }

        @Override
        protected void onPostExecute(Boolean result) {
            onToggleDone(result);
        }

        /**
         * Runs on the UI thread. It marks the test complete before choosing whether a restore is
         * needed, so the No button can deliver once nothing is pending.
         */
        protected void onToggleDone(Boolean result){
            testCompleted = true;

            // Check if we need to toggle back to original state
            if (wifiController.getWifiManager().isWifiEnabled() == App.wifiRadioPreTestState){
                //We want to display the result only if the dialogue was not displayed.
                if (cancelDialog == null || !cancelDialog.isShowing()) {
                    setResult(RESULT_FIRST_USER, wifiController.buildResultIntent());

                    finish();
                }
            }
            else {
                // The radio is in a different state than before, for example on before the test
                // and off now. The restore task runs and delivers the result itself.
                restoreTask = new RadioRestoreTask();
                restoreTask.execute();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
