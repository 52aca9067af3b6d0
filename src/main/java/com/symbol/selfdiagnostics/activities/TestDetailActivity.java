/*
 * Shows one diagnostic test, found by the sequenceId in the launching intent, with a status icon
 * and a list of its report entries. In admin mode a run button resets the test, launches its
 * activity with the sequence number as request code and shows a progress bar. onActivityResult
 * matches that code, passes the returned data to DiagnosticTest.processResults and redraws the
 * details. Without admin mode or a found test the run button is hidden.
 */
package com.symbol.selfdiagnostics.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.ReportEntry;
import com.symbol.selfdiagnostics.adapters.ResultItemAdapter;

import java.util.List;

public class TestDetailActivity extends AppCompatActivity {

    // Controls on detail form
    ImageView testIcon;
    ImageView statusIcon;
    TextView cardTitle;
    TextView cardInfo1;
    TextView cardInfo2;
    ListView resultsList;
    Button runButton;
    ProgressBar progressBar;

    /**
     * Rebuilt on every updateTestDetails call with the test's current report entries.
     */
    ResultItemAdapter resultAdapter;

    List<ReportEntry> results;
    /**
     * -1 when the launching intent has none; also the request code expected back in
     * onActivityResult.
     */
    int sequenceId;
    DiagnosticTest test;

    /**
     * Update the various progress elements.
     */
    private void updateTestDetails() {
        // With no test found the details keep their layout defaults.
        if (test != null) {

            cardTitle.setText(test.getSummary());
            cardInfo1.setText(test.getDisplayName());

            // The last-run line is set only when a last-run value exists, so an empty value leaves
            // the view as it was.
            if(!test.getLastRun().equals(""))
                cardInfo2.setText(getString(R.string.last_run_prefix) + test.getLastRun());

            // build the appropriate test icon based on test result
            switch (test.getStatus()) {
                // 102 and 107 show the green pass icon, 103 a red fail icon, 104 and 105 a red
                // cancel icon; any other status, such as 101, leaves the icon unchanged.
                case 103:
                    statusIcon.setImageResource(R.drawable.failed_test);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setColorFilter(statusIcon.getContext().getResources().getColor(R.color.zebraRed));
                    break;

                case 102:
                    statusIcon.setImageResource(R.drawable.passes_test);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setColorFilter(statusIcon.getContext().getResources().getColor(R.color.zebraGreen));
                    break;

                case 104:
                case 105:
                    statusIcon.setImageResource(R.drawable.cancel_box);
                    statusIcon.setColorFilter(statusIcon.getContext().getResources().getColor(R.color.zebraRed));
                    statusIcon.setVisibility(View.VISIBLE);
                    break;

                case 107:
                    statusIcon.setImageResource(R.drawable.passes_test);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setColorFilter(statusIcon.getContext().getResources().getColor(R.color.zebraGreen));
                    break;

            }

            // Entries come straight from the test; when there are none, one placeholder describing
            // the status is added below.
            results = test.getReportEntries();

            // if no items, create non-passing item
            if(results.size() < 1) {
                switch(test.getStatus()) {
                    // 101 reads as not run, 104 and 105 as cancelled, and 107 as unsupported, with
                    // wording chosen by a case-insensitive match on the summary; for example a
                    // summary of wwan tests gives an entry titled WWAN Test. Other statuses leave
                    // the list empty.
                    case 101:
                        results.add(new ReportEntry(test.getSummary(), " Test has not run "));
                        break;
                    case 104:
                        results.add(new ReportEntry(test.getSummary(), " Test was canceled "));
                        break;
                    case 105:
                        results.add(new ReportEntry(test.getSummary(), " Test was canceled "));
                        break;
                    case 107:
                        if(test.getSummary().equalsIgnoreCase("WWAN Tests"))
                            results.add(new ReportEntry("WWAN Test", " WAN not Supported "));
                        else if(test.getSummary().equalsIgnoreCase("Audio Test"))
                            results.add(new ReportEntry(test.getSummary(), " Audio not Supported "));
                        else
                            results.add(new ReportEntry(test.getSummary(), " Test is not supported "));
                        break;
                    default:
                        break;
                }
            }

            // A new adapter replaces the old one so the list shows the refreshed entries.
            resultAdapter = new ResultItemAdapter(this, results);
            resultsList.setAdapter(resultAdapter);
        }
    }

