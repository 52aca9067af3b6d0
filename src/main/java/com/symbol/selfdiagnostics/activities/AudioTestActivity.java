/*
 * Runs an interactive audio check: the user records from the microphone to a file on external
 * storage, plays it back, and taps Pass or Fail. The outcome goes back to the calling activity
 * through setResult extras. onCreate finds the views, reads the caller's timeout and calls
 * setUpRecording, which prepares the recorder, attaches every button listener and starts the
 * countdown. The recorder, the single player, the isResumed flag and remainingMillis are shared
 * between the listeners, the timer and the lifecycle methods. The run ends through
 * finishWithResult (Pass, Fail or timer expiry) or through the cancel dialog that a back press
 * opens. createDescriptor builds the entry that describes this test, including its timeout
 * setting.
 */
package com.symbol.selfdiagnostics.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestItem;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * AudioTestActivity
 *
 * Audio test UI. This test uses audio recording and playback to verify audio hardware
 * and driver functionality.
 *
 * On MC18 devices the audio test is skipped; otherwise recording is set up
 * when enough storage space is available.
 */
public class AudioTestActivity extends AppCompatActivity {

    /**
     * Set once in setUpRecording: the recorder writes to this path and the player reads from it,
     * and the same path is reused on every run.
     */
    private String recordingPath;
    /**
     * Null whenever no recorder is allocated: the Stop and cancel paths release it and set it to
     * null, and the Record click builds a new one when it finds null.
     */
    private MediaRecorder mediaRecorder;
    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView recordLabel;
    private TextView playLabel;
    private Button failButton;
    private Button passButton;
    private LinearLayout recordLayout;
    private LinearLayout playLayout;
    private CountDownTimer countDownTimer;
    private TextView bannerView;
    private ProgressBar progressBar;
    private int resultCode;
    private String resultString = "";
    /**
     * Set by the timer's onFinish even while the cancel dialog is open, so the dialog's No button
     * can still end the test as a failure.
     */
    private boolean timedOut;
    private Dialog cancelDialog;
    /**
     * Milliseconds left on the countdown; each tick updates it, and it is both the start value for
     * the next timer and the progress bar value.
     */
    private long remainingMillis;
    private String timeRemainingText;
    private long timeoutMillis;
    private boolean hasTimeout;
    /**
     * True after Pause, so the next Play continues from the paused position; the completion
     * listener sets it back to false.
     */
    private boolean isResumed = false;
    /**
     * Non-null only when this activity was started for a result; otherwise no extras are read,
     * timeoutMillis stays 0 and hasTimeout stays false.
     */
    private ComponentName callingComponent;
    /**
     * Created once in onCreate, then reset and reused for each fresh playback; the Pass and Fail
     * handlers may release it and set it to null.
     */
    MediaPlayer mediaPlayer;

    //Value used to skip an audio recording test.
    private boolean audioSkipped = false;


    /**
     * Puts the same code under both RESULT and AUDIOTEST_RESULT, together with resultString,
     * unless audioSkipped is set. setResult always uses RESULT_FIRST_USER. The timer is cancelled
     * so that its onFinish cannot call this method again after finish().
     */
    private void finishWithResult(int result) {
        Intent resultIntent = new Intent();

        if(!audioSkipped) {
            resultIntent.putExtra("RESULT", result);
            resultIntent.putExtra("AUDIOTEST_RESULT", result);
            resultIntent.putExtra("AUDIOTEST_CORRECTIVE_ACTION_TAKEN", false);
            resultIntent.putExtra("AUDIOTEST_RESULT_STRING", resultString);
        }
        else
            resultIntent.putExtra("TEST_RESULT", 107); // audio test not supported

        setResult(RESULT_FIRST_USER, resultIntent);

        if (countDownTimer != null)
            countDownTimer.cancel();

        finish();
    }

    /**
     *
     *  Static method to create a DiagnosticTest descriptor for the test.
     *
     */

