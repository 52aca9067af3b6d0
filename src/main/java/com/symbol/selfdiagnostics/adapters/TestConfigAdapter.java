/*
 * Lists the configurable diagnostic tests as cards, each with a master switch and a nested list.
 * The nested list shows the test's groups, or its parameters when it has no groups. Turning a
 * card's switch saves the test's enabled state, copies it to every group, and sets a fresh
 * SubtestAdapter so the group switches show the new state. Holders are marked not recyclable, so a
 * card's views are not handed to another test through the recycle pool.
 */
package com.symbol.selfdiagnostics.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestGroup;
import com.symbol.selfdiagnostics.activities.TestConfigActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class TestConfigAdapter extends RecyclerView.Adapter {

    private CopyOnWriteArrayList<DiagnosticTest> tests;
    TestConfigActivity activity;


    /**
     * Keeps the caller's list by reference, so changes to it appear on the next bind.
     */
    public TestConfigAdapter(CopyOnWriteArrayList<DiagnosticTest> list, TestConfigActivity configActivity) {
        tests = list;
        activity = configActivity;
    }

    @Override
    public int getItemCount() {
        return tests.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTestHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTestHolder((TestConfigViewHolder) holder, position);
    }


    public void bindTestHolder(final TestConfigViewHolder holder, int position) {

        final RecyclerView subtestContainer = holder.subtestContainer;
        final DiagnosticTest test = tests.get(position);

        SwitchCompat testSwitch = holder.testSwitch;
        TextView nameText = holder.nameText;

        // Set Select All for test that need it
        if (test.getSummary().equalsIgnoreCase("Scanner Test") ||
                test.getSummary().equalsIgnoreCase("Button Test") ||
                test.getSummary().equalsIgnoreCase("Touch Screen Test") ||
                test.getSummary().equalsIgnoreCase("WWAN Test") ||
                test.getSummary().equalsIgnoreCase("Audio Test")) {
            // Matching is on the summary text, ignoring case, so changing a summary changes
            // whether its card shows "Select all".
            testSwitch.setText("");
        } else {
            testSwitch.setText("Select all");
        }
        nameText.setText(test.getSummary());
        testSwitch.setChecked(test.isEnabled());

        testSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                test.persistEnabled(isChecked, true);

                // The cascade runs only when groups exist; a test without groups just saves its
                // own state.
                if (test.getGroups() != null && test.getGroups().size() > 0) {
                    for (TestGroup subtest : test.getGroups()) {
                        subtest.persistEnabled(isChecked, true);
                    }
                    // A new SubtestAdapter is set because the group switches on screen still show
                    // the states from before the cascade.
                    RecyclerView groupContainer = holder.subtestContainer;
                    groupContainer.setHasFixedSize(true);
                    groupContainer.setLayoutManager(new LinearLayoutManager(holder.subtestContainer.getContext()));
                    groupContainer.setAdapter(new SubtestAdapter(test.getGroups(), activity));
                }
            }
        });

        subtestContainer.setHasFixedSize(true);
        subtestContainer.setLayoutManager(new LinearLayoutManager(holder.subtestContainer.getContext()));

        // Groups take precedence: the parameter list is used only when groups are null or empty.
        if (test.getGroups() != null && test.getGroups().size() > 0) {
            subtestContainer.setAdapter(new SubtestAdapter(test.getGroups(), activity));
        } else {
            subtestContainer.setAdapter(new ParameterAdapter(test.getItems()));
        }
    }


    public TestConfigViewHolder createTestHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.test_config_card, parent, false);
        // Logged each time a card view is inflated.
        App.logMessage("<<<<< reloading config data >>>>>>", false);
        return new TestConfigViewHolder(view);
    }



    public static class TestConfigViewHolder extends RecyclerView.ViewHolder {


        RecyclerView subtestContainer;
        SwitchCompat testSwitch;
        TextView nameText;

        public TestConfigViewHolder(View itemView) {
            super(itemView);

            // Keeps this holder out of the recycle pool, so its nested adapter and switch listener
            // stay with the test it was bound to.
            setIsRecyclable(false);

            subtestContainer = itemView.findViewById(R.id.subtest_container);
            testSwitch = itemView.findViewById(R.id.test_name);
            nameText = itemView.findViewById(R.id.name);

        }


    }
}
