/*
 * Draws each DiagnosticTest as a status card on the main screen. A card shows the test's icon, a
 * title, its display name, a last-run line, a status icon chosen from the test's status code, and
 * a spinner for interactive tests. Every bind reads the test fresh from the caller's list, so
 * rebinding after a test changes shows its new state. Every card view gets the same static click
 * listener from MainActivity when it is created.
 */
package com.symbol.selfdiagnostics.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.activities.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class TestDisplayAdapter extends RecyclerView.Adapter {


    private CopyOnWriteArrayList<DiagnosticTest> tests;

    /**
     * Keeps the caller's list by reference, so changes to it appear on the next bind.
     */
    public TestDisplayAdapter(CopyOnWriteArrayList<DiagnosticTest> list) {
        tests = list;
    }

    @Override
    public int getItemCount() {
        return tests.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTestDisplayHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTestDisplay((TestDisplayViewHolder)holder, position);
    }


    public void bindTestDisplay(TestDisplayViewHolder holder, int position) {

        final DiagnosticTest currentTest = tests.get(position);

        ImageView iconView = holder.testIcon;
        ImageView statusView = holder.statusIcon;
        TextView titleView = holder.titleText;
        TextView info1View = holder.info1Text;
        TextView info2View = holder.info2Text;
        ProgressBar progressView = holder.progressBar;

        // The spinner shows no amount, only that something is in progress.
        progressView.setIndeterminate(true);

        iconView.setImageDrawable(currentTest.getIcon());

        int status = currentTest.getStatus();

        // Status codes: 101 testing, 102 pass, 103 fail, 104/105 cancelled, 106 warning, 107 shown as pass
        switch (status){
            // 101 clears the image with resource 0 but keeps the view visible with a gray filter.
            // A status outside 101 to 107 matches no case, so the icon keeps whatever it showed
            // before this bind.
            case 101:
                statusView.setImageResource(0);
                statusView.setVisibility(View.VISIBLE);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraGray));
                break;
            case 102:
                statusView.setImageResource(R.drawable.passes_test);
                statusView.setVisibility(View.VISIBLE);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraGreen));
                break;
            case 103:
                statusView.setImageResource(R.drawable.failed_test);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraRed));
                statusView.setVisibility(View.VISIBLE);
                break;
            // 104 and 105 draw the same red cancel box.
            case 104:
                statusView.setImageResource(R.drawable.cancel_box);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraRed));
                statusView.setVisibility(View.VISIBLE);
                break;
            case 105:
                statusView.setImageResource(R.drawable.cancel_box);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraRed));
                statusView.setVisibility(View.VISIBLE);
                break;
            case 106:
                statusView.setImageResource(R.drawable.error_alt);
                statusView.setVisibility(View.VISIBLE);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraYellow));
                break;
            // 107 draws the same green check as 102.
            case 107:
                statusView.setImageResource(R.drawable.passes_test);
                statusView.setVisibility(View.VISIBLE);
                statusView.setColorFilter(statusView.getContext().getResources().getColor(R.color.zebraGreen));
                break;
        }

        // Set on every bind but shown only for auto-run tests, as decided further down.
        info1View.setText(currentTest.getDisplayName());
        // The last run line is set only when a last run exists or the status is 107. With 107 and
        // an empty value, only the prefix is shown. In all other cases the line is cleared, so a
        // reused card shows no last run of another test.
        if(!currentTest.getLastRun().equals("")) {
            info2View.setText(holder.info1Text.getContext().getString(R.string.last_run_prefix) + currentTest.getLastRun());
        }
        else if (currentTest.getStatus() == 107){
            info2View.setText(holder.info1Text.getContext().getString(R.string.last_run_prefix) + currentTest.getLastRun());
        }
        else {
            info2View.setText("");
        }

        // Visible in every case, so an empty text leaves a blank line.
        info2View.setVisibility(View.VISIBLE);

        // Auto-run tests get the summary, the version prefix string and the details joined with no
        // separator added here, and they show the display name line; other tests show only the
        // summary.
        if (currentTest.isAutoRun()){
            titleView.setText(currentTest.getSummary() + holder.info2Text.getContext().getString(R.string.version_prefix) + currentTest.getDetails());
            info1View.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(currentTest.getSummary());
            info1View.setVisibility(View.GONE);
        }

        // Runs last, so it overrides the switch: an interactive test hides the status icon and
        // shows the spinner whatever its status, while other tests hide only the spinner and keep
        // the visibility the switch set.
        if(tests.get(position).isInteractive()){
            progressView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.INVISIBLE);
        } else {
            progressView.setVisibility(View.INVISIBLE);
        }
    }


    public TestDisplayViewHolder createTestDisplayHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.test_display_card, parent, false);

        // One shared static listener for every card, so the adapter sets no click handling per
        // position.
        view.setOnClickListener(MainActivity.cardClickListener);

        return new TestDisplayViewHolder(view);
    }



    public static class TestDisplayViewHolder extends RecyclerView.ViewHolder {


        ImageView testIcon;
        ImageView statusIcon;
        TextView titleText;
        TextView info1Text;
        TextView info2Text;
        ProgressBar progressBar;

        CardView cardView;


        public TestDisplayViewHolder(View itemView) {
            super(itemView);

            testIcon = itemView.findViewById(R.id.test_icon);
            statusIcon = itemView.findViewById(R.id.status_icon);
            titleText = itemView.findViewById(R.id.card_title);
            info1Text = itemView.findViewById(R.id.card_info1);
            info2Text = itemView.findViewById(R.id.card_info2);
            cardView = itemView.findViewById(R.id.card_view);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }


    }
}
