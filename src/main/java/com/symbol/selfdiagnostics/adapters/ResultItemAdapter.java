package com.symbol.selfdiagnostics.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.ReportEntry;

import java.util.List;

/**
 *
 * Custom list adapter used to show each of the test results in the results summary view.
 *
 * Each of the ListView items has the following properties:
 *
 *      Status Icon -- shows the status of the test
 *      Title text -- either the test name or device property label
 *      Results text -- either the results message or the device property value associated with the property label
 */


public class ResultItemAdapter extends ArrayAdapter<ReportEntry> {

    /**
     * Resource id 0 is never used for inflation, because getView below inflates
     * R.layout.result_item itself.
     */
    public ResultItemAdapter(Context context, List<ReportEntry> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The list must hold no null items, since testResult is dereferenced without a check.
        ReportEntry testResult = getItem(position);

        // A non-null convertView is a row reused from earlier. Only what this method sets is
        // overwritten, so anything left unset keeps the look of the row it last showed.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.result_item, parent, false);
        }

        ImageView statusImage = convertView.findViewById(R.id.test_status_icon);
        TextView titleLabel = convertView.findViewById(R.id.result_title);
        TextView resultMessage = convertView.findViewById(R.id.result_data);

        // Test result row
        if (testResult.kind == 1) {

            if (testResult.name != null)
                titleLabel.setText(testResult.name);
            else
                titleLabel.setText("---");

            // A non-null message is shown with one trailing space. A null one shows the same "---"
            // placeholder as the title.
            if (testResult.message != null)
                resultMessage.setText(testResult.message+" ");
            else
                resultMessage.setText("---");

            // Status codes 101-106 select the status icon and its tint
            switch (testResult.status) {

                // Any status outside 101-106 leaves the icon as it was. 104 and 105 share the same
                // icon and red tint.
                case 101:
                    statusImage.setImageResource(R.drawable.ic_info);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraGray));
                    break;
                case 102:
                    statusImage.setImageResource(R.drawable.passes_test);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraGreen));
                    break;
                case 103:
                    statusImage.setImageResource(R.drawable.failed_test);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraRed));
                    statusImage.setVisibility(View.VISIBLE);
                    break;
                case 104:
                    statusImage.setImageResource(R.drawable.cancel_box);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraRed));
                    statusImage.setVisibility(View.VISIBLE);
                    break;
                case 105:
                    statusImage.setImageResource(R.drawable.cancel_box);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraRed));
                    statusImage.setVisibility(View.VISIBLE);
                    break;
                case 106:
                    statusImage.setImageResource(R.drawable.error_alt);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraYellow));
                    break;

            }
        }
        // Plugin result row; plugin keys are replaced by their display names
        if (testResult.kind == 3) {

            if (testResult.name != null) {
                // Checks run in order on the already-replaced name, so a later match can overwrite
                // an earlier one, and contains() is case-sensitive. The display name is written
                // back into the ReportEntry, so the list item keeps it after this call.
                if(testResult.name.contains("SCAN")){
                    testResult.name = getContext().getResources().getString(R.string.scanner_plugin_name);
                }
                if(testResult.name.contains("TOUCH")){
                    testResult.name = getContext().getResources().getString(R.string.touch_plugin_name);
                }
                if(testResult.name.contains("BUTTON")){
                    testResult.name = getContext().getResources().getString(R.string.button_plugin_name);
                }
                if(testResult.name.contains("AUDIO")){
                    testResult.name = getContext().getResources().getString(R.string.audio_plugin_name);
                }
                titleLabel.setText(testResult.name);
            }
            else
                titleLabel.setText("---");

            if (testResult.message != null)
                resultMessage.setText(testResult.message+" ");
            else
                resultMessage.setText("---");

            // Same status-to-icon mapping as the test result rows above.
            switch (testResult.status) {

                case 101:
                    statusImage.setImageResource(R.drawable.ic_info);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraGray));
                    break;
                case 102:
                    statusImage.setImageResource(R.drawable.passes_test);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraGreen));
                    break;
                case 103:
                    statusImage.setImageResource(R.drawable.failed_test);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraRed));
                    statusImage.setVisibility(View.VISIBLE);
                    break;
                case 104:
                    statusImage.setImageResource(R.drawable.cancel_box);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraRed));
                    statusImage.setVisibility(View.VISIBLE);
                    break;
                case 105:
                    statusImage.setImageResource(R.drawable.cancel_box);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraRed));
                    statusImage.setVisibility(View.VISIBLE);
                    break;
                case 106:
                    statusImage.setImageResource(R.drawable.error_alt);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraYellow));
                    break;

            }
        }

        // Device property row
        if (testResult.kind == 2) {
            // Property rows always show the info icon, tinted black rather than the gray used for
            // status 101.
            statusImage.setImageResource(R.drawable.ic_info);
            statusImage.setColorFilter(getContext().getResources().getColor(R.color.zebraBlack));
            statusImage.setVisibility(View.VISIBLE);

            if (testResult.label != null)
                titleLabel.setText(testResult.label);
            else
                titleLabel.setText("---");

            if (testResult.value != null)
                resultMessage.setText(testResult.value+" ");
            else
                resultMessage.setText("---");
        }

        //When a test is not finished, strike it through and show a message indicating the test was disabled.
        //Property rows are never grayed out.
        if (!testResult.finished  && !(testResult.kind == 2)) {
            // This runs after the kind blocks, so the disabled message replaces the text they set.
            // It applies to kind 1, kind 3 and any other kind value. OR-ing keeps the paint flags
            // already on the view.
            titleLabel.setPaintFlags(titleLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            titleLabel.setTextColor(getContext().getResources().getColor(R.color.zebraGray));
            resultMessage.setText(R.string.test_disabled_message);
        } else {
            // A reused row may still carry the strike-through and gray of a row it showed before.
            titleLabel.setPaintFlags(titleLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            titleLabel.setTextColor(resultMessage.getTextColors());
        }

        return convertView;
    }
}
