/*
 * Runs Bluetooth self-diagnostics through one shared instance: getInstance stores the context and
 * the chosen checks, start() gets the default adapter and registers stateReceiver,
 * runPowerCycleTest switches the radio and polls the flag that the receiver updates,
 * buildResultIntent packs the results into extras, and stop() unregisters. Calls need that order,
 * since start() needs appContext and the power cycle needs adapter. The functional, discoverable
 * and name results are only set inside the receiver, on an ON broadcast. Result fields hold 102
 * for pass and 103 for fail.
 */
package com.symbol.selfdiagnostics;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

public class BluetoothTest {
	/**
	 * Reused across calls; getInstance still overwrites the static context and check flags each
	 * time it is called.
	 */
	private static BluetoothTest instance;
	private BluetoothAdapter adapter = null;
	private static Context appContext;
	String discoverableString = "";
	String adapterName = "";
	String functionalString = "";

	/**
	 * Written by the receiver on the main thread and read by the polling loops on the task's
	 * thread, so it is volatile.
	 */
	volatile boolean radioOn;
	/**
	 * Remembered so that the radio can be put back to its starting state once the cycle ends.
	 */
	boolean initiallyOn;
	/**
	 * Set by getInstance; they decide which results buildResultIntent adds.
	 */
	private static boolean checkName = false;
	private static boolean checkRadio = false;
	private static boolean checkDiscoverable = false;
	private static boolean checkFunctional = false;

	// Result codes: 102 = passed, 103 = failed
	private int discoverableResult;
	/**
	 * Left at 0 until set; buildResultIntent reports any value other than 102 or 103 as a failure.
	 */
	private int nameResult;
	private int radioResult;
	private int functionalResult;

	private String radioResultString;

