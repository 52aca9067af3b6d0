/*
 * Runs a hardware button test. When the caller passes a timeout, each resume clears the button
 * list and parses a bundled XML asset on a background task to find key codes for the current
 * device model, then shows the resulting TestResult entries through a ResultAdapter. Each key
 * press is matched by scan code against that list, and once every entry is flagged the activity
 * returns 102 to its caller. A CountDownTimer starts at five minutes; the first press of a
 * configured key restarts it with the caller's timeout, and expiry returns 103. Back during a
 * countdown opens a dialog that can cancel the test with 105.
 */
package com.symbol.selfdiagnostics.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symbol.selfdiagnostics.App;
import com.symbol.selfdiagnostics.DiagnosticState;
import com.symbol.selfdiagnostics.DiagnosticTest;
import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.TestItem;
import com.symbol.selfdiagnostics.TestResult;
import com.symbol.selfdiagnostics.adapters.ResultAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ButtonTestActivity extends AppCompatActivity {

	/**
	 * doInBackground runs loadConfig off the UI thread, and onPostExecute hands its Boolean to
	 * applyConfig on the UI thread, so the buttons list and the adapter are only changed there.
	 */
	private class ConfigLoaderTask extends AsyncTask {

		/**
		 * A START_TAG whose name is a prefix of Build.MODEL starts a fresh map, so a section tag
		 * "TC75" also matches model "TC75X". Each END_TAG for one of the five button names stores
		 * the last text seen, and the END_TAG of the model section sets configLoaded, which stops
		 * the loop. Returns false if any exception is caught or if another parse is already
		 * running; params are not read.
		 */
		protected Boolean loadConfig(String... params) {
			boolean result = true;
			// parsingConfig is static, so the guard spans every instance of the activity; it is
			// reset after the catches, so a failed parse does not block later attempts.
			if( !parsingConfig ) {
				parsingConfig = true;
				// feature holds the text of the most recent TEXT event, so for <VOLUP>115</VOLUP>
				// it is "115" when the VOLUP end tag arrives.
				String feature = "";
				App.logMessage("Parsing xml config", true);
				try {

					InputStream is = getAssets().open("buttons_config.xml");
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, null);
					int evtType=parser.getEventType();

					// Nothing in this class sets configLoaded back to false, so a later call on
					// the same activity skips the loop and keeps the existing map.
					while (evtType != XmlPullParser.END_DOCUMENT && configLoaded != true ){
						String curTag= parser.getName();
						switch(evtType){
							case XmlPullParser.START_TAG:
								if( Build.MODEL.startsWith(curTag) ) {
									buttonKeyCodes = new HashMap<String,String>();
								}
								break;
							case XmlPullParser.TEXT:
								feature = parser.getText();
								break;
							case XmlPullParser.END_TAG:
								if( Build.MODEL.startsWith(curTag) ) {
									configLoaded = true;
								}
								else{

									// Button tags met while the map is still null, meaning before
									// any matching model section, are dropped, as are tags with
									// other names.
									switch (curTag) {
										case "PTTBTN":
											if (buttonKeyCodes != null) {
												buttonKeyCodes.put("PTTBTN", feature);
											}
											break;
										case "SCANBTN":
											if (buttonKeyCodes != null) {
												buttonKeyCodes.put("SCANBTN", feature);
											}
											break;
										case "LRSCANBTN":
											if (buttonKeyCodes != null) {
												buttonKeyCodes.put("LRSCANBTN", feature);
											}
											break;
										case "VOLUP":
											if (buttonKeyCodes != null) {
												buttonKeyCodes.put("VOLUP", feature);
											}
											break;
										case "VOLDWN":
											if (buttonKeyCodes != null) {
												buttonKeyCodes.put("VOLDWN", feature);
											}
											break;
									}
								}
								break;
							default:
								break;

						}
						evtType = parser.next();
					}
					is.close();

				}  catch (IllegalStateException e) {
					e.printStackTrace();
					result = false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = false;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					result = false;
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
				parsingConfig = false;
			}
			else {
				// Parser is already running, cancel this attempt
				App.logMessage("Config File Read in Progress, canceling this attempt", true);
				result = false;
			}

			return result;
		}

		/**
		 * On success, builds entries in a fixed order: PTT, then SCAN or LRSCAN, then VOLUP and
		 * VOLDWN. Some model and SDK pairs use fixed codes instead of the configured text. When no
		 * model section matched, the map is null and only the two volume entries with codes 115
		 * and 114 are added. On failure the list stays empty, so updateButtonState can never
		 * report a pass.
		 */
		protected void applyConfig(Boolean result) {

			DiagnosticState state = DiagnosticState.getInstance();
			HashMap<String, Boolean> results = new HashMap<String, Boolean>();
			ArrayList<Integer> codes = new ArrayList<Integer>();

			//check Config File
			if (result != false) {
				if (buttonKeyCodes != null) {

					if (buttonKeyCodes.containsKey("PTTBTN")) {
						// Checking for TC20 OS 8.x(Oreo) device
						if (Build.MODEL.equalsIgnoreCase("TC20") && (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27)) {
							buttons.add(new TestResult("PTTBTN", "Push to talk Button", Integer.parseInt("312")));
						} else if (Build.MODEL.equalsIgnoreCase("TC25") && (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25)) {
							buttons.add(new TestResult("PTTBTN", "Push to talk Button", Integer.parseInt("752")));
						} else {
							// The stored text must be a bare integer: parseInt throws on anything
							// else, such as surrounding whitespace, and nothing here catches it.
							buttons.add(new TestResult("PTTBTN", "Push to talk Button", Integer.parseInt(buttonKeyCodes.get("PTTBTN"))));
						}
					}
					// SCANBTN takes precedence; LRSCANBTN is only used when the map has no SCANBTN
					// entry, so at most one of the two is ever tested.
					if (buttonKeyCodes.containsKey("SCANBTN")) {
						//Checking for TC700H OS 4.4(KitKat) device
						if (Build.MODEL.equalsIgnoreCase("TC700H") && Build.VERSION.SDK_INT == 19) {
							buttons.add(new TestResult("SCANBTN", "Scan Button", Integer.parseInt("311")));
						}
						// Checking for TC75 OS 5.x device
						else if (Build.MODEL.equalsIgnoreCase("TC75") && (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22)) {
							buttons.add(new TestResult("SCANBTN", "Scan Button", Integer.parseInt("310")));
						} else {
							buttons.add(new TestResult("SCANBTN", "Scan Button", Integer.parseInt(buttonKeyCodes.get("SCANBTN"))));
						}
					} else if (buttonKeyCodes.containsKey("LRSCANBTN")) {
						// Checking for TC20 OS 8.x(Oreo) device
						if (Build.MODEL.equalsIgnoreCase("TC20") && (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27)) {
							buttons.add(new TestResult("LRSCANBTN", "Left and Right Scan Buttons", Integer.parseInt("311")));
						} else if (Build.MODEL.equalsIgnoreCase("TC25") && (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25)) {
							buttons.add(new TestResult("LRSCANBTN", "Left and Right Scan Buttons", Integer.parseInt("753")));
						} else {
							buttons.add(new TestResult("LRSCANBTN", "Left and Right Scan Buttons", Integer.parseInt(buttonKeyCodes.get("LRSCANBTN"))));
						}
					}
					if (buttonKeyCodes.containsKey("VOLUP")) {
						buttons.add(new TestResult("VOLUP", "Volume Up (+) Button", Integer.parseInt(buttonKeyCodes.get("VOLUP"))));
					}
					if (buttonKeyCodes.containsKey("VOLDWN")) {
						buttons.add(new TestResult("VOLDWN", "Volume Down (-) Button", Integer.parseInt(buttonKeyCodes.get("VOLDWN"))));
					}
				} else {
					buttons.add(new TestResult("VOLUP", "Volume Up (+) Button", Integer.parseInt("115")));
					buttons.add(new TestResult("VOLDWN", "Volume Down (-) Button", Integer.parseInt("114")));
				}
				// results maps each button name to false, and codes keeps the codes in list order.
				// Both are passed to the DiagnosticState singleton on every pass, so after the
				// loop it holds all entries.
				for (int i = 0; i < buttons.size(); i++) {
					results.put(buttons.get(i).getName(), false);
					codes.add(buttons.get(i).getCode());
					state.setCodes(codes);
					state.setResultMap(results);
				}
			}
			else {
				App.logMessage("Button config file not found ", true);
			}

			// The adapter is rebuilt even when loading failed, so the list view is always bound to
			// the current, possibly empty, list.
			adapter = new ResultAdapter(getApplicationContext(), buttons);
			buttonsListView.setAdapter(adapter);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadConfig((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyConfig((Boolean) result);
		}
	}

	ListView buttonsListView;
	ResultAdapter adapter;
	/**
	 * Shared by the adapter, updateButtonState and allButtonsPressed; it is cleared and refilled
	 * on each reload.
	 */
	List<TestResult> buttons = new LinkedList<TestResult>();
	/**
	 * Stays null until a matching model section is parsed; maps button names to key code text, and
	 * onKeyDown searches its values.
	 */
	HashMap<String, String> buttonKeyCodes = null;
	private String resultString = "";

	private ComponentName callingActivity;
	/**
	 * Set by the first tick and cleared when the timer finishes; it decides whether Back opens the
	 * cancel dialog.
	 */
	private boolean countingDown = false;
	private boolean timeoutRequested = false;
	private Dialog dialog;
	private TextView timeoutView;
	private CountDownTimer countDownTimer;
	private ProgressBar progressBar;
	private long remainingMillis;
	/**
	 * Caller timeout in milliseconds, used to restart the countdown after the first configured key
	 * press; 0 when the extra is absent.
	 */
	private long timeoutMillis;
	Boolean configLoaded = false;
	boolean keyPressed = false;
	private static boolean parsingConfig = false;
	private String timeoutMessage;
	/**
	 * Lets the dialog's No button finish the test when the timer expired while the dialog was
	 * showing.
	 */
	private boolean timedOut = false;

	/**
	 * The list is emptied before the task starts, so until onPostExecute runs no key can pass the
	 * test; the notify here only shows the empty list, and the task later installs a new adapter.
	 */
	private void reloadButtons(String deviceType) {
		buttons.clear();

		// Load the config in an Async Task (not on UI Thread)
		new ConfigLoaderTask().execute(new String[0]);

		//update the view
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns {matched, allPressed}. With an empty list the result is {false, false}, so no key
	 * passes the test before the buttons are loaded.
	 */
	private boolean[] updateButtonState(int scanCode) {
		boolean foundButtons = false;
		boolean allButtons = !buttons.isEmpty();
		boolean[] rvals = {foundButtons, allButtons};
		// Every entry with a matching code is flagged, and the all-pressed check runs after
		// flagging, so the last press passes in the same call: with codes 115 and 114 and 115
		// already flagged, pressing 114 returns {true, true}.
		for (TestResult btn : buttons) {
			if (btn.getCode() == scanCode) {
				btn.setFlag(true);
				foundButtons = true;
				rvals[0] = foundButtons;
			}
			if (!btn.getFlag()) allButtons = false;
			rvals[1] = allButtons;
		}

		return rvals;
	}

	/**
	 * Describes the button test plugin.
	 *
	 * @return DiagnosticTest info about the button test plugin
	 */
	public static DiagnosticTest createPluginInfo() {
		// Create the plugin
		DiagnosticTest info = new DiagnosticTest("com.symbol.selfdiagnostics", ButtonTestActivity.class.getName(), "ButtonTest", App.getAppContext().getString(R.string.button_plugin_name), "");
		// Set the icon for this plugin
		if (Build.VERSION.SDK_INT < 21) {
			// Context.getDrawable(int) only exists from API 21, so older releases go through
			// ContextCompat.
			info.setIcon(ContextCompat.getDrawable(App.getAppContext(), R.drawable.button));
		} else {
			info.setIcon(App.getAppContext().getDrawable(R.drawable.button));
		}
		// Describe the plugin
		info.setDisplayName(App.getAppContext().getString(R.string.button_description));

		//Set the mode(s) for this plugin
		String[] modes = {};
		info.setModes(modes);

		// Set the one time only setting: a timeout for the test
		TestItem onceItem = new TestItem(ButtonTestActivity.class.getName(), info.getKey(), App.getAppContext().getString(R.string.button_timeout), "timeout");
		// The default is a string of seconds, while the value type is declared as int.
		onceItem.setDefaultValue("30");
		onceItem.setComment(App.getAppContext().getString(R.string.button_timeout_description));
		onceItem.setValueType("int");
		info.addItem(onceItem);

		info.setSequence(DiagnosticTest.nextId());
		//Return the plugin
		return info;
	}

	/**
	 * Same all-flagged rule as updateButtonState, without flagging anything; false for an empty
	 * list.
	 */
	private boolean allButtonsPressed() {
		boolean allRead = !buttons.isEmpty();
		for (TestResult btn : buttons) {
			allRead = btn.getFlag() ? allRead : false;
		}
		return allRead;
	}

	/**
	 * The outcome travels in the extras under both RESULT and BUTTONTEST_RESULT, while the result
	 * code is always RESULT_FIRST_USER. The timer is cancelled first so its onFinish cannot finish
	 * the activity a second time.
	 */
	public void finishWithResult(int result) {
		/* set the result */
		Intent data = new Intent();
		data.putExtra("RESULT", result);
		data.putExtra("BUTTONTEST_RESULT", result);
		data.putExtra("BUTTONTEST_CORRECTIVE_ACTION_TAKEN", false);
		data.putExtra("BUTTONTEST_RESULT_STRING", resultString);
		setResult(RESULT_FIRST_USER, data);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		finish();
	}

	public void startTest() {
		App.logMessage("Model Found:" + Build.MODEL, false);

		reloadButtons(Build.MODEL);

		keyPressed = false;
		// 300000 ms is the five-minute window allowed before any configured key is pressed; the
		// progress bar counts in milliseconds, starting full.
		remainingMillis = 300000;
		progressBar.setMax((int) remainingMillis);
		progressBar.setProgress((int) remainingMillis);
		startCountdown();
	}

	public void startCountdown() {
		// Ticks each second from remainingMillis. If the cancel dialog is showing when time runs
		// out, finishing is deferred: timedOut is set and the dialog's No button ends the test.
		countDownTimer = new CountDownTimer(remainingMillis, 1000) {
			@Override
			public void onFinish() {

				countingDown = false;
				resultString = getString(R.string.button_test_timed_out);
				timedOut = true;
				if (dialog != null) {
					if (!dialog.isShowing()) {
						finishWithResult(103);
						finish();
					}
				} else {
					finishWithResult(103);
					finish();
				}
			}


			@Override
			public void onTick(long millisUntilFinished) {

				countingDown = true;

				// Minutes are shown only above 60 whole seconds and are truncated: 125000 ms gives
				// 125 s, shown as 2 minutes, while 60000 ms is shown as 60 seconds.
				if ((millisUntilFinished / 1000)>60) {
					timeoutMessage = getString(R.string.button_time_remaining) + (millisUntilFinished / 1000/ 60) + getString(R.string.button_mins);
				} else {
					timeoutMessage = getString(R.string.button_time_remaining) + (millisUntilFinished / 1000) + getString(R.string.button_secs);
				}

				timeoutView.setText(timeoutMessage);
				remainingMillis = millisUntilFinished;
				App.logMessage("TimeRemaining: " + millisUntilFinished, false);

				progressBar.setProgress((int) remainingMillis);
			}
		};
		countDownTimer.start();
	}

	public void showCancelDialog() {

		dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);

		// Not cancelable, so only the Yes or No button can close the dialog.
		dialog.setCancelable(false);

		TextView heading = dialog.findViewById(R.id.txt_dia1);
		TextView body = dialog.findViewById(R.id.txt_dia2);
		Button yesButton = dialog.findViewById(R.id.btn_yes);
		Button noButton = dialog.findViewById(R.id.btn_no);

		heading.setText(getResources().getString(R.string.button_plugin_name));
		body.setText(getResources().getString(R.string.cancel_prompt_message));

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes reports 105 under TEST_RESULT, a different key from the one finishWithResult
				// uses, and stops the timer first.
				dialog.cancel();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				Intent data = new Intent();
				data.putExtra("TEST_RESULT", 105);
				setResult(RESULT_FIRST_USER, data);
				finish();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If time had not yet run out, No just closes the dialog and the countdown keeps
				// running; otherwise it ends the test with 102 or 103.
				dialog.cancel();
				if (timedOut) {
					if (allButtonsPressed()) {
						finishWithResult(102);
					} else {
						finishWithResult(103);
					}
				}
			}
		});

		dialog.show();

	}

	@Override
	public void onBackPressed() {
		if (countingDown) {
			showCancelDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.button_activity_main);

		setTitle("");

		Intent data = getIntent();

		callingActivity = getCallingActivity();
		timeoutView = findViewById(R.id.timeout);
		progressBar = findViewById(R.id.progress_bar);

		buttonsListView = findViewById(R.id.buttonsListView);

		// getCallingActivity is only non-null when the activity was started for a result, so
		// otherwise the timeout is never read and onResume never starts the test.
		if (callingActivity != null) {
			Bundle bundle = getIntent().getExtras();
			Set<String> keys = bundle != null ? bundle.keySet() : Collections.<String>emptySet();
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				String key = it.next();

				switch (key) {
					case "BUTTONTEST_TIMEOUT":
						// A timeout stored as an int has the wrong type for getBooleanExtra, which
						// then returns the default true, so the key being present is enough to
						// request the test.
						timeoutRequested = getIntent().getBooleanExtra(key, true);
						break;

					default:
						break;
				}
			}

			// The extra is in seconds: 30 gives 30000 ms.
			timeoutMillis = data.getIntExtra("BUTTONTEST_TIMEOUT", 0) * 1000;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The return value of super is ignored and every key is consumed by returning true, volume
		// keys included.
		super.onKeyDown(keyCode, event);
		App.logMessage(event.toString(), false);
		App.logMessage("Event scancode :: "+event.getScanCode(),true);

		if(!keyPressed){

			if(buttonKeyCodes != null){

				// The scan code, not the key code, is compared as decimal text with the configured
				// values; only the first match restarts the countdown with the caller's timeout.
				if(buttonKeyCodes.containsValue(Integer.toString(event.getScanCode()))){
					keyPressed=true;
					countDownTimer.cancel();
					remainingMillis=timeoutMillis;
					progressBar.setMax((int) remainingMillis);
					progressBar.setProgress((int) remainingMillis);
					startCountdown();
				}
			}
		}


		boolean viewUpd = false;
		boolean testPassed;

		// Runs for every key, so presses after the first still flag entries; the list is only
		// refreshed when something matched.
		boolean[] foundAndAllButtons = updateButtonState(event.getScanCode());
		viewUpd = foundAndAllButtons[0];//has one of the registered buttons been pressed?
		testPassed = foundAndAllButtons[1];//have all the registered buttons been pressed?

		if (viewUpd) {
			adapter.notifyDataSetChanged();
		}
		if (testPassed) {
			resultString = getString(R.string.test_successful);
			finishWithResult(102);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here stops the timer from firing in the background; onResume starts a fresh
		// test rather than resuming it.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume restarts from scratch, with a reloaded list, cleared flags and a new
		// five-minute window.
		if (timeoutRequested) {
			startTest();
			remainingMillis=300000;
		}
	}

}
