/*
 * Shows the groups of one diagnostic test as a list of switches, each with its own nested
 * parameter list. Flipping a group's switch saves that group's state first. It then enables the
 * parent DiagnosticTest when at least one of its groups is still enabled, disables it otherwise,
 * and calls activity.onTestConfigChanged. The parent is found again from the group's test key
 * through DiagnosticTest.findTestByKey.
 */
package com.symbol.selfdiagnostics.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestGroup;
import com.symbol.selfdiagnostics.activities.TestConfigActivity;

import java.util.ArrayList;

public class SubtestAdapter extends RecyclerView.Adapter {

    private ArrayList<TestGroup> subtests;
    TestConfigActivity activity;


    public SubtestAdapter(ArrayList<TestGroup> list, TestConfigActivity configActivity) {
        subtests = list;
        activity = configActivity;
    }

    /**
     * True when any group of the test with this key is enabled; a test with no groups gives false.
     * The key must belong to a test that findTestByKey can find.
     */
    private boolean isTestEnabled(String key) {
        DiagnosticTest test = DiagnosticTest.findTestByKey(key);
        for (TestGroup subtest : test.getGroups()) {
            if (subtest.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return subtests.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSubtestHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSubtestHolder((SubtestViewHolder)holder, position);
    }


    public void bindSubtestHolder(SubtestViewHolder holder, int position) {
        final TestGroup subtest = subtests.get(position);
        SwitchCompat nameSwitch = holder.nameSwitch;

        nameSwitch.setText(subtest.getDescription());
        nameSwitch.setChecked(subtest.isEnabled());
        nameSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isCheck) {
                // isTestEnabled runs after this save, so the group just switched is counted. For
                // example, turning off the last enabled group of three gives false and disables
                // the test, while turning any group on enables it.
                subtest.persistEnabled(isCheck, true);
                // If all tests in a category are disabled then disable the whole category
                if (!isTestEnabled(subtest.getTestKey())) {
                    DiagnosticTest test = DiagnosticTest.findTestByKey(subtest.getTestKey());
                    test.persistEnabled(false, true);
                    activity.onTestConfigChanged();
                } else {
                    DiagnosticTest test = DiagnosticTest.findTestByKey(subtest.getTestKey());
                    test.persistEnabled(true, true);
                    activity.onTestConfigChanged();
                }
            }
        } );

        // Each bind builds a new ParameterAdapter for this group's items, replacing the one set on
        // the previous bind.
        final ParameterAdapter parameterAdapter = new ParameterAdapter(subtest.getItems());
        RecyclerView parameterList = holder.parameterList;
        parameterList.setHasFixedSize(true);
        parameterList.setLayoutManager(new LinearLayoutManager(holder.parameterList.getContext()));
        parameterList.setAdapter(parameterAdapter);
    }


    public SubtestViewHolder createSubtestHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subtest_card, parent, false);

        return new SubtestViewHolder(view);
    }



    public static class SubtestViewHolder extends RecyclerView.ViewHolder {

        RecyclerView parameterList;
        SwitchCompat nameSwitch;

        public SubtestViewHolder(View itemView) {
            super(itemView);

            parameterList = itemView.findViewById(R.id.parameter_container);
            nameSwitch = itemView.findViewById(R.id.subtest_name);
        }

    }
}
