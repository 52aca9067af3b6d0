/*
 * Runs the battery diagnostic as an activity and returns its findings to the caller.
 * createPluginInfo builds the static descriptor that lists the checks. onCreate reads which checks
 * the caller enabled, gets a BatteryInspector configured with them, and starts BatteryTask, whose
 * background refresh gathers the readings. When the task completes, the inspector's result intent
 * is set and the activity finishes, unless the cancel dialog is open; in that case the dialog's
 * buttons decide the outcome. The finished flag and cancelDialog are the state that the task and
 * the dialog share.
 */
package com.symbol.selfdiagnostics.activities;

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
import com.symbol.selfdiagnostics.BatteryInspector;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestGroup;

import java.util.Collections;

public class BatteryTestActivity extends AppCompatActivity implements View.OnTouchListener
{
    /**
     * Per-check switches passed to BatteryInspector; each stays false unless the caller supplies
     * the matching extra.
     */
    private boolean partNoEnabled = false;
    private boolean serialNoEnabled = false;
    private boolean manufactureDateEnabled = false;
    private boolean decommissionNoEnabled = false;

    private Context context;
    private BatteryTask testTask;
    private BatteryInspector tester;
    /**
     * Set by BatteryTask.onPostExecute on the main thread, so the dialog's No button can deliver
     * results that arrived while the dialog was open.
     */
    boolean finished;
    /**
     * Null until back is first pressed; onPostExecute treats null as meaning no dialog is in the
     * way.
     */
    private Dialog cancelDialog;
    private ComponentName callingComponent;

    /**
     * Puts the TEST_RESULT code into the given intent and returns that same intent, so it can be
     * passed straight to setResult.
     */
    private Intent addTestResult(Intent intent, int test_result)
    {
        intent.putExtra("TEST_RESULT", test_result);
        return intent;
    }