    /**
     * We get called here when the invoked activity finished
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result for this screen's test is processed; the run button used
        // test.getSequence(), which equals sequenceId because the test was looked up by it.
        super.onActivityResult(requestCode, resultCode, data);
        App.logMessage("Processing results...", false);

        // is this the test we ran
        if (requestCode == sequenceId) {

            // process the results from the test
            DiagnosticTest.processResults(data, requestCode, false);

            // Hides the progress bar the run button showed, once the results are processed.
            progressBar.setVisibility(View.GONE);

            updateTestDetails();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        setTheme(R.style.MyMaterialTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_test_detail);

        // Devices below API 21 use the toolbar1 views and later ones the toolbar views; both
        // branches set up the same up arrow and title.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar1);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView toolbarTitle = findViewById(R.id.toolbar_title1);
            toolbarTitle.setText(R.string.tests_title);
        }
        else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView toolbarTitle = findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.tests_title);
        }

        // hook up the progress bar
        runButton = findViewById(R.id.fab_run);
        progressBar = findViewById(R.id.test_running_progress_bar);

        testIcon = findViewById(R.id.test_icon);
        statusIcon = findViewById(R.id.status_icon);
        cardTitle = findViewById(R.id.card_title);
        cardInfo1 = findViewById(R.id.card_info1);
        cardInfo2 = findViewById(R.id.card_info2);
        resultsList = findViewById(R.id.resultsListView);

        // set the icon based on the passed in sequenceId
        if (getIntent().hasExtra("sequenceId")) {
            // A missing or -1 id leaves test null, so the details stay empty and the run button is
            // hidden.
            sequenceId = getIntent().getIntExtra("sequenceId", -1);
            App.logMessage("SEQ_ID: " + sequenceId, false);

            if (sequenceId != -1) {
                // get the test object associated with this id so the appropriate graphics are shown
                test = DiagnosticTest.findTestBySequence(sequenceId);
                if(test != null) {
                    test = DiagnosticTest.findTestBySequence(sequenceId);
                    // The test icon is set only here; updateTestDetails does not change it.
                    testIcon.setImageDrawable(test.getIcon());
                }
                else
                    App.logMessage("Test was null while updating test detail screen status", false);
            }
        }

        // Details are drawn now and again after each reset and each returned result.
        updateTestDetails();

        // The run button is wired only in admin mode with a found test; otherwise it is hidden.
        if(App.isAdminMode() && test != null)
            runButton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             // Disabled at once so repeated taps do not start a
                                             // second launch; onResume enables it again when this
                                             // screen returns.
                                             runButton.setEnabled(false);

                                             // From API 23 all four runtime permissions must be
                                             // granted before running; if any is missing, the
                                             // app's settings page opens and the button stays
                                             // disabled until onResume.
                                             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                 if (ContextCompat.checkSelfPermission( getApplicationContext(),
                                                         Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                                         && ContextCompat.checkSelfPermission( getApplicationContext(),
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                                         && ContextCompat.checkSelfPermission( getApplicationContext(),
                                                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                                                         && ContextCompat.checkSelfPermission( getApplicationContext(),
                                                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                                         )
                                                 {

                                                     // reset test status info
                                                     test.reset();
                                                     // Reset first so the redraw clears old results
                                                     // before the run starts.
                                                     updateTestDetails();

                                                     // run the test
                                                     statusIcon.setVisibility(View.INVISIBLE);
                                                     progressBar.setVisibility(View.VISIBLE);
                                                     // The sequence number is the request code, which
                                                     // onActivityResult compares with sequenceId.
                                                     startActivityForResult(test.createIntent(), test.getSequence());
                                                 } else {
                                                     Toast.makeText(getApplicationContext(), "App requires all permissions to run, please enable in settings", Toast.LENGTH_LONG).show();
                                                     Intent appSettingsIntent = new Intent();
                                                     appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                     appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                                     startActivity(appSettingsIntent);
                                                 }
                                             } else {
                                                 // reset test status info
                                                 test.reset();
                                                 // Before API 23 permissions are granted at install,
                                                 // so the test starts without checks.
                                                 updateTestDetails();

                                                 // run the test
                                                 statusIcon.setVisibility(View.INVISIBLE);
                                                 progressBar.setVisibility(View.VISIBLE);
                                                 startActivityForResult(test.createIntent(), test.getSequence());
                                             }
                                         }
                                     });
        else
            runButton.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen the same way as back.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the run button after returning from the test or from the settings page.
        runButton.setEnabled(true);
    }

}
