/*
 * Binds each TestItem to a row holding a title, a number field, a text field and a switch. Each
 * bind first detaches the row's previous listeners, then sets visibility and content from the
 * item, then attaches new listeners tied to the row's current item. The two text watchers are kept
 * on the holder so the next bind can remove them. The adapter reads the caller's list directly, so
 * item count and contents follow that list.
 */
package com.symbol.selfdiagnostics.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestItem;

import java.util.ArrayList;

/**
 * Edits a list of test parameters. The value type from getValueType decides which of the three
 * inputs is shown, and every change is written back through setUserValue.
 */
public class ParameterAdapter extends RecyclerView.Adapter {

    private ArrayList<TestItem> parameters;

    /**
     * Keeps the given list by reference; getItemCount and bindParameter read it directly.
     */
    public ParameterAdapter(ArrayList<TestItem> list) {
        parameters = list;
    }

    @Override
    public int getItemCount() {
        return parameters.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createParameterHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Casts without checking, so this adapter only works with holders from
        // createParameterHolder.
        bindParameter((ParameterViewHolder)holder, position);
    }





    public void bindParameter(ParameterViewHolder holder, int position) {

        final TestItem parameter = parameters.get(position);

        TextView titleView = holder.titleText;
        EditText stringInput = holder.stringInput;
        stringInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        EditText numberInput = holder.numberInput;
        numberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Switch paramSwitch = holder.paramSwitch;
        // A recycled row still carries the listeners of the parameter it showed before.
        stringInput.removeTextChangedListener(holder.stringWatcher);
        numberInput.removeTextChangedListener(holder.numberWatcher);
        paramSwitch.setOnCheckedChangeListener(null);

        // The listeners are removed before any setText or setChecked below, because those calls
        // fire listeners and would otherwise send the new item's value into the previous item's
        // setUserValue.
        if (parameter.getValueType() != (null)){
            // All four views are made visible first because a recycled row may still have some
            // hidden from an earlier type; each branch then hides the ones it does not use. A type
            // other than int, bool or string leaves all four visible with their old contents.
            titleView.setVisibility(View.VISIBLE);
            stringInput.setVisibility(View.VISIBLE);
            numberInput.setVisibility(View.VISIBLE);
            paramSwitch.setVisibility(View.VISIBLE);
            if (parameter.getValueType().equalsIgnoreCase("int")){

                // A saved value wins over the default; for example, value null and default "5"
                // shows "5".
                if (parameter.getValue() != null) {
                    numberInput.setText(parameter.getValue());
                } else {
                    numberInput.setText(parameter.getDefaultValue());
                }
                stringInput.setVisibility(View.GONE);
                paramSwitch.setVisibility(View.GONE);

            }else if (parameter.getValueType().equalsIgnoreCase("bool")){

                // Boolean.valueOf gives true only for "true" in any case, so null or any other
                // text leaves the switch unchecked.
                paramSwitch.setChecked((Boolean.valueOf(parameter.getValue())));
                numberInput.setVisibility(View.GONE);
                stringInput.setVisibility(View.GONE);

            }else if (parameter.getValueType().equalsIgnoreCase("string")){

                // Unlike the int case, there is no fallback to the default value.
                stringInput.setText(parameter.getValue());
                numberInput.setVisibility(View.GONE);
                paramSwitch.setVisibility(View.GONE);
            }
        } else {

            // A null value type hides the title as well, leaving the row empty.
            titleView.setVisibility(View.GONE);
            stringInput.setVisibility(View.GONE);
            numberInput.setVisibility(View.GONE);
            paramSwitch.setVisibility(View.GONE);
        }


        // The watchers are attached after the text is set, so only later edits reach setUserValue.
        // Each change writes the whole current text: typing "1" and then "2" calls
        // setUserValue("1") and then setUserValue("12").
        stringInput.addTextChangedListener(holder.stringWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                parameter.setUserValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        numberInput.addTextChangedListener(holder.numberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                parameter.setUserValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Writes "true" or "false" as text, the same form the bool branch reads back with
        // Boolean.valueOf.
        paramSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                parameter.setUserValue(String.valueOf(isChecked));
            }
        });

        // The title shows getTitle, not the value type used above.
        titleView.setText(parameter.getTitle());

    }

    /**
     * Inflates without attaching to the parent, since RecyclerView attaches the view itself.
     */
    public ParameterViewHolder createParameterHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.parameter_config_card, parent, false);

        return new ParameterViewHolder(view);
    }



    public static class ParameterViewHolder extends RecyclerView.ViewHolder {

        RecyclerView subtestContainer;
        Switch testSwitch;
        TextView titleText;
        Switch paramSwitch;
        EditText stringInput;
        EditText numberInput;
        /**
         * Watchers last attached by bindParameter; null until the holder's first bind.
         */
        TextWatcher stringWatcher;
        TextWatcher numberWatcher;

        public ParameterViewHolder(View itemView) {
            super(itemView);

            subtestContainer = itemView.findViewById(R.id.subtest_container);
            testSwitch = itemView.findViewById(R.id.test_name);
            titleText = itemView.findViewById(R.id.parameter_title);
            paramSwitch = itemView.findViewById(R.id.parameter_switch);
            stringInput = itemView.findViewById(R.id.parameter_string);
            numberInput = itemView.findViewById(R.id.parameter_number);
        }


    }
}