    /**
     * Builds the descriptor from app resources rather than from the activity, so it can be called
     * without this activity running. Each TestGroup carries the test key and this class name, and
     * the extra data entries map keys to localized labels. setSequence takes the next id from
     * DiagnosticTest, so each call uses up one id.
     */
    public static DiagnosticTest createPluginInfo()
    {
        DiagnosticTest test = new DiagnosticTest("com.symbol.selfdiagnostics", BatteryTestActivity.class.getName(), "BatteryTest", App.getAppContext().getString(R.string.battery_plugin_name), "");
        // Context.getDrawable(int) needs API 21, so older releases load the icon through the
        // compat helper.
        if (Build.VERSION.SDK_INT < 21)
            test.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.battery));
        else
            test.setIcon(App.getAppContext().getDrawable(R.drawable.battery));

        test.setDisplayName(App.getAppContext().getString(R.string.battery_description));
        test.setModes(new String[0]);

        // The Battery test group is listed only when App.batteryPresent is false.
        if (!App.batteryPresent)
            test.addGroup(new TestGroup("Battery test", test.getKey(), App.getAppContext().getString(R.string.battery_test_name), BatteryTestActivity.class.getName()));

        test.addExtraData("Voltage", App.getAppContext().getString(R.string.battery_voltage));
        test.addExtraData("Current", App.getAppContext().getString(R.string.battery_current));
        test.addExtraData("Temperature", App.getAppContext().getString(R.string.battery_temperature));

        test.addGroup(new TestGroup("Part No", test.getKey(), App.getAppContext().getString(R.string.battery_part_no), BatteryTestActivity.class.getName()));
        test.addGroup(new TestGroup("Serial No", test.getKey(), App.getAppContext().getString(R.string.battery_serial_no), BatteryTestActivity.class.getName()));
        test.addGroup(new TestGroup("Manufacture Date", test.getKey(), App.getAppContext().getString(R.string.battery_manufacture_date), BatteryTestActivity.class.getName()));
        test.addGroup(new TestGroup("Battery Decommission No", test.getKey(), App.getAppContext().getString(R.string.battery_decommission_status), BatteryTestActivity.class.getName()));

        test.setSequence(DiagnosticTest.nextId());
        return test;
    }

    public void showCancelDialog()
    {
        // A fresh dialog is built on every call, replacing the reference that onPostExecute
        // checks.
        cancelDialog = new Dialog(BatteryTestActivity.this);

        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.custom_dialog);
        // Not cancelable, so the user must pick Yes or No; touching outside the dialog or pressing
        // back does not dismiss it.
        cancelDialog.setCancelable(false);

        TextView heading = cancelDialog.findViewById(R.id.txt_dia1);
        TextView body = cancelDialog.findViewById(R.id.txt_dia2);
        Button yesButton = cancelDialog.findViewById(R.id.btn_yes);
        Button noButton = cancelDialog.findViewById(R.id.btn_no);


        heading.setText(getResources().getString(R.string.battery_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));


        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once the task is cancelled, AsyncTask does not run its onPostExecute, so the
                // cancel code set below is the result the caller receives.
                cancelDialog.cancel();
                testTask.cancel(true);
                if (testTask.isCancelled())
                {
                    Intent intent = new Intent();
                    // 105 marks a test cancelled by the user
                    setResult(RESULT_FIRST_USER, addTestResult(intent, 105));
                    finish();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the test completed while the dialog was open, onPostExecute skipped
                // finishing, so the results are delivered here; otherwise the dialog just closes
                // and the test keeps running.
                if (finished)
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
        // Back never closes the activity directly; it asks for confirmation through the cancel
        // dialog.
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.battery_activity_main);
        setTitle("");
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);
        constraintLayout.setOnTouchListener(this);
        // getCallingActivity is non-null only when the activity was started for a result, so the
        // flags are read only then; otherwise every check stays disabled.
        callingComponent = getCallingActivity();
        // Read which checks are enabled from the caller's extras
        if (callingComponent != null)
        {

            // A key missing from the extras leaves its flag false, while a present key whose value
            // isn't a boolean falls back to the default true. For example, extras holding only
            // PART_NO_ENABLED=true enable just the part number check.
            for (String key : getIntent().getExtras() != null ? getIntent().getExtras().keySet() : Collections.<String>emptySet())
            {

                switch (key)
                {
                    case "PART_NO_ENABLED":
                        partNoEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "SERIAL_NO_ENABLED":
                        serialNoEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "MANUFACTURE_DATE_ENABLED":
                        manufactureDateEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "BATTERY_DECOMMISSION_NO_ENABLED":
                        decommissionNoEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    default:
                        break;

                }
            }
        }

        // The argument order matters: part number, serial number, manufacture date, decommission.
        tester = BatteryInspector.getInstance(context, partNoEnabled, serialNoEnabled, manufactureDateEnabled, decommissionNoEnabled);
        testTask = new BatteryTask();

        // The task starts right away in onCreate, so the test runs once for each creation of the
        // activity.
        testTask.execute();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Each touch on the root view shows a styled toast saying the test is in progress;
        // returning false leaves the event unconsumed.
        Toast toast = Toast.makeText(BatteryTestActivity.this, R.string.test_in_progress_message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View v = toast.getView();
        v.setBackgroundColor(getResources().getColor(R.color.zebraBlue));
        TextView textView = v.findViewById(android.R.id.message);
        textView.setTextSize(20);
        textView.setPadding(15, 10, 10, 10);
        toast.show();
        return false;
    }

    private class BatteryTask extends AsyncTask<String, Long, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
        }


        @Override
        protected Boolean doInBackground(String... params)
        {

            // refresh runs off the main thread; the returned false is ignored by onPostExecute.
            tester.refresh();
            App.logMessage("doInBackGround Called", false);
            return false;
        }

        @Override
        protected void onProgressUpdate(Long... progress)
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            App.logMessage("onPostExecute Called", false);

            finished = true;

            // Results are delivered at once only when no cancel dialog is on screen; while the
            // dialog is open, its No button finishes the activity using the finished flag.
            if (cancelDialog == null)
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