    static public DiagnosticTest createDescriptor() {

        // Keys the descriptor to this activity's class name, with an empty string as the last
        // constructor argument.
        DiagnosticTest audioTest = new DiagnosticTest("com.symbol.selfdiagnostics", AudioTestActivity.class.getName(), "AudioTest",
                App.getAppContext().getString(R.string.audio_plugin_name), "");

        // Context.getDrawable(int) exists only from API 21, so older releases load the icon
        // through ContextCompat.
        if(Build.VERSION.SDK_INT < 21) {
            audioTest.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.audio));
        }else{
            audioTest.setIcon(App.getAppContext().getDrawable(R.drawable.audio));
        }
        audioTest.setDisplayName(App.getAppContext().getString(R.string.audio_description));

        audioTest.setModes(new String[]{});

        // Adds one configurable item; its default "120" is stored as a string, and setValueType
        // marks it as an int.
        TestItem timeoutItem = new TestItem(AudioTestActivity.class.getName(),
                audioTest.getKey(),
                App.getAppContext().getString(R.string.audio_timeout),
                "timeout");
        timeoutItem.setDefaultValue("120");
        timeoutItem.setComment(App.getAppContext().getString(R.string.audio_timeout_description));
        timeoutItem.setValueType("int");
        audioTest.addItem(timeoutItem);

        audioTest.setSequence(DiagnosticTest.nextId());

        return audioTest;
    }

    /**
     * Called from setUpRecording and from onResume; both calls depend on hasTimeout being true.
     */
    private void startCountdown() {
        // Starts from remainingMillis rather than timeoutMillis, so a restart after onPause
        // continues from the last tick. It ticks every 1000 ms, and the seconds shown use integer
        // division: 119600 ms shows 119. A timer still running is cancelled first, so only one
        // counts down.
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                App.logMessage("seconds remaining: " + millisUntilFinished / 1000, false);
                timeRemainingText = getString(R.string.audio_time_remaining) + "\n" + millisUntilFinished / 1000 + getString(R.string.audio_secs);
                bannerView.setText(timeRemainingText);
                remainingMillis = millisUntilFinished;
                // The bar's maximum is the full timeout, so it drains over time: 60000 ms left out
                // of 120000 shows the bar half full.
                progressBar.setProgress((int) remainingMillis);
            }
            public void onFinish() {

                timedOut = true;
                resultString = getString(R.string.button_test_timed_out);
                // While the cancel dialog is open, finishing is left to its buttons: Yes reports
                // cancelled and No reports failed.
                if (cancelDialog == null || !cancelDialog.isShowing()) {
                    resultCode = 103; // failed
                    finishWithResult(resultCode);
                }
            }
        }.start();
    }
    /**
     * Called only from onCreate, when the model is not skipped and enough storage is free. It
     * prepares the directory and the recorder, attaches every listener, then sets up the progress
     * bar and the timer.
     */
    public void setUpRecording(){

        final File root = App.getExternalDir();

        // mkdirs also creates any missing parent folders; its boolean result is not checked.
        File myDir = new File(root.getAbsolutePath() + "/Audio/");

        if(!myDir.exists()){

            myDir.mkdirs();
        }

        recordingPath = root.getAbsolutePath()+"/Audio/ddt_recording.mp3";

        try {
            // A failure here is only printed, and setup goes on.
            App.setFullPermissions(recordingPath);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // MediaRecorder must be configured in this order (source, format, encoder, output file) or
        // it throws IllegalStateException; prepare() waits until Record is tapped.
        mediaRecorder = new MediaRecorder();

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(recordingPath);


        // Kept only so the Record handler can check the size of the output file.
        final File f = new File(recordingPath);

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // The first tap uses the recorder built above. After Stop the field is null,
                    // so a new recorder is built with the same settings.
                    if(mediaRecorder != null) {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    }
                    else if(mediaRecorder == null){

                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setOutputFile(recordingPath);
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    }

                    // The switch to the Stop state depends on the file at recordingPath already
                    // having bytes at this point; while recording, Play is disabled and greyed
                    // out.
                    if (f.length() != 0) {
                        if (playButton.isEnabled()) {
                            playButton.setEnabled(false);
                            playLayout.setBackgroundColor(getResources().getColor(R.color.zebraGray));
                        }

                        recordButton.setVisibility(View.INVISIBLE);
                        stopButton.setVisibility(View.VISIBLE);

                        recordLayout.setBackgroundColor(getResources().getColor(R.color.zebraRed));
                        recordLabel.setText("Stop");

                    }
                }
                catch(IllegalStateException e){
                    // Every failure in this handler is only printed, and the buttons keep their
                    // current state.
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }


        });

        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // stop() throws a RuntimeException when nothing valid was recorded, for example
                // right after start(). It is caught so that reset and release still run.
                if(mediaRecorder != null){

                    try {
                        mediaRecorder.stop();
                    }
                    catch(RuntimeException e){
                        e.printStackTrace();
                    }
                    mediaRecorder.reset();
                    mediaRecorder.release();

                }

                // A released recorder cannot be reused, so the field is cleared and the next
                // Record tap builds a new one.
                mediaRecorder = null;

                recordButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                recordLabel.setText("Record");

                recordLayout.setBackgroundColor(getResources().getColor(R.color.zebraBlue));
                playLayout.setBackgroundColor(getResources().getColor(R.color.zebraBlue));

                // Play is disabled from onCreate until the first Stop.
                playButton.setEnabled(true);
            }

        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pass and Fail are enabled as soon as Play is tapped; if playback setup then
                // throws, the catch blocks disable Pass again.
                passButton.setEnabled(true);
                passButton.setBackgroundColor(getResources().getColor(R.color.zebraGreen));
                failButton.setEnabled(true);
                failButton.setBackgroundColor(getResources().getColor(R.color.zebraRed));

                try{

                    // After a Pause, start() continues from the paused position. Otherwise the
                    // player is reset and reloaded, so a fresh playback starts at the beginning of
                    // the latest recording.
                    if(isResumed){

                        mediaPlayer.start();
                    }else{

                        // reset() puts the player back into the idle state, which setDataSource
                        // requires after an earlier playback.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(recordingPath);

                        mediaPlayer.prepare();

                        mediaPlayer.start();
                    }

                    recordLayout.setBackgroundColor(getResources().getColor(R.color.zebraGray));

                    // Record stays disabled during playback so the file being played is not
                    // rewritten.
                    recordButton.setBackground(getResources().getDrawable(R.drawable.record));
                    recordButton.setEnabled(false);
                    playButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);

                    playLabel.setText("Pause");

                }catch (IOException e){

                    e.getMessage();
                    // Nothing was heard, so the test cannot be passed on this playback.
                    passButton.setEnabled(false);
                }
                catch (Exception e){

                    // Any other failure also disables Pass, leaving only Fail to end the test.
                    e.getMessage();
                    passButton.setEnabled(false);
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                try{
                    // pause() is called only while playing, but the flag and the buttons change
                    // either way.
                    if(mediaPlayer.isPlaying())
                        mediaPlayer.pause();

                    isResumed = true;

                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);

                    playLabel.setText("Play");

                    playButton.setEnabled(true);
                }catch(Exception e){

                }

            }

        });

        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try{

                    // The player is stopped and released here only while it is playing; when
                    // paused or idle it is left for onDestroy to release.
                    if (mediaPlayer.isPlaying()) {

                        mediaPlayer.stop();
                        mediaPlayer.release();
                        // Clearing the field makes onDestroy skip a second release.
                        mediaPlayer = null;
                    }
                }catch(Exception e){

                    e.printStackTrace();
                }

                // finishWithResult sends this string under AUDIOTEST_RESULT_STRING.
                resultString = getString(R.string.test_successful);

                finishWithResult(102); // passed
            }
        });

        failButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try{

                    if (mediaPlayer.isPlaying()) {

                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;

                    }
                }
                catch(Exception e){

                    e.printStackTrace();
                }

                resultString ="Audio test failed";

                finishWithResult(103); // failed
            }
        });

        // When playback ends, the UI returns to idle with Record and Play both enabled, and
        // isResumed goes back to false so the next Play reloads the file.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {

                isResumed = false;

                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);
                playLabel.setText("Play");
                recordButton.setVisibility(View.VISIBLE);
                recordButton.setBackground(getResources().getDrawable(R.drawable.record_red));
                recordButton.setEnabled(true);
                recordLabel.setText("Record");
                recordLayout.setBackgroundColor(getResources().getColor(R.color.zebraBlue));
                playLayout.setBackgroundColor(getResources().getColor(R.color.zebraBlue));
            }
        });

        // The timer and the bar start from the full timeout: an AUDIOTEST_TIMEOUT of 120 gives
        // 120000 ms, which is both the maximum and the starting progress.
        remainingMillis = timeoutMillis;
        progressBar.setMax((int) remainingMillis);
        progressBar.setProgress((int)remainingMillis);
        if (hasTimeout)
            startCountdown();
    }

    /**
     * Shows a dialog box to confirm the user wants to cancel the test.
     */
    public void showCancelDialog() {

        // A new dialog is built on each call. setCancelable(false) means back or an outside tap
        // cannot close it, so only Yes or No can.
        cancelDialog = new Dialog(this);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.custom_dialog);
        cancelDialog.setCancelable(false);

        TextView heading = cancelDialog.findViewById(R.id.txt_dia1);

        TextView body = cancelDialog.findViewById(R.id.txt_dia2);

        Button yesButton = cancelDialog.findViewById(R.id.btn_yes);
        Button noButton = cancelDialog.findViewById(R.id.btn_no);
        heading.setText(getResources().getString(R.string.audio_plugin_name));
        body.setText(getResources().getString(R.string.cancel_prompt_message));


        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Close the dialog and end the test with a cancelled result
                cancelDialog.cancel();

                // Shuts the recorder down the same way the Stop handler does, so a recording in
                // progress is ended before leaving.
                if(mediaRecorder != null){

                    try {
                        mediaRecorder.stop();
                    }
                    catch(RuntimeException e){
                        e.printStackTrace();
                    }
                    mediaRecorder.reset();
                    mediaRecorder.release();

                }

                mediaRecorder = null;

                // Cancelling the timer keeps its onFinish from overwriting the cancelled result.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                // This path does not go through finishWithResult, so only TEST_RESULT is sent,
                // whatever audioSkipped holds.
                Intent resultIntent = new Intent();

                resultIntent.putExtra("TEST_RESULT", 105); // cancelled

                setResult(RESULT_FIRST_USER, resultIntent);

                finish();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Dismiss the dialog and continue the test
                cancelDialog.cancel();
                // If the timer ran out while the dialog was open, onFinish did not finish the
                // activity, so No completes the run as a failure.
                if (timedOut) {
                    resultCode = 103; // failed
                    finishWithResult(resultCode);
                }
            }
        });

        cancelDialog.show();
    }

    /** Override the onBackPressed method to display "are you sure?" dialog */
    @Override
    public void onBackPressed() {
        // super is never called here, so back only opens the confirmation dialog.
        showCancelDialog();
    }

    //region Activity defaults

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audiotest_sample_ui);

        failButton = findViewById(R.id.fail);

        passButton = findViewById(R.id.pass);

        recordLabel = findViewById(R.id.RecordAudio);

        playLabel = findViewById(R.id.PlayAudio);

        recordButton = findViewById(R.id.record);

        stopButton = findViewById(R.id.stop);

        playButton = findViewById(R.id.play);

        pauseButton = findViewById(R.id.pause);

        recordLayout =  findViewById(R.id.RecordLinearLayout);

        playLayout = findViewById(R.id.PlayLinearLayout);

        // Play stays disabled until a recording has been stopped.
        playButton.setEnabled(false);

        playLayout.setBackgroundColor(getResources().getColor(R.color.zebraGray));

        // The player must exist before setUpRecording runs, because that method attaches the
        // completion listener to it.
        mediaPlayer = new MediaPlayer();

        bannerView = findViewById(R.id.banner);

        progressBar = findViewById(R.id.progressBar);

        setTitle("");

        callingComponent = getCallingActivity();

        if (callingComponent != null) {

            // Null extras are replaced by an empty set, so the loop simply does nothing.
            for(String key: getIntent().getExtras() != null ? getIntent().getExtras().keySet() : Collections.<String>emptySet()){

                switch (key){

                    case "AUDIOTEST_TIMEOUT" :
                        // Bundle typed getters return the default when the stored value has
                        // another type, so an int extra here yields true.
                        hasTimeout = getIntent().getBooleanExtra(key, true);
                        break;
                    default:
                }
            }
            // A missing extra gives 0, so timeoutMillis is 0; the value is seconds multiplied by
            // 1000, for example 120 becomes 120000.
            timeoutMillis = (getIntent().getIntExtra("AUDIOTEST_TIMEOUT", 0))*1000;

        }
        
        // Models with this prefix skip recording setup entirely, and audioSkipped makes
        // finishWithResult report 107 instead of the audio result extras.
        if(Build.MODEL.startsWith("MC18")){
            audioSkipped = true;
        }else {

            // Recording needs at least 3,000,000 free bytes. Otherwise only a toast is shown: no
            // button listeners are attached and setUpRecording starts no timer.
            if (App.getAvailableStorageBytes() >= 3000000) {
                setUpRecording();
            } else {

                Toast.makeText(this, "No Space left on device to test Audio ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pass, fail, timeout and cancel all end here: the player and a recorder still running
        // are released.
        if (mediaRecorder != null)
            mediaRecorder.release();
        // The player may already be null here if Pass or Fail released it.
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the timer while the activity is hidden; remainingMillis keeps the value from the
        // last tick, which the restart in onResume starts from.
        if (countDownTimer != null) {

            countDownTimer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // onResume also runs right after onCreate, so this call replaces the timer that
        // setUpRecording started, and startCountdown cancels that one first.
        if(hasTimeout) {

            startCountdown();
            remainingMillis = 300000;
        }
    }

    //endregion
}
