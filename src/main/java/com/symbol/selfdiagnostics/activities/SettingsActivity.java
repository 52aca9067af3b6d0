/*
 * Lets the user edit the status and history file names and the history size stored in App
 * preferences, and start a configuration export or import. Each text field saves its value when
 * the keyboard's editor action fires, while the import and export buttons hand the shared progress
 * bar, their button and the snackbar to background tasks from ConfigManager that report through
 * them.
 */
package com.symbol.selfdiagnostics.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.ConfigManager;
import com.symbol.selfdiagnostics.R;

public class SettingsActivity extends AppCompatActivity {

    TextView outputPathView;
    TextView importPathView;
    EditText statusFileEntry;
    EditText historyFileEntry;
    EditText logFileSizeEntry;

    ProgressBar fileIoProgressBar;
    Button exportButton;
    Button importButton;
    Snackbar snackbar;

    /**
     * Call the export task if there is enough free space on the device
     */
    private void exportConfiguration(){
        // Export starts only with at least 3,000,000 bytes free; otherwise a toast explains and no
        // task is started.
        if(App.getAvailableStorageBytes() >= 3000000) {
            // The task receives the progress bar, button and snackbar so it can update this screen
            // while it runs in the background.
            ConfigManager.WriteConfigTask writeConfigTask = new ConfigManager.WriteConfigTask(this, fileIoProgressBar, exportButton, snackbar);
            writeConfigTask.execute();
        } else {
            Toast.makeText(this, "No Space left on device to export configuration file ",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Call the import task to do the import in the background
     */
    private void importConfiguration(){
        // Import has no space check and starts a new task on each click.
        ConfigManager.ReadConfigTask readConfigTask = new ConfigManager.ReadConfigTask(this, fileIoProgressBar,  importButton, snackbar);
        readConfigTask.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(R.style.MyMaterialTheme);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.settings);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        fileIoProgressBar = findViewById(R.id.fileIoProgressBar);
        outputPathView = findViewById(R.id.output_path_value);
        importPathView = findViewById(R.id.import_path_value);

        statusFileEntry = findViewById(R.id.status_file_entry);
        historyFileEntry = findViewById(R.id.history_file_entry);
        logFileSizeEntry = findViewById(R.id.log_file_size_entry);

        // The import path shown is a fixed location, while the export path comes from
        // App.getExternalDir.
        importPathView.setText("/enterprise/usr/deviceselftest/configuration.xml");
        outputPathView.setText(App.getExternalDir().getAbsolutePath());
        // Each field starts with its saved preference value.
        statusFileEntry.setText(App.getPreference("status_file"));
        historyFileEntry.setText(App.getPreference("history_file"));
        logFileSizeEntry.setText(App.getPreference("history_file_size"));

        statusFileEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // commit writes the preference synchronously, and returning false leaves the
                // editor action to its default handling. Values are saved only on an editor
                // action, not when focus simply leaves the field.
                App.prefs.edit().putString("status_file", v.getText().toString()).commit();
                return false;
            }
        });

        historyFileEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                App.prefs.edit().putString("history_file", v.getText().toString()).commit();
                return false;
            }
        });

        logFileSizeEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                App.prefs.edit().putString("history_file_size", v.getText().toString()).commit();
                // The cursor is hidden after saving and shown again by the click and focus
                // listeners below.
                logFileSizeEntry.setCursorVisible(false);
                return false;
            }
        });

        logFileSizeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logFileSizeEntry.setCursorVisible(true);
            }
        });

        logFileSizeEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the cursor is shown either way.
                logFileSizeEntry.setCursorVisible(true);

            }
        });

        // Items for import
        importButton = findViewById(R.id.settings_import_button);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                importConfiguration();
            }
        });

        // Items for export
        exportButton = findViewById(R.id.settings_export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                exportConfiguration();
            }
        });

        // Set up the snackbar with a dismiss button
        snackbar = Snackbar.make(findViewById(R.id.appBarLayout), "", Snackbar.LENGTH_INDEFINITE).setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar is indefinite, so a message set by a task stays until this dismiss
                // action is pressed.
                snackbar.dismiss();
            }
        });

    }

    /* The click listener for the up arrow */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen the same way as back.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