	/**
	 * Acts on STATE_OFF and STATE_ON only; turning states and a missing extra (-1) change nothing.
	 */
	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				switch (intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						-1)) {
				case BluetoothAdapter.STATE_OFF:
					radioOn = false;
					break;
				case BluetoothAdapter.STATE_ON:
					radioOn = true;
					if(adapter.isEnabled()){
						functionalString = "Functional";
						functionalResult = 102;
					}else{
						// Once functional has passed, a later reading with the adapter disabled
						// does not lower it to a failure.
						if (functionalResult != 102){
							functionalString = "Non-functional";
							functionalResult = 103;
						}
					}
					App.logMessage("BluetoothAdapter mode " + discoverableString,true);
					// The scan mode is read only while no mode has been recorded or the last one
					// was "None", so a connectable or discoverable reading is kept.
					if(discoverableString == null || discoverableString.isEmpty() || discoverableString.equalsIgnoreCase("none")){
						discoverableString = scanModeToString(adapter.getScanMode());
					}
					adapterName = adapter.getName();
					if(adapterName == null || adapterName.equalsIgnoreCase(null)){
						nameResult = 103;
					}else{
						nameResult = 102;
					}
					// Needs a non-empty mode and a functional pass; for example, mode "None" with
					// functional 102 gives 102, while an unmapped mode gives "" and therefore 103.
					if(discoverableString == null || discoverableString.isEmpty() || functionalResult != 102){
						discoverableResult = 103;
					}else{
						discoverableResult = 102;
					}
					break;
				}
			}
		}
	};

	public static BluetoothTest getInstance(Context context, boolean discoverable, boolean functional, boolean name, boolean radio) {
		appContext = context;
		checkName = name;
		checkRadio = radio;
		checkDiscoverable = discoverable;
		checkFunctional = functional;

		if (instance == null){
			instance = new BluetoothTest();
		}

		return instance;
	}

	/**
	 * Three scan modes get labels; any other mode returns "", which the receiver counts as a
	 * discoverable failure.
	 */
	private String scanModeToString(int mode) {	
		if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
			return "Connectable";
		}else if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			return "Discoverable";
		}else if (mode == BluetoothAdapter.SCAN_MODE_NONE) {
			return "None";
		}
		return "";
	}

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException; the
	 * catch prints it instead of passing it on.
	 */
	public void stop() {
		try {
			if (stateReceiver != null) {
				appContext.unregisterReceiver(stateReceiver);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects start() to have set adapter; without one (no Bluetooth) it records a failure. Each
	 * wait polls up to 30 times at 250 ms (about 7.5 s). A pass needs both transitions to be seen
	 * before a wait runs out.
	 */
	public void runPowerCycleTest(AsyncTask task){
		// 30 polls of 250 ms each make up one wait; the counter is reset before the second
		// transition.
		int count = 30;
		if(adapter != null){
			initiallyOn = adapter.isEnabled();
		}else{
			radioResult = 103;
			radioResultString = appContext.getString(R.string.test_failed);
			return;
		}
		if(initiallyOn){
			App.logMessage("BT Radio is on - turning it off",false);
			radioOn = initiallyOn;
			adapter.disable();
			// Exits when the receiver clears radioOn, when count reaches 0, or when the task is
			// cancelled.
			while(radioOn  && count != 0 && !task.isCancelled()) {
				try {
					App.logMessage("Waiting for Radio to turn OFF " + count,false);
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count--;
			}
			App.logMessage("Done waiting for BT radio to turn off",false);
			// A nonzero count means OFF was seen in time. For example, the flag flips after 3
			// polls and count is 27, so the test moves on to switching the radio back on.
			if(count != 0){
				adapter.enable();
				count = 30;
				while(radioOn == false  && count != 0 && !task.isCancelled()) {
					try {
						App.logMessage("Waiting for Radio to turn ON " + count,false);
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count--;
				}
				if(count != 0){
					radioResult = 102;
					radioResultString = appContext.getString(R.string.test_successful);
				}else{
					radioResult = 103;
					radioResultString = appContext.getString(R.string.test_failed);
				}
			}else{
				radioResult = 103;
				radioResultString = appContext.getString(R.string.test_failed);
			}
		}else{
			App.logMessage("BT Radio is off - turning it on",false);
			// Seeds the flag with false so that the loop waits for the receiver's ON broadcast.
			radioOn = initiallyOn;
			adapter.enable();
			while(radioOn == false  && count != 0 && !task.isCancelled()) {
				try {
					App.logMessage("Waiting for Radio to turn ON " + count,false);
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count--;
			}
			App.logMessage("Done waiting for BT radio to turn on",false);
			if(count != 0){
				adapter.disable();
				count = 30;
				while(radioOn  && count != 0 && !task.isCancelled()) {
					try {
						App.logMessage("Waiting for Radio to turn OFF " + count,false);
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count--;
				}
				if(count != 0){
					radioResult = 102;
					radioResultString = appContext.getString(R.string.test_successful);
				}else{
					radioResult = 103;
					radioResultString = appContext.getString(R.string.test_failed);
				}
			}else{
				radioResult = 103;
				radioResultString = appContext.getString(R.string.test_failed);
			}
		}

		// Puts the radio back to its starting state without waiting for it. When the radio started
		// off, this ON then OFF sequence can also fire the receiver's ON branch.
		if(initiallyOn){
			adapter.enable();
		}else{
			adapter.disable();
		}
	}
	
	public void start() {
		IntentFilter filter =new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		adapter = BluetoothAdapter.getDefaultAdapter();
		appContext.registerReceiver(stateReceiver, filter);
	}

	/**
	 * For each chosen check, adds a result code, a corrective-action flag that is always false,
	 * and a string. A result that was never set, such as name when ON was never received, becomes
	 * 103 with "Unable to retrieve".
	 */
	public Intent buildResultIntent(){
		Intent results = new Intent();
		if(checkDiscoverable){
			if(discoverableResult != 102 && discoverableResult != 103){
				results.putExtra("DISCOVERABLE/CONNECTABLE_RESULT",103);
				results.putExtra("DISCOVERABLE/CONNECTABLE_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("DISCOVERABLE/CONNECTABLE_RESULT_STRING", "Unable to retrieve");
			}else{
				results.putExtra("DISCOVERABLE/CONNECTABLE_RESULT",discoverableResult);
				results.putExtra("DISCOVERABLE/CONNECTABLE_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("DISCOVERABLE/CONNECTABLE_RESULT_STRING",
						discoverableString);
			}
		}

		if(checkFunctional){
			if(functionalResult != 102 && functionalResult != 103){
				results.putExtra("FUNCTIONAL/NON-FUNCTIONAL_RESULT",103);
				results.putExtra("FUNCTIONAL/NON-FUNCTIONAL_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("FUNCTIONAL/NON-FUNCTIONAL_RESULT_STRING", "Unable to retrieve");
			}else{
				results.putExtra("FUNCTIONAL/NON-FUNCTIONAL_RESULT",functionalResult);
				results.putExtra("FUNCTIONAL/NON-FUNCTIONAL_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("FUNCTIONAL/NON-FUNCTIONAL_RESULT_STRING",functionalString);
			}
		}

		if(checkName){
			if(nameResult != 102 && nameResult != 103){
				results.putExtra("NAME_RESULT",103);
				results.putExtra("NAME_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("NAME_RESULT_STRING", "Unable to retrieve");
			}else{
				results.putExtra("NAME_RESULT",nameResult);
				results.putExtra("NAME_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("NAME_RESULT_STRING",adapterName);
			}
		}
		if(checkRadio){
			if(radioResult != 102 && radioResult != 103){
				results.putExtra("RADIO_POWER_CYCLE_RESULT",103);
				results.putExtra("RADIO_POWER_CYCLE_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("RADIO_POWER_CYCLE_RESULT_STRING", "Unable to retrieve");
			}else{
				results.putExtra("RADIO_POWER_CYCLE_RESULT",radioResult);
				results.putExtra("RADIO_POWER_CYCLE_CORRECTIVE_ACTION_TAKEN", false);
				results.putExtra("RADIO_POWER_CYCLE_RESULT_STRING",radioResultString);
			}
		}
		return results;
	}
}
