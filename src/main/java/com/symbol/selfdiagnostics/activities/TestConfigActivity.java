/*
 * Shows the test configuration screen. onCreate applies the theme before inflating the layout,
 * then sets up the toolbar with an up arrow and its own title text. It fills the recycler view by
 * calling onTestConfigChanged, which binds a new adapter over the current
 * DiagnosticTest.getTests() list. Leaving with up or back returns to whichever screen started this
 * one.
 */
package com.symbol.selfdiagnostics.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.adapters.TestConfigAdapter;

/**
 * Lists every registered test with its switches and parameters. Changes are stored as they are
 * made; the main screen reloads its list when this screen returns.
 */
public class TestConfigActivity extends AppCompatActivity {

    RecyclerView configList;

    /**
     * Called when a sub-test switch has changed its test's enabled state. A new adapter builds new
     * cards, so each test switch shows the state that its groups gave it.
     */
    public void onTestConfigChanged() {
        configList.setAdapter(new TestConfigAdapter(DiagnosticTest.getTests(), this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView; views inflated earlier keep the previous
        // theme.
        setTheme(R.style.MyMaterialTheme);
        setContentView(R.layout.activity_test_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The platform title is hidden so that only the toolbar_title text shows the screen's
        // name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.configure);

        configList = findViewById(R.id.config_recycler_view);
        // The layout manager is set before the first adapter so the list can lay out as soon as it
        // is bound.
        configList.setLayoutManager(new LinearLayoutManager(this));
        // The first fill goes through the same method as every later rebuild, so both use one
        // adapter setup.
        onTestConfigChanged();
    }

    /* The click listener for the up arrow */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        // Up still reaches the superclass after finish, and its return value is passed back
        // unchanged.
        return super.onOptionsItemSelected(item);
    }
}
