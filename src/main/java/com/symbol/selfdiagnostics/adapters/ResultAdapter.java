/*
 * Shows each TestResult as a list row with its description and either a green pass icon or
 * "waiting..." text. Rows are reused through convertView, so every call resets the background,
 * text style and colors before filling in the row. Drawing a passed row also records its name as
 * true in the shared DiagnosticState map, so the map is updated as a side effect of display.
 */
package com.symbol.selfdiagnostics.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symbol.selfdiagnostics.DiagnosticState;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestResult;

import java.util.HashMap;
import java.util.List;

public class ResultAdapter extends ArrayAdapter<TestResult> {

    /**
     * Shared store from DiagnosticState.getInstance; passedResults only holds its map while a
     * passed row is recorded.
     */
    DiagnosticState resultStore = DiagnosticState.getInstance();
    HashMap<String, Boolean> passedResults;

    public ResultAdapter(Context context, List<TestResult> results) {
        // Resource id 0 because getView inflates result_item itself.
        super(context, 0, results);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TestResult result = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.result_item, parent, false);
        }

        convertView.setBackground(convertView.getResources().getDrawable(R.drawable.button_item_background));

        ImageView iconView = convertView.findViewById(R.id.test_status_icon);
        TextView titleView = convertView.findViewById(R.id.result_title);
        TextView infoView = convertView.findViewById(R.id.result_data);

        titleView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Small);
        infoView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Small);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.zebraBlack));
        infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.zebraBlack));

        titleView.setText(result.getDescription());

        // Puts the name into the store's map and writes the map back with setResultMap. Drawing
        // the same row again puts the same key again, so the map holds one entry per name.
        if (result.getFlag()){
            infoView.setText("");
            iconView.setImageResource(R.drawable.passes_test);
            iconView.setVisibility(View.VISIBLE);
            iconView.setColorFilter(getContext().getResources().getColor(R.color.zebraGreen));
            passedResults = resultStore.getResultMap();
            passedResults.put(result.getName(), true);
            resultStore.setResultMap(passedResults);
        } else {
            // The icon image is cleared so a reused row shows no check left from an earlier passed
            // result.
            infoView.setText("waiting...");
            iconView.setImageDrawable(null);
        }

        return convertView;
    }
}
