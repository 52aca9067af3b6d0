/*
 * Runs Wi-Fi checks and collects the results as extras in an Intent: whether the wlan0 hardware
 * address has a valid format, whether an HTTP connection to a host succeeds, and whether the radio
 * can be switched off and on. The intended order of calls is configure, then register (which
 * fetches the system services and registers two broadcast receivers), then runTest from a
 * background task, then buildResultIntent, then unregisterReceivers. The receivers run on the main
 * thread and update the volatile radioOn and networkConnected flags. The test thread polls those
 * flags every 250 ms, up to 120 times (about 30 seconds per wait), and stops early when the task
 * is cancelled.
 */
package com.symbol.selfdiagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiDiagnostics
{
	/**
	 * The paired codes share values (102, 103, 106).
	 */
	public final static int MAC_ADDRESS_NOT_VALID = 103;
	/**
	 * buildResultIntent compares the result fields with these values; the reset value 0 matches
	 * none of them, so it selects the fallback branches.
	 */
	public final static int MAC_ADDRESS_VALID_LEGACY = 102;
	public final static int MAC_ADDRESS_VALIDITY_FAILED = 106;
	public final static int PING_FAILED = 103;
	public final static int PING_PASSED = 102;
	public final static int POWER_CYCLE_FAILED = 103;
	public final static int POWER_CYCLE_PASSED = 102;
	public final static int WARNING = 106;
	/**
	 * These flags, set by configure, decide only which result groups buildResultIntent adds;
	 * runTest does not read them.
	 */
	private static boolean macTestEnabled = false;
	private static boolean networkTestEnabled = false;
	private static boolean radioTestEnabled = false;
	private static Context appContext;
	/**
	 * Holds the raw address while readMacAddress runs; after validateMacAddress it holds only
	 * "Valid" or "InValid", and that text is what the intent reports.
	 */
	private static String macAddress;
	private static String pingHost = "www.google.com";
	/**
	 * Created on the first configure call; later calls overwrite the static settings but return
	 * the same object.
	 */
	private static WifiDiagnostics instance;
	/**
	 * Prefers the Wi-Fi network info: when that is non-null, the mobile network is not consulted,
	 * even if Wi-Fi is disconnected. The networkConnected flag set here is what waitForConnection
	 * polls.
	 */
	public class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			App.logMessage("Connection Changed: " + intent.getExtras().toString(), false);
			// get network info for wifi and check
			NetworkInfo wifi_network = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile_network = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (wifi_network != null) {
				networkConnected = wifi_network.isConnected();
				if (networkConnected) {
					App.logMessage("Connected to WiFi Network...", false);
					// Takes a fresh connection snapshot before readWifiInfo formats it into the
					// string fields.
					wifiInfo = wifiManager.getConnectionInfo();
					readWifiInfo();
				}
			} else if (mobile_network != null) {
				networkConnected = mobile_network.isConnected();
				if (networkConnected) {
					App.logMessage("Connected to Mobile Network...", false);
					// Over mobile, the Wi-Fi detail fields become empty strings, so
					// buildResultIntent leaves out the strength extra and sends the other four as
					// empty.
					signalStrength = "";
					ssid = "";
					ipAddress = "";
					bssid = "";
					linkSpeed = "";
				}
			} else {
				networkConnected = false;
			}

		}
	}

	/**
	 * Updates radioOn on every Wi-Fi state broadcast; the waits in runRadioCycle rely on this flag
	 * rather than on querying WifiManager. The MAC address is validated again each time the radio
	 * is reported enabled.
	 */
	public class WifiStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			radioOn = wifiManager.isWifiEnabled();


			if (radioOn) {
				validateMacAddress();
			}

		}
	}

	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private ConnectivityManager connectivityManager;
	private BroadcastReceiver wifiStateReceiver;
	private BroadcastReceiver connectivityReceiver;
	private IntentFilter wifiStateFilter;
	private IntentFilter connectivityFilter;
	private int macResult;
	private String ipAddress;
	private String ssid;
	private String signalStrength;
	private String bssid;
	private String linkSpeed;
	/**
	 * Volatile because the receivers write these on the main thread while the wait loops read them
	 * on the task thread.
	 */
	private volatile boolean networkConnected;
	private int networkResult;
	private String networkResultString;
	/**
	 * Set by runTest; ping, runRadioCycle and waitForConnection call isCancelled on it, so runTest
	 * must assign it before they run.
	 */
	private AsyncTask asyncTask;
	private volatile boolean radioOn;
	private int radioResult;
	private String radioResultString;
	private boolean testInProgress;


	private WifiDiagnostics(){
		wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	}
	/**
	 * Every call replaces the context, the three enable flags and the ping host, even when the
	 * instance already exists.
	 */
	public static WifiDiagnostics configure(Context context, boolean mac, boolean ping, boolean wifi, String hostName){

		appContext = context;
		macTestEnabled = mac;
		networkTestEnabled = ping;
		radioTestEnabled = wifi;
		pingHost = hostName;

		if (instance == null) {
			instance = new WifiDiagnostics();
		}
		return instance;
	}

	private void ping(String adress){
		try {

			URL url = new URL("http://" + adress);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setConnectTimeout(5000); //choose your own timeframe
			urlc.connect();
			urlc.disconnect();

			if(asyncTask.isCancelled()) {
				App.logMessage("Async task is cancelled in the Wifi test and network test failed ", true);
				networkResult = PING_FAILED;
				networkResultString = appContext.getString(R.string.wifi_cannot_ping);
				return;
			}

			networkResult = PING_PASSED;
			networkResultString = appContext.getString(R.string.wifi_can_ping);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			App.logMessage("Could not reach the address specified and network test failed " + e.getMessage(), true);
			networkResult = PING_FAILED;
			networkResultString = appContext.getString(R.string.wifi_cannot_ping);
		} catch (IOException e) {
			e.printStackTrace();
			App.logMessage("Could not reach the address specified and network test failed " + e.getMessage(), true);
			networkResult = PING_FAILED;
			networkResultString = appContext.getString(R.string.wifi_cannot_ping);
		} catch (Exception e) {
			e.printStackTrace();
			App.logMessage("Could not reach the address specified and network test failed " + e.getMessage(), true);
			networkResult = PING_FAILED;
			networkResultString = appContext.getString(R.string.wifi_cannot_ping);
		}
	}


	/**
	 * Requests the change, then checks isWifiEnabled every 250 ms for up to 120 checks. It returns
	 * true only when the target state is seen with checks left. If the radio is already in the
	 * requested state, the loop never runs, count stays 120, and the result is true. A null task
	 * disables the cancellation check.
	 */
	private boolean setRadioState(boolean state,  AsyncTask task){
		int count = 120;
		boolean stateSet = false;

		App.logMessage("Setting Radio State -> " + state, false);

		if(!state) {
			setWifiEnabled(false);

			while (wifiManager.isWifiEnabled() && (count != 0) && (task == null || !task.isCancelled())) {
				try {
					App.logMessage("Waiting for Radio to turn OFF " + count, false);
					Thread.sleep(250);
				}
				catch(InterruptedException ex) {
					ex.printStackTrace();
				}
				count--;
			}

			if(count != 0 && !wifiManager.isWifiEnabled())
				stateSet = true;
		}
		 else {
			setWifiEnabled(true);

			while (!wifiManager.isWifiEnabled() && (count != 0) && (task == null || !task.isCancelled())) {

				try {
					App.logMessage("Waiting for Radio to turn ON " + count, false);
					Thread.sleep(250);
				}
				catch(InterruptedException ex) {
					ex.printStackTrace();
				}

				count--;
			}

			if(count != 0 && wifiManager.isWifiEnabled())
				stateSet = true;
		 }

		return stateSet;
	}

	private void runRadioCycle(boolean state) {
		int count;
		App.logMessage("<< Running Full Radio Cycle Test >>", false);
		// Turn off wifi  then back on.
		// Check for Power Cycle Results

		if (!state) { // Wifi is off turn it on
			radioOn = false; //Set to Off
			setWifiEnabled(true); // turn on wifi
			count = 120; // initialize check counter
			while (!radioOn || asyncTask.isCancelled()) {
				if (count != 0) {
					try {
						App.logMessage("Waiting for Radio to turn ON " + count, false);
						Thread.sleep(250);
					}
					catch(InterruptedException ex) {
						ex.printStackTrace();
					}
					count--;
				}
				else
					break;
			}
			if (count != 0) { // Something happened so just turn off
				setWifiEnabled(false); // turn off wifi
				if (radioOn) {

				}
				radioResult = POWER_CYCLE_FAILED;
				radioResultString = appContext.getString(R.string.test_failed);
				return;
			} else {
				radioResult = POWER_CYCLE_FAILED;
				radioResultString = appContext.getString(R.string.test_failed);
				return;
			}

		} else { // Wifi is on so turn it off and back on
			// Setting the flag to on before switching off makes the loop wait for a broadcast that
			// reports the radio off, rather than for a stale value.
			radioOn = true; // Set to on
			setWifiEnabled(false); // turn off wifi
			count = 120; // initialize check counter
			while (radioOn && !asyncTask.isCancelled()) {
				if (count != 0) {
					try {
						App.logMessage("Waiting for Radio to turn OFF " + count, false);
						Thread.sleep(250);
					}
					catch(InterruptedException ex) {
						ex.printStackTrace();
					}
					count--;
				}
				else
					break;
			}
			// Reaching here with count above zero means the off phase ended before timing out. The
			// on phase then gets a fresh 120 checks, so a full cycle can take up to about 60
			// seconds.
			if (count != 0) {
				setWifiEnabled(true); // turn on wifi
				count = 120; // initialize check counter
				while (!radioOn && !asyncTask.isCancelled()) {
					if (count != 0) {
						try {
							App.logMessage("Waiting for Radio to turn ON " + count, false);
							Thread.sleep(250);
						}
						catch(InterruptedException ex) {
							ex.printStackTrace();
						}
						count--;
					}
					else
						break;

				}
				if (count != 0) {
					radioResult = POWER_CYCLE_PASSED;
					radioResultString = appContext.getString(R.string.test_successful);
					return;
				} else {
					radioResult = POWER_CYCLE_FAILED;
					radioResultString = appContext.getString(R.string.test_failed);
					return;
				}
			} else {
				radioResult = POWER_CYCLE_FAILED;
				radioResultString = appContext.getString(R.string.test_failed);
				return;
			}
		}
	}

	/**
	 * Accepts six pairs of hex digits separated by ':' or '-', for example "00:1A:2B:3C:4D:5E". A
	 * null address is matched as an empty string and fails.
	 */
	private void validateMacAddress()
	{
		macAddress = readMacAddress(); // obtained from NetworkInterface

		Pattern pattern = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
		Matcher matcher = pattern.matcher(macAddress != null ? macAddress : "");

		if(matcher.matches()) {
			macResult = MAC_ADDRESS_VALID_LEGACY;
			macAddress = "Valid";
		} else {
			macResult = MAC_ADDRESS_NOT_VALID;
			macAddress = "InValid";
		}

	}

	/**
	 * Looks for the interface named wlan0 (case-insensitive) and formats its bytes as uppercase
	 * hex pairs joined by colons. If no such interface is found or an exception occurs, the static
	 * field's previous value is returned unchanged.
	 */
	private String readMacAddress()
	{
		try
		{
			List networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			Iterator iterator = networkInterfaces.iterator();
			while(iterator.hasNext()) {

				NetworkInterface ni =  (NetworkInterface) iterator.next();
				if(ni.getName().equalsIgnoreCase("wlan0")) {

					byte[] macBytes = ni.getHardwareAddress();
					if(macBytes == null) {
						macAddress = "";
					}

					StringBuilder formattedMac = new StringBuilder();
					for(int i = 0; i < macBytes.length; i++)
						formattedMac.append(String.format("%02X:", Byte.valueOf(macBytes[i])));

					if(formattedMac.length() > 0)
						formattedMac.deleteCharAt(formattedMac.length() - 1);
					macAddress = formattedMac.toString();
				}

			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return macAddress;
	}

	private void readWifiInfo() {
		signalStrength = String.valueOf(wifiInfo.getRssi()) + appContext.getResources().getString(R.string.wifi_strength_units);
		ssid = String.valueOf(wifiInfo.getSSID());
		// The SSID can be reported wrapped in double quotes; for example "\"Lab\"" becomes Lab.
		ssid = ssid.replace("\"", "");

		// The address integer stores its first octet in the lowest byte: 0x0A01A8C0 gives 192
		// (0xC0), 168 (0xA8), 1 (0x01) and 10 (0x0A), that is 192.168.1.10.
		int ip = wifiInfo.getIpAddress();

		ipAddress = String.format(
				"%d.%d.%d.%d",
				(ip & 0xff),
				(ip >> 8 & 0xff),
				(ip >> 16 & 0xff),
				(ip >> 24 & 0xff));

		// Only the presence of a BSSID is reported, as "Valid" or "Invalid", never the BSSID
		// itself.
		bssid = wifiInfo.getBSSID();
		if(bssid == null || bssid.trim().isEmpty()){
			bssid="Invalid";
		} else{
			bssid="Valid";
		}
		linkSpeed = String.valueOf(wifiInfo.getLinkSpeed()) + appContext.getResources().getString(R.string.wifi_speed_units);
	}


	/**
	 * Returns after a connection, a timeout of about 30 seconds, or cancellation, without saying
	 * which; callers check ConnectivityManager again afterwards.
	 */
	private void waitForConnection() {
		int count = 120;

		while(!networkConnected && (count != 0) && !asyncTask.isCancelled()) {

			try {
				App.logMessage("Waiting for Connect to network " + count, false);
				Thread.sleep(250);
			}
			catch(InterruptedException ex) {
				ex.printStackTrace();
			}

			count--;
		}
	}

	/**
	 * Zeroed results make buildResultIntent use its fallback branches for any test that does not
	 * run afterwards; register calls this first.
	 */
	public void reset(){

		testInProgress = false;
		radioOn = false;
		networkConnected = false;
		ssid = null;
		bssid = null;
		linkSpeed = null;
		signalStrength = null;
		ipAddress = null;
		networkResult = 0;
		networkResultString = null;
		radioResult = 0;
		radioResultString = null;
		macResult = 0;
		macAddress = null;
	}


	/**
	 * Needs register to have run first, because it uses connectivityManager. The radio's earlier
	 * state picks the path: a radio that was on is cycled, and pinged if connected; a radio that
	 * was off is switched on, pinged if a network arrives, and switched off again.
	 */
	public void runTest(AsyncTask task) {
		asyncTask = task;

		// The radio's state before the test decides whether the radio gets cycled or switched on.
		if (App.wifiRadioPreTestState) {
			// Run Ping test and power cycle
			if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) // We are connected to a net already
			{
				App.logMessage("<InBackground> Network is Connected - Starting Ping Test", false);

				ping(pingHost);

				App.logMessage("<InBackground> Network is Connected - Starting Cycle Radio Test - Radio Pretest State = " + App.wifiRadioPreTestState, false);
				runRadioCycle(App.wifiRadioPreTestState);

			} else  // Not connected to a network
			{
				App.logMessage("<InBackground> Network is not Connected - Starting Cycle Radio Test - Radio Pretest State = " + App.wifiRadioPreTestState, false);
				runRadioCycle(App.wifiRadioPreTestState);

				waitForConnection();

				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) // We are connected to a net
				{
					App.logMessage("<InBackground> Network is Connected - Starting Ping Test", false);
					ping(pingHost);

					App.logMessage("<InBackground> Network is Connected - Starting Cycle Radio Test - Radio Pretest State = " + App.wifiRadioPreTestState, false);
					runRadioCycle(App.wifiRadioPreTestState);

				} else {
					// we didn't do anything and didn't get a network
					networkResult = WARNING;
					networkResultString = appContext.getString(R.string.wifi_cannot_ping);
					App.logMessage("<InBackground> Setting Result: WARNING - " + networkResultString, false);
				}
			}
		}
		else {  //WIFI was off so turn on and if connected then ping test

			// If power is off turn it on else do nothing
			// Run Ping test if power state is on or power is on then turn off
			// Else Set response of failed
			App.logMessage("<InBackground> Network is not Connected - Attempting to turn on the wifi radio", false);
			// Passing the task lets the wait end early when the task is cancelled.
			boolean wifiPowerOn = setRadioState(true, task);

			if (wifiPowerOn) {
				waitForConnection();

				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) // We are connected to a net
				{
					App.logMessage("<InBackground> Network is Connected - Starting Ping Test", false);
					ping(pingHost);
				} else {
					// we didn't do anything and didn't get a network
					networkResult = WARNING;
					networkResultString = appContext.getString(R.string.wifi_cannot_ping);
					App.logMessage("<InBackground> Setting Result: WARNING - " + networkResultString, false);
				}
				App.logMessage("<InBackground> Network was not Connected and is now connected - Attempting to turn off the wifi radio", false);
				// The power-cycle result depends only on whether the radio could be switched back
				// off, which also returns it to its state before the test.
				boolean wifiSetOff = setRadioState(false, task);
				if (wifiSetOff) {
					radioResult = POWER_CYCLE_PASSED;
					radioResultString = appContext.getString(R.string.test_successful);
					App.logMessage("<InBackground> Setting Result: PASSED - " + radioResultString, false);
				} else {


					radioResult = POWER_CYCLE_FAILED;
					radioResultString = appContext.getString(R.string.test_failed);
					App.logMessage("<InBackground> Setting Result: FAILED - " + radioResultString, false);

				}
			} else {
				radioResult = POWER_CYCLE_FAILED;
				radioResultString = appContext.getString(R.string.test_failed);
				App.logMessage("<InBackground> Setting Result: FAILED - " + radioResultString, false);
			}
		}
	}

	/**
	 * Returns true when the call did not throw; it says nothing about whether the radio changed
	 * state, which callers learn by polling.
	 */
	public boolean setWifiEnabled(boolean state){
		boolean success = false;
		try {
			wifiManager.setWifiEnabled(state);
			success= true;
		} catch (Exception e){
			e.printStackTrace();
		}
		return success;
	}


	/**
	 * configure must come first, because appContext supplies the system services and registers the
	 * receivers.
	 */
	public void register(){
		reset(); //clear old values
		connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"WifiTest");

		// Create receiver for wifi state changes and register it
		App.logMessage("RunTest() - registering wifi state change receiver", false);

		// Create receiver for network changes and register it
		App.logMessage("RunTest() - registering connection state receiver", false);

		wifiStateReceiver = new WifiStateReceiver();
		appContext.registerReceiver(wifiStateReceiver, wifiStateFilter);

		connectivityReceiver = new ConnectivityReceiver();
		appContext.registerReceiver(connectivityReceiver,connectivityFilter);

	}

	public void startRadioTest(AsyncTask task)
	{
		// Drives the radio to App.wifiRadioPreTestState and waits up to about 30 seconds; the
		// boolean result is not used.
		setRadioState(App.wifiRadioPreTestState, task);

	}
	/**
	 * Each receiver is released in its own try block, so a failure on the first one does not skip
	 * the second. Clearing the fields to null makes repeated calls do nothing.
	 */
	public void unregisterReceivers(){
		// unregister the receiver for wifi state changes and network state changes
		try {
			App.logMessage("onPause unregistering wifi state change receiver", false);
			if (wifiStateReceiver != null) {
				appContext.unregisterReceiver(wifiStateReceiver);
				wifiStateReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			App.logMessage("onPause unregistering connection state receiver", false);

			if (connectivityReceiver != null) {
				appContext.unregisterReceiver(connectivityReceiver);
				connectivityReceiver = null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	public Intent buildResultIntent(){
		Intent intent = new Intent();

		// Only the strength extra is conditional; the other four info extras are always added, and
		// may be null or empty.
		if (signalStrength != null && !signalStrength.isEmpty()) {
			intent.putExtra("STRENGTH_INFO", signalStrength);
		}
		if (ssid != null && !ssid.isEmpty()) {
		}
		intent.putExtra("ESSID_INFO", ssid);
		if (ipAddress != null && !ipAddress.isEmpty()) {
		}
		intent.putExtra("IP_INFO", ipAddress);
		if (bssid != null && !bssid.isEmpty()) {
		}
		intent.putExtra("BSSID_INFO", bssid);
		if (linkSpeed != null && !linkSpeed.isEmpty()) {
		}
		intent.putExtra("SPEED_INFO", linkSpeed);

		if(macTestEnabled) {
			// After reset, macResult is 0, so this check fails and the fallback reports NOT_VALID
			// with the resource message.
			if (macResult == MAC_ADDRESS_VALID_LEGACY || macResult == MAC_ADDRESS_NOT_VALID) {

				intent.putExtra("MAC_ADDRESS_RESULT", macResult);
				intent.putExtra("MAC_ADDRESS_CORRECTIVE_ACTION_TAKEN", false);
				intent.putExtra("MAC_ADDRESS_RESULT_STRING", macAddress);
			} else {
				intent.putExtra("MAC_ADDRESS_RESULT", MAC_ADDRESS_NOT_VALID);
				intent.putExtra("MAC_ADDRESS_CORRECTIVE_ACTION_TAKEN", false);
				intent.putExtra("MAC_ADDRESS_RESULT_STRING", appContext.getString(R.string.wifi_unable_to_retrieve_mac));
			}
		}
		if(networkTestEnabled) {
			if (networkResult == PING_PASSED || networkResult == PING_FAILED || networkResult == WARNING) {

				intent.putExtra("NETWORK_TEST_RESULT", networkResult);
				intent.putExtra("NETWORK_TEST_CORRECTIVE_ACTION_TAKEN", false);
				intent.putExtra("NETWORK_TEST_RESULT_STRING", networkResultString);
			} else {
				intent.putExtra("NETWORK_TEST_RESULT", PING_FAILED);
				intent.putExtra("NETWORK_TEST_CORRECTIVE_ACTION_TAKEN", false);
				intent.putExtra("NETWORK_TEST_RESULT_STRING", "Unable to retrieve");
			}
		}
		if(radioTestEnabled) {
			if (radioResult == POWER_CYCLE_PASSED || radioResult == POWER_CYCLE_FAILED) {

				intent.putExtra("RADIO_POWER_CYCLE_RESULT", radioResult);
				intent.putExtra("RADIO_POWER_CYCLE_CORRECTIVE_ACTION_TAKEN", false);
				intent.putExtra("RADIO_POWER_CYCLE_RESULT_STRING", radioResultString);
			} else {
				// Unlike the other two groups, the fallback here sends the raw radioResult, for
				// example 0 after reset, and not a failure code.
				intent.putExtra("RADIO_POWER_CYCLE_RESULT", radioResult);
				intent.putExtra("RADIO_POWER_CYCLE_CORRECTIVE_ACTION_TAKEN", false);
				intent.putExtra("RADIO_POWER_CYCLE_RESULT_STRING", "Unable to retrieve");
			}
		}
		return intent;
	}

	/**
	 * Returns null until register has run.
	 */
	public WifiManager getWifiManager()
	{
		return wifiManager;
	}



}
