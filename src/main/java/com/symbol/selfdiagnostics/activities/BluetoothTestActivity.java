/*
 * Runs the Bluetooth diagnostic as an activity and returns its findings to the caller.
 * createPluginInfo builds the static descriptor, and onCreate reads the enabled checks and gets a
 * configured BluetoothTest. onResume starts the tester and a BluetoothTask that runs the power
 * cycle test in the background. When the task completes, the result intent is set and the activity
 * finishes, unless the cancel dialog is open, in which case the dialog's buttons decide. The test
 * runs only during the first resumed period: onPause stops the tester and cancels the task, and
 * any later onResume finishes the activity.
 */
package com.symbol.selfdiagnostics.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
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
import com.symbol.selfdiagnostics.BluetoothTest;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestGroup;

import java.util.Collections;

public class BluetoothTestActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Records that onPause has run; onResume uses it to finish instead of starting a second test.
     */
    boolean paused;
    ComponentName callingComponent;

    /**
     * Decides whether the Yes button turns the adapter on or off before finishing.
     */
    boolean restoreEnabled;
    /**
     * Set when the task completes, so the No button can deliver results that arrived while the
     * dialog was open.
     */
    private boolean testFinished;
    private Context context;
    private BluetoothTest tester;
    private BluetoothAdapter adapter;
    private BluetoothTask testTask;
    private Dialog cancelDialog;

    private boolean nameEnabled = false;
    private boolean radioPowerCycleEnabled = false;
    private boolean functionalEnabled = false;
    private boolean discoverableEnabled = false;


    /**
     * The adapter starts as null, and the Yes button touches the adapter only when it is non-null.
     */
    public BluetoothTestActivity() {
        adapter = null;
        paused = false;
    }

    private Intent addTestResult(Intent intent, int test_result)
    {
        intent.putExtra("TEST_RESULT", test_result);
        return intent;
    }

    /**
     * Builds the descriptor from app resources, so no running activity is needed. Four groups are
     * always added, each with the test key and this class name, and setSequence uses up the next
     * id from DiagnosticTest.
     */
    public static DiagnosticTest createPluginInfo()
    {
        DiagnosticTest test = new DiagnosticTest("com.symbol.selfdiagnostics", BluetoothTestActivity.class.getName(), "BluetoothTest", App.getAppContext().getString(R.string.bluetooth_plugin_name), "");
        // Context.getDrawable(int) needs API 21, so older releases use the compat helper.
        if (Build.VERSION.SDK_INT < 21)
            test.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.bluetooth));
        else
            test.setIcon(App.getAppContext().getDrawable(R.drawable.bluetooth));

        test.setDisplayName(App.getAppContext().getString(R.string.bluetooth_test_description));
        test.setModes(new String[0]);

        test.addGroup(new TestGroup("Name", test.getKey(), App.getAppContext().getString(R.string.bluetooth_name), BluetoothTestActivity.class.getName()));
        test.addGroup(new TestGroup("RADIO POWER CYCLE", test.getKey(), App.getAppContext().getString(R.string.bluetooth_power_cycle_test), BluetoothTestActivity.class.getName()));
        test.addGroup(new TestGroup("FUNCTIONAL/NON-FUNCTIONAL", test.getKey(), App.getAppContext().getString(R.string.bluetooth_enabled_test), BluetoothTestActivity.class.getName()));
        test.addGroup(new TestGroup("DISCOVERABLE/CONNECTABLE", test.getKey(), App.getAppContext().getString(R.string.bluetooth_discoverable_test), BluetoothTestActivity.class.getName()));

        test.setSequence(DiagnosticTest.nextId());

        return test;
    }

    public void showCancelDialog()
    {
        // Each call builds a new dialog and replaces the reference that onPostExecute checks.
        cancelDialog = new Dialog(BluetoothTestActivity.this);

        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.custom_dialog);
        cancelDialog.setCancelable(false);

        TextView heading = cancelDialog.findViewById(R.id.txt_dia1);
        TextView body = cancelDialog.findViewById(R.id.txt_dia2);
        Button yesButton = cancelDialog.findViewById(R.id.btn_yes);
        Button noButton = cancelDialog.findViewById(R.id.btn_no);


        heading.setText(getResources().getString(R.string.bluetooth_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));


        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelDialog.cancel();
                // Once the task is cancelled, AsyncTask skips its onPostExecute, so the cancel
                // code 105 set below is what the caller receives.
                testTask.cancel(true);
                if (testTask.isCancelled())
                {
                    Intent intent = new Intent();
                    // 105 marks a test cancelled by the user
                    setResult(RESULT_FIRST_USER, addTestResult(intent, 105));

                    // Before finishing, the adapter is set from restoreEnabled: true turns
                    // Bluetooth on and false turns it off; with no adapter, nothing changes.
                    if (restoreEnabled && adapter != null)
                    {
                        adapter.enable();
                    }
                    else if (adapter != null)
                    {
                        adapter.disable();
                    }
                    finish();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the test completed while the dialog was open, onPostExecute did not finish,
                // so the results go out here; otherwise the dialog closes and the test carries on.
                if (testFinished)
                {
                    setResult(RESULT_FIRST_USER, tester.buildResultIntent());
                    finish();
                }
                cancelDialog.cancel();
            }
        });
        cancelDialog.show();

    }

    @Override
    public void onBackPressed()
    {
        // Back is routed through the confirmation dialog rather than closing the activity.
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.transparent_layout);
        setTitle("");
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);
        constraintLayout.setOnTouchListener(this);

        // getCallingActivity is non-null only for launches made for a result, so the extras are
        // read only then; otherwise all checks stay off.
        callingComponent = getCallingActivity();
        if (callingComponent != null)
        {

            // A listed key whose value isn't a boolean yields the default true, and absent keys
            // leave their flag false. Unknown keys match no case and are skipped.
            for (String key : getIntent().getExtras() != null ? getIntent().getExtras().keySet() : Collections.<String>emptySet())
            {

                switch (key)
                {
                    case "NAME_ENABLED":
                        nameEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "RADIO_POWER_CYCLE_ENABLED":
                        radioPowerCycleEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "DISCOVERABLE/CONNECTABLE_ENABLED":
                        discoverableEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "FUNCTIONAL/NON-FUNCTIONAL_ENABLED":
                        functionalEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                }
            }
        }

        // The argument order differs from the group order above: discoverable, functional, name,
        // radio power cycle. Nothing starts here; onResume starts the test.
        tester = BluetoothTest.getInstance(context, discoverableEnabled, functionalEnabled, nameEnabled, radioPowerCycleEnabled);
    }

    @Override
    protected void onPause() {
        // Set before stopping so that the next onResume finishes the activity; cancelling the task
        // and stopping the tester ends the test whenever the activity leaves the foreground.
        paused = true;
        if(testTask != null)
            testTask.cancel(true);
        tester.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back after a pause ends the test instead of restarting it
        if(paused)
        {
            // No result is set on this path, so the caller gets whatever result, if any, was set
            // earlier.
            finish();
        }
        else
        {
            // The tester is started before the task that calls runPowerCycleTest on it.
            tester.start();
            testTask = new BluetoothTask();
            testTask.execute();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Each touch on the root view shows a styled in-progress toast; returning false leaves the
        // event unconsumed.
        Toast toast = Toast.makeText(BluetoothTestActivity.this, R.string.test_in_progress_message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View v = toast.getView();
        v.setBackgroundColor(getResources().getColor(R.color.zebraBlue));
        TextView textView = v.findViewById(android.R.id.message);
        textView.setTextSize(20);
        textView.setPadding(15, 10, 10, 10);
        toast.show();
        return false;
    }

    private class BluetoothTask extends AsyncTask<String, Long, Boolean>
    {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The task passes itself to runPowerCycleTest; the null it returns is never read by
            // onPostExecute.
            tester.runPowerCycleTest(this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            testFinished = true;
            // Results are delivered immediately only when no cancel dialog is showing; otherwise
            // the No button finishes the activity using testFinished.
            if(cancelDialog == null)
            {
                setResult(RESULT_FIRST_USER, tester.buildResultIntent());
                finish();
            }
            else if (!cancelDialog.isShowing())
            {
                setResult(RESULT_FIRST_USER, tester.buildResultIntent());
                finish();
            }

        }

    }
}
