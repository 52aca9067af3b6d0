/*
 * Runs a timed touchscreen test in which the user must fill a full-screen PaintView grid.
 * buildPlugin describes the test and its "timeout" setting to the host. When the caller enabled
 * the timeout, onResume wires the view's listeners and starts a five-minute countdown. The user's
 * first touch replaces that countdown with one of the caller's timeout length. The test ends
 * either on a click once the grid is complete or in the timer's onFinish, which reports pass (102)
 * or timeout (103) to the caller. The timer, the touch flag and the cancel dialog are shared by
 * these paths, and a result is held back while the dialog is open.
 */
package com.symbol.selfdiagnostics.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.PaintView;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestItem;

public class TouchTestActivity extends AppCompatActivity {

    /**
     * Current countdown. It is replaced on each start and cancelled on pause, on destroy, on a
     * confirmed cancel and on the first touch.
     */
    CountDownTimer timer;

    // View Variables
    private PaintView paintView;

    /**
     * Set on the first tick and cleared in onFinish. While it is false the back key does nothing.
     */
    private boolean timerRunning = false;
    /**
     * Null until back is first pressed during a countdown. onFinish checks it so no result is
     * delivered while the prompt is showing.
     */
    private Dialog cancelDialog;

    // Time variables
    private long timeoutMillis;

    /**
     * Milliseconds left on the countdown. It is set before each startCountdown and updated on
     * every tick so the paint view can show it.
     */
    private long remainingTime;
    /**
     * Set when the countdown finishes. The dialog's No button uses it to deliver a result that was
     * held back while the dialog was open.
     */
    private boolean testFinished;

    /**
     * True once the user has touched since the last pause. onPause clears it so the next touch
     * restarts the full timeout.
     */
    boolean touchStarted = false;
    DisplayMetrics metrics;
    ComponentName callingComponent;

    /**
     * Only set from the caller's TOUCHTEST_TIMEOUT extra. While it is false, onResume sets up
     * nothing and no countdown runs.
     */
    private boolean timeoutEnabled = false;

