/*
 * Builds a plain-text report of the active diagnostic tests on a background thread and appends it,
 * prefixed with a timestamp, to a history log file in the directory given to the constructor.
 * Android calls doInBackground on a worker thread, which calls buildHistoryReport; that method
 * assembles a device header and one block per test, then passes the text to the static
 * writeLogFile. writeLogFile renames an oversized log to a backup before it appends. When the task
 * finishes, onPostExecute calls finishRun, which sets App.readyToRun and then asks App to process
 * its queue.
 */
package com.symbol.selfdiagnostics;

import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class HistoryLogTask extends AsyncTask<String, String, String> {
	/**
	 * Filled from the shared DiagnosticState result map only while a BUTTONTEST entry is being
	 * written; maps each button name to its pass flag.
	 */
	HashMap<String, Boolean> buttonResults;
	private File logDir;
	DiagnosticState store = DiagnosticState.getInstance();

	HistoryLogTask(File mediaDirectory){
		logDir = mediaDirectory;
	}
	
	/**
	 * Uses the device's default locale and date-time style, so the prefix format depends on the
	 * device settings.
	 */
	private static String timestamp() {
		Calendar calendar = Calendar.getInstance();
		DateFormat format = DateFormat.getDateTimeInstance();
		return format.format(calendar.getTime());
	}
		
    /**
     * Works out a size limit, moves an oversized log aside, then appends the text with one
     * timestamp prefix; every exception is caught and logged, so callers never see a failure.
     */
    public static void writeLogFile(String text, String fileName, File directory) {

		// Default limit of 25 MiB, that is 25 × 1,048,576 = 26,214,400 bytes.
		long defined_size = 25 * 1024 * 1024;

        if (App.getAvailableStorageBytes() <= 3000000) {                    //check if there is sufficient disk space available to create the file
            App.logMessage("No Space left on device to write status log file ", true);
        }

		if ((App.getPreference("history_file_size") != null) && App.getPreference("history_file_size") != "") {
			try {
				App.getPreference("history_file_size");
				// The preference is read as megabytes: "10" gives 10 × 1,048,576 = 10,485,760
				// bytes, while a non-numeric value such as "10m" throws and leaves the default.
				defined_size = 1024 * 1024 * Long.parseLong(App.getPreference("history_file_size"));
			}catch (NumberFormatException e){
				App.logMessage("Configured max log size is not formatted properly, value must be a number greater than or equal to 1\n falling back to default 25m file size limit", false);
			}
		}

		File file = new File(directory, fileName);

		// The size is checked before appending, so one write can carry the file past the limit;
		// the move happens on the next call. For example, "history.log" is renamed to
		// "history_backup.log".
		if(file.length() > defined_size){
			App.logMessage("Log file size exceeded " + defined_size + " bytes, moving log to backup", false);
			file.renameTo(new File(directory, fileName.replace(".log", "") + "_backup.log"));
			file = new File(directory, fileName);                                                               // instantiate new file after renaming old one.
		}

		try {
            if (!file.exists()) {
                file.createNewFile();
            }

			// Passing false for ownerOnly makes the file readable by all users, not only its
			// owner.
			file.setReadable(true, false);  // so that file visible without disconnect/connect

			FileOutputStream fout =  new FileOutputStream(file, true);                       // true appends to existing file
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
            // A multi-line report gets the timestamp only in front of its first line.
            myOutWriter.append(timestamp() + " - "  +  text + "\n");

            myOutWriter.close();
            fout.close();
        } catch (IOException e) {
            e.getMessage();
            App.logMessage("Run Log Write Failed: " + e.getMessage(), true);
        } catch (Exception e) {
			e.getMessage();
			App.logMessage("Run Log Write Failed: " + e.getMessage(), true);
		}
    }


	/**
	 * The varargs are not read, and null is always returned. A test with no report entries adds no
	 * heading unless one of the two fixed status/summary cases matches.
	 */
	protected String buildHistoryReport(String... list){

        if (App.getAvailableStorageBytes() <= 3000000) {                    //check if there is sufficient disk space available to create the file
           App.logMessage("No Space left on device to write history log file ", true);
		} else {


		StringBuilder writeValue = new StringBuilder(1024);

		try {

			writeValue.append("-------------------------------------------\n");
			// The header identifies the device by its serial, model and build ID from
			// android.os.Build.
			writeValue.append("Device Serial#: " + Build.SERIAL + "\n");
			writeValue.append("Device Model#: " + Build.MODEL + "\n");
			writeValue.append("Device Build#: " + Build.ID + "\n\n");

			for (DiagnosticTest test : App.activeTests) {
                // A status of 107 with one of these two summaries (matched case-insensitively)
                // writes a fixed heading and a fixed PASSED line.
                if (test.getStatus() == 107 && test.getSummary().equalsIgnoreCase("WWAN Tests")) {
                    writeValue.append(test.getSummary() + " - Last Run: " + test.getLastRun() + "\n");
                    writeValue.append("\t" + test.getSummary() + ": [PASSED]WAN not Supported" +"\n");
                }
                if (test.getStatus() == 107 && test.getSummary().equalsIgnoreCase("Audio Test")) {
                    writeValue.append(test.getSummary() + " - Last Run: " + test.getLastRun() + "\n");
                    writeValue.append("\t" + test.getSummary() + ": [PASSED]Audio not Supported" +"\n");
                }

				// Tests with no report entries get no heading here.
				if (test.getReportEntries().size() != 0) {
				writeValue.append(test.getSummary() + " - Last Run: " + test.getLastRun() + "\n");
				}

				for (ReportEntry res : test.getReportEntries()) {
					// For a kind 3 entry named BUTTONTEST, one line per button is written first,
					// then the entry's own status line at 121 is still added.
					if (res.kind == 3){
						if(res.name.equalsIgnoreCase( "BUTTONTEST")){
							buttonResults = store.getResultMap();
							if(buttonResults != null){
								for (Map.Entry<String, Boolean> entry : buttonResults.entrySet())
								{
									// HashMap iteration order is not defined, so the order of the
									// button lines may differ between runs.
									writeValue.append("\t" + entry.getKey().toString() + ": [" + (entry.getValue().toString().equalsIgnoreCase("true")? "PASS": "FAIL") + "]" + "\n");
								}
							} else
								writeValue.append("\tButtons are invalid " + "\n");
						}
						writeValue.append("\t" + res.name + ": [" + DiagnosticTest.getStatusName(res.status) + "]"+res.message +"\n");
					}
					if (res.kind == 1){
						// The checks are case-sensitive and run in order, so a name containing
						// both "functional" and "Discoverable" gets the Functional label.
						if (res.name.contains("functional")) {
							writeValue.append("\t" + "Functional/Non-Functional" + ": [" + DiagnosticTest.getStatusName(res.status) + "]"+res.message +"\n");
						} else if (res.name.contains("Discoverable")) {
							writeValue.append("\t" + "Discoverable/Connectable" + ": [" + DiagnosticTest.getStatusName(res.status) + "]"+res.message+"\n");
						} else {
							writeValue.append("\t" + res.name + ": [" + DiagnosticTest.getStatusName(res.status) + "]" + res.message + "\n");
						}
					}
					// Kind 2 entries are written as a label and value pair, without a status name.
					if (res.kind == 2)
						writeValue.append("\t" + res.label + ": "+res.value+"\n");
				}
			}
			
			writeValue.append("\n");

			// The file name comes from the "history_file" preference, and the directory from the
			// constructor argument.
			writeLogFile( writeValue.toString(), App.getPreference("history_file"), logDir );
            App.logMessage("Run Log Write Complete", false);
		}catch (Exception e) {
            App.logMessage("Run Log Write Failed: " + e.getMessage(), true);
        }
        }
		return null;
    }
	protected void finishRun(String result) {
		// The ready flag is set before processQueue runs, so the queued work sees the app as free
		// to run.
		super.onPostExecute(result);
		App.readyToRun=true;
		App.processQueue();
	}

	@Override
	protected String doInBackground(String... params) {
		// Runs on the worker thread; the returned null is handed to onPostExecute.
		return buildHistoryReport(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread once doInBackground has returned.
		finishRun(result);
	}
}
