/*
 * Runs a phone-state check through PhoneStateChecker. buildPlugin describes it to the host as
 * three groups: SIM, voice and data state. onCreate reads which of those the caller enabled, gets
 * the checker for that selection and starts WwanWaitTask, whose pre-step starts the checker
 * listening on the UI thread. When the background step returns, the checker evaluates its results
 * and its result intent goes back to the caller. If the cancel dialog is open at that moment, the
 * No button delivers the result later instead. Touches on the screen only show an in-progress
 * toast.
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
import com.symbol.selfdiagnostics.PhoneStateChecker;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestGroup;

import java.util.Collections;

/**
 * The activity is also its own touch listener: touches on the root layout are routed to onTouch.
 */
public class WWanTestActivity extends AppCompatActivity implements View.OnTouchListener {


    // UI variables
    private Context context;
    /**
     * Null until back is first pressed. finishWait checks it so no result is delivered while the
     * prompt is up.
     */
    private Dialog cancelDialog;


    /**
     * Obtained through getInstance with the three flags. It listens, evaluates and builds the
     * result intent.
     */
    private PhoneStateChecker wwanController;
    private WwanWaitTask testTask;

    /**
     * Set by finishWait. It tells the No button whether a held-back result is waiting to be sent.
     */
    boolean testComplete;

    ComponentName callingComponent;

    /**
     * These flags default to false and are changed only by their matching extras when the activity
     * is started for a result.
     */
    private boolean simStateEnabled = false;
    private boolean dataStateEnabled = false;
    private boolean voiceStateEnabled = false;

    /**
     * Stores the code under TEST_RESULT and returns the same intent, so the call can be chained.
     */
    private Intent putResult(Intent intent, int result) {
        intent.putExtra("TEST_RESULT", result);
        return intent;
    }

    /**
     * Builds a descriptor with icon, display name, no modes, four extra-data labels, three groups
     * with no items, and the next sequence id.
     */
    public static DiagnosticTest buildPlugin(){
        String name = App.getAppContext().getString(R.string.wan_plugin_name);

        DiagnosticTest diagnosticTest = new DiagnosticTest("com.symbol.selfdiagnostics", WWanTestActivity.class.getName(), "WWANTest", name, "");
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) {
            diagnosticTest.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.wan));
        }
        else{
            diagnosticTest.setIcon(App.getAppContext().getDrawable(R.drawable.wan));
        }

        diagnosticTest.setDisplayName(App.getAppContext().getString(R.string.wan_description));

        diagnosticTest.setModes(new String[0]);
        diagnosticTest.addExtraData("WAN Type", App.getAppContext().getString(R.string.wan_type));
        diagnosticTest.addExtraData("Signal Strength", App.getAppContext().getString(R.string.wan_signal_strength));
        diagnosticTest.addExtraData("Phone Number", App.getAppContext().getString(R.string.wan_phone_number));
        diagnosticTest.addExtraData("Device ID", App.getAppContext().getString(R.string.wan_device_id));

        // -----------------------------------------------------
        // Individual Tests
        // -----------------------------------------------------
        TestGroup group =new TestGroup("Sim State", diagnosticTest.getKey(), App.getAppContext().getString(R.string.wan_sim_state), WWanTestActivity.class.getName());
        diagnosticTest.addGroup(group);

        group =new TestGroup("voice State", diagnosticTest.getKey(), App.getAppContext().getString(R.string.wan_voice_state), WWanTestActivity.class.getName());
        diagnosticTest.addGroup(group);

        group =new TestGroup("data State", diagnosticTest.getKey(), App.getAppContext().getString(R.string.wan_data_state), WWanTestActivity.class.getName());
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

        heading.setText(getResources().getString(R.string.wan_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));


        // Yes stops the wait task with interruption. Once the task reports cancelled, it returns
        // code 105 and finishes.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.cancel();
                testTask.cancel(true);

                if (testTask.isCancelled()) {
                    Intent result = new Intent();
                    result = putResult(result, 105);


                    setResult(RESULT_FIRST_USER, result);

                    finish();

                }


            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the test ended while the prompt was open, its result was held back and is
                // delivered here instead of the test resuming.
                if (testComplete) {
                    setResult(RESULT_FIRST_USER, wwanController.buildResultIntent());
                    finish();
                }

                cancelDialog.cancel();
            }
        });
        cancelDialog.show();

    }

    @Override
    public void onBackPressed() {

        // Back always opens the prompt and never calls super, so the only exits are through the
        // prompt or the task's end.
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout must contain root_view, or the listener setup below fails on a null layout.
        setContentView(R.layout.battery_activity_main);
        setTitle("");
        context = this;
        ConstraintLayout layout = findViewById(R.id.root_view);
        layout.setOnTouchListener(this);

        callingComponent = this.getCallingActivity();

        // Get intent passed in from calling activity
        if(callingComponent != null) {
            Bundle bundle = getIntent().getExtras();
            // A null extras bundle is treated as empty. A key that is present is read with true as
            // its default.
            for (String key : bundle != null ? bundle.keySet() : Collections.<String>emptySet()) {
                switch (key) {
                    case "SIM_STATE_ENABLED":
                        simStateEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "VOICE_STATE_ENABLED":
                        voiceStateEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                    case "DATA_STATE_ENABLED":
                        dataStateEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                }
            }
        }

        // Created only after the flags are read, so the checker receives the caller's selection.
        wwanController = PhoneStateChecker.getInstance(context, simStateEnabled, voiceStateEnabled, dataStateEnabled);

        // Kept in a field so the Yes button can cancel it.
        testTask = new WwanWaitTask();
        testTask.execute();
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
     * Task that starts the phone state listener and returns the evaluated results
     */
    private class WwanWaitTask extends AsyncTask<String, Object, Boolean>{

        /**
         * Does no waiting itself. pollInBackground returns false at once, so evaluation follows as
         * soon as the task posts back to the UI thread.
         */
        protected Boolean doInBackground(String... params){

            return pollInBackground(params);
        }

        protected Boolean pollInBackground(String...params) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishWait(result);
        }

        /**
         * Runs on the UI thread after the background step. It evaluates what the listener
         * gathered, marks the test complete, then returns the result unless the prompt is showing.
         */
        protected void finishWait(Boolean result){
            super.onPostExecute(result);

            wwanController.evaluateResults();
            App.logMessage("onPostExecute Called", false);
            testComplete = true;
            //We want to display the result only if the dialogue was not displayed.
            if (cancelDialog == null || !cancelDialog.isShowing()) {
                setResult(RESULT_FIRST_USER, wwanController.buildResultIntent());
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Listening starts on the UI thread before the background step, so results are
            // gathered from this point on.
            wwanController.startListening();
        }

    }
}