    /**
     * Builds the host-facing descriptor with its icon (ContextCompat before Lollipop,
     * Context.getDrawable after), display name, no modes, one integer "timeout" item defaulting to
     * 30, and the next sequence id.
     */
    public static DiagnosticTest buildPlugin(){
        String name = App.getAppContext().getString(R.string.touch_plugin_name);

        DiagnosticTest diagnosticTest = new DiagnosticTest("com.symbol.selfdiagnostics", TouchTestActivity.class.getName(), "TouchTest", name, "");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            diagnosticTest.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.touchscreen));
        }
        else{
            diagnosticTest.setIcon(App.getAppContext().getDrawable(R.drawable.touchscreen));
        }
        diagnosticTest.setDisplayName(App.getAppContext().getString(R.string.touch_description));

        String[] modes = new String[0];
        diagnosticTest.setModes(modes);

        TestItem item;
        item = new TestItem(TouchTestActivity.class.getName(), diagnosticTest.getKey(), App.getAppContext().getString(R.string.touch_timeout), "timeout");
        item.setDefaultValue("30");
        item.setComment(App.getAppContext().getString(R.string.touch_timeout_description));
        item.setValueType("int");
        diagnosticTest.addItem(item);

        diagnosticTest.setSequence(DiagnosticTest.nextId());

        return diagnosticTest;
    }

    /**
     * Looks up the grid view and sizes it from the current display metrics. It then installs the
     * two listeners that start the real countdown and end the test once the grid is complete.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupPaintView() {
        paintView = findViewById(R.id.paintView);

        // Setup the paint grid
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        paintView.initDisplay(metrics);

        // Setup touch listeners
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the first touch counts. It drops the running countdown (the five-minute one
                // from onResume) and restarts from timeoutMillis, so a timeout of 30 gives 30000
                // ms.
                if(!touchStarted) {
                    touchStarted = true;
                    if(timer != null) {
                        timer.cancel();
                    }
                    // Start the count-down timer
                    remainingTime = timeoutMillis;
                    startCountdown();
                }
                // Returning false leaves the event unconsumed, so the paint view still receives
                // and draws the touch.
                return false;
            }
        });

        paintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // A click after the grid is complete reports success (102) at once, without
                    // waiting for the next tick.
                    if (paintView != null && paintView.isGridComplete()) {
                        // The test has completed
                        Intent result = new Intent();
                         result.putExtra("TOUCH_TEST_RESULT", 102);
                         result.putExtra("TOUCH_TEST_CORRECTIVE_ACTION_TAKEN", false);
                         result.putExtra("TOUCH_TEST_RESULT_STRING", getString(R.string.test_successful));
                        setResult(RESULT_FIRST_USER, result);
                        finish();

                    }

            }
        });
    }

    /**
     * Creates a fresh timer from remainingTime with a one-second tick. remainingTime is read only
     * here, so callers must set it first.
     */
    private void startCountdown(){

        timer = new CountDownTimer(remainingTime, 1000) {
            public void onTick(long millisUntilFinished) {
                timerRunning = true;
                // For debugging purposes
                App.logMessage("seconds remaining: " + millisUntilFinished / 1000, false);

                // Update the remaining time
                remainingTime = millisUntilFinished;

                refreshRemainingTime();

                // Completion is polled once a second. Calling onFinish directly reports the result
                // without waiting for the timer to run out.
                if (paintView != null && paintView.isGridComplete()) {
                    // The grid is complete, the test has ended
                    timer.onFinish();
                }
            }

            public void onFinish() {
                App.logMessage("done!", false);
                int result;
                String resultString;

                timerRunning = false;
                testFinished = true;

                // 102 means the grid was filled, and 103 means time ran out first.
                if (paintView.isGridComplete()) {
                    result = 102;
                    resultString = getString(R.string.test_successful);
                } else {
                    result = 103;
                    resultString = getString(R.string.touch_test_timed_out);
                }

                Intent intent = new Intent();
                intent.putExtra("TOUCH_TEST_RESULT", result);
                intent.putExtra("TOUCH_TEST_CORRECTIVE_ACTION_TAKEN", false);
                intent.putExtra("TOUCH_TEST_RESULT_STRING", resultString);
                //We want to display the result only if the dialogue was not displayed.
                if (cancelDialog == null || !cancelDialog.isShowing()) {
                    setResult(RESULT_FIRST_USER, intent);

                    finish();
                }
            }
        };

        timer.start();
    }

    /**
     * Pushes remainingTime to the paint view if the view still exists. Always returns true.
     */
    public boolean refreshRemainingTime(){


        if(paintView != null){
            paintView.setRemainingTime(remainingTime);
        }

        return true;
    }

    /**
     * Shows a non-cancelable yes/no prompt. Yes abandons the test; No goes back to waiting or
     * delivers a result that arrived while the prompt was open.
     */
    public void showCancelDialog()
    {

        cancelDialog = new Dialog(this);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //inflate the dialog with custom view
        cancelDialog.setContentView(R.layout.custom_dialog);
        cancelDialog.setCancelable(false);
        TextView heading = cancelDialog.findViewById(R.id.txt_dia1);
        TextView body = cancelDialog.findViewById(R.id.txt_dia2);
        Button yesButton = cancelDialog.findViewById(R.id.btn_yes);
        Button noButton = cancelDialog.findViewById(R.id.btn_no);

        heading.setText(getResources().getString(R.string.touch_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));


        yesButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cancelDialog != null) {
                    cancelDialog.cancel();
                }

                if (timer != null) {
                    timer.cancel();
                }

                Intent result = new Intent();
                // Cancellation is reported under the TEST_RESULT key with code 105, not under the
                // TOUCH_TEST_RESULT keys used for pass or timeout.
                result.putExtra("TEST_RESULT", 105);
                setResult(RESULT_FIRST_USER, result);

                finish();

            }
        });

        noButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cancelDialog != null) {
                    cancelDialog.cancel();
                }
                // The timer's own onFinish skipped finishing because the dialog was showing. With
                // the dialog now closed, calling it again delivers the result.
                if(testFinished)
                    timer.onFinish();
            }
        });
        cancelDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the countdown has ticked at least once. It never calls super, so
        // it cannot close the activity directly.
        if (timerRunning)
            showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null unless the activity was started for a result. In that case no extras are read and
        // the timeout stays disabled.
        callingComponent = this.getCallingActivity();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.touch_activity_main);

        getSupportActionBar().hide();

        // Get intent passed in from calling activity
        if(callingComponent != null) {
            Bundle bundle = getIntent().getExtras();
            // The same TOUCHTEST_TIMEOUT extra is read both as a boolean switch here and as an
            // integer number of seconds below.
            for (String key : bundle.keySet()) {
                switch (key) {
                    case "TOUCHTEST_TIMEOUT":
                        timeoutEnabled = getIntent().getBooleanExtra(key, true);
                        break;
                }
            }
            // Converts seconds to milliseconds, so 30 becomes 30000. A missing value gives 0.
            timeoutMillis = (getIntent().getIntExtra("TOUCHTEST_TIMEOUT", 0) * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from calling finish or touching the paint view, which is
        // cleared next.
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        paintView = null;
        metrics = null;
    }

    @Override
    public void onPause() {

        // Stopping the timer and clearing touchStarted makes a resumed test start over. onResume
        // starts a new five-minute wait, and the next touch restarts the full timeout.
        if(timer != null){
            timer.cancel();
        }
        touchStarted = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(timeoutEnabled) {
            setupPaintView();

            // Five minutes in milliseconds (5 × 60 × 1000 = 300000). This wait runs until the
            // first touch replaces it with timeoutMillis.
            remainingTime = 5 * 60 * 1000;

            // Start countdown
            startCountdown();
        }
    }

}
