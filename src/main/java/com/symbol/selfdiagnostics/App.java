/*
 * Holds process-wide state and helpers for the diagnostic tests, and turns each incoming broadcast
 * Intent into a test run. onCreate must run first. It sets appContext and prefs, which
 * getPreference, logMessage and the test objects read, and on the secured path it also loads the
 * telephony service and battery presence. enqueueIntent feeds a queue that processQueue drains one
 * intent at a time, guarded by readyToRun. Each run re-registers the test plugins, marks the
 * enabled ones active, builds a configuration bundle to get the ping host, and hands four test
 * objects to a TestRunner.
 */
package com.symbol.selfdiagnostics;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rendarix.loader.SecurityLibLoader;
import com.symbol.selfdiagnostics.activities.BatteryTestActivity;
import com.symbol.selfdiagnostics.activities.BluetoothTestActivity;
import com.symbol.selfdiagnostics.activities.WWanTestActivity;
import com.symbol.selfdiagnostics.activities.WifiTestActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hosts a number of static methods and static variables accessible from any
 * class
 */

public class App extends Application {

	public static boolean			 batteryPresent	   = false;
	public static String			 logTag			   = "SelfTest";
	public static boolean			 loggingEnabled	   = true;
	public static CopyOnWriteArrayList<DiagnosticTest> pendingTests		= new CopyOnWriteArrayList<DiagnosticTest>();
	public static boolean			 sequenceRunning   = false;
	public static int				 runCount		   = 0;
	public static CopyOnWriteArrayList<DiagnosticTest> activeTests		= new CopyOnWriteArrayList<DiagnosticTest>();
	public static ArrayMap<Integer, Boolean> resultMap		   = new ArrayMap<Integer, Boolean>();
	public static SharedPreferences  prefs;
	public static int				 wifiRadioPreTestReset = -1;
	public static boolean			 wifiRadioPreTestState = false;
	/**
	 * Assigned only on the secured path of onCreate.
	 */
	private static App				 instance;

	private static Context		appContext;
	/**
	 * Set in onCreate only when isDeviceSecured passes; getPhoneTypeCode depends on it being set.
	 */
	private static TelephonyManager	telephonyManager	= null;

	/**
	 * Holds received broadcast intents until processQueue can start a run; add and poll give
	 * first-in, first-out order.
	 */
	private static Queue<Intent>	intentQueue		   = new LinkedList<Intent>();

	/*
	 * Cleared when a test sequence starts, so that only one battery/wwan/wifi
	 * test sequence runs at once.
	 */
	public static boolean readyToRun = true;

	/**
	 * Free space on the data partition is the number of available blocks times the block size. For
	 * example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes; the long product is boxed
	 * into a Long.
	 */
	public static Long getAvailableStorageBytes() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSizeLong();
		return stat.getAvailableBlocksLong() * blockSize;
	}

	/**
	 * Returns an empty string rather than null when the key is absent or stored as null, so
	 * callers such as isAdminMode and logMessage can use the result directly.
	 */
	public static String getPreference(String key) {
		if (prefs.contains(key)) {
			String value = prefs.getString(key, null);
			if (value != null)
				return prefs.getString(key, null);
		}
		return "";
	}

	/**
	 * The queue is never empty right after add, so every call tries processQueue; whether a run
	 * actually starts depends on readyToRun.
	 */
	public static void enqueueIntent(Intent intent) {
		intentQueue.add(intent);
		if (!intentQueue.isEmpty()) {
			App.processQueue();
		}
	}

	/**
	 * Logcat output follows loggingEnabled, which onCreate reads from the "debug" preference. The
	 * file write does not depend on that flag and goes to the file named by the "status_file"
	 * preference in the external files directory.
	 */
	public static void logMessage(String message, boolean write) {
		if (loggingEnabled)
			Log.d(logTag, message);
		if (write)
			ConfigManager.writeLog(message, getPreference("status_file"), getExternalDir());
	}

	public static boolean isDeviceSecured(Context context) {
		// At SDK level 24 and below the check always passes without calling SecurityLibLoader;
		// above it, the result of authenticate decides.
		return Build.VERSION.SDK_INT <= 24 ? (true) : (new SecurityLibLoader().authenticate(context));
	}

	public static File getExternalDir() {
		return App.getAppContext().getExternalFilesDir(null);
	}

	public static void setFullPermissions(String path) {
		// Passing false as ownerOnly applies each permission to all users, not only the owner.
		new File(path).setReadable(true, false);
		new File(path).setExecutable(true, false);
		new File(path).setWritable(true, false);
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Flattens one test's configuration into a Bundle keyed GROUPKEY_ITEMKEY, with the item key
	 * upper-cased. For example, group NETWORK_TEST with a string item ping_address becomes
	 * NETWORK_TEST_PING_ADDRESS, the key processQueue reads. Only items whose value type is
	 * "string" are copied.
	 */
	private static Bundle buildConfigBundle(String testKey) {
		Bundle config = new Bundle();
		// fetch the desired test sequence by testKey
		DiagnosticTest t = DiagnosticTest.findTestByKey(testKey);
		// check the configurations for each group in this sequence
		for (TestGroup g : t.getGroups()) {
			// all bundles are prefaced by GROUPNAME_ENABLED
			config.putBoolean(g.getKey() + "_ENABLED", g.isEnabled());
			for (TestItem item : g.getItems()) {
				if (item.getValueType().equalsIgnoreCase("string")) {
					// A set value wins over the default. An item with neither a value nor a
					// non-empty default gets no key at all, so readers must supply their own
					// fallback.
					if (item.getValue() != null) {
						config.putString(g.getKey() + "_" + item.getKey().toUpperCase(), item.getValue());
					} else if (item.getDefaultValue() != null && !item.getDefaultValue().equals("")){
						config.putString(g.getKey() + "_" + item.getKey().toUpperCase(), item.getDefaultValue());
					}
				}
			}
		}
		logMessage("ConfigBundle: " + config.toString(), false);
		return config;
	}

	public static boolean isAdminMode() {
		return Boolean.parseBoolean(getPreference("admin_mode"));
	}

	public static void checkBatteryPresent() {
		// Registering a null receiver for ACTION_BATTERY_CHANGED only returns the last sticky
		// battery broadcast, without subscribing to later ones.
		Intent batteryStatus = new ContextWrapper(App.getAppContext())
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null) {
			// A missing EXTRA_PRESENT extra, or no sticky broadcast at all, is treated as a
			// battery being present.
			batteryPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		} else
			batteryPresent = true;
	}
	
	public static int getPhoneTypeCode(){
		// Returns 102 for any phone type other than 0, and 103 otherwise.
		if(App.telephonyManager.getPhoneType() != 0 ){
			return 102;
		}else{
			return 103;
		}
		
	}

	public static void processQueue() {
		try {
			// The body clears readyToRun before polling, so one call starts at most one run. Later
			// intents stay queued until readyToRun is set true again and processQueue is called.
			while (!intentQueue.isEmpty() && readyToRun) {
				readyToRun = false;
				Intent intent = intentQueue.poll();
				DiagnosticTest.resetRunningTests();
				// register the test plugins with DiagnosticTest
				loadTests();
				// read the stored configuration
				new ConfigManager.ReadConfigTask().execute();
				// iterate through the list of tests
				for (DiagnosticTest test : DiagnosticTest.getTests()) {
					if (test.isEnabled()) {
						logMessage(test.getKey() + " Sequence: " + test.getSequence(), false);
						boolean anyEnabled = false;
						for (TestGroup group : test.getGroups()) {
							if (group.isEnabled()) {
								anyEnabled = true;
							}
						}
						// A test with no enabled group is still kept if it has its own items; it
						// is skipped only when both are missing.
						if (!anyEnabled && (test.getItems() == null || test.getItems().size() <= 0)) {
							logMessage(
									test.getPrefix() + " - No subtests are enabled, test will be disabled. ",
									false);
						} else {
							DiagnosticTest.registerActive(test);
							// Enabled tests are recorded with status false before the run starts.
							DiagnosticTest.recordTestStatus(test.getSequence(), false);
						}
					} else {
						logMessage(test.getPrefix() + "enable: Disabled", false);
					}
				}

				// build the test objects and hand them to the runner
				String host_name = buildConfigBundle("WIFITEST").getString("NETWORK_TEST_PING_ADDRESS", "www.google.com");

				BatteryInspector bMon = BatteryInspector.getInstance(appContext, true, true, true, true);
				BluetoothTest bTest = BluetoothTest.getInstance(appContext, true, true, true, true);
				WifiDiagnostics wMon = WifiDiagnostics.configure(appContext, true, true, true, host_name);
				PhoneStateChecker pCheck = PhoneStateChecker.getInstance(appContext, true, true, true);
				/*
				 * Feed all provided test objects into the runner rather than processing each
				 * test in succession
				 */
				new TestRunner(App.appContext, bMon, bTest, wMon, pCheck).execute();
			}
		} catch (Exception e) {
			// Any exception ends the loop with readyToRun still false and the polled intent
			// already removed from the queue.
			e.printStackTrace();
		}
	}

	private static void loadTests() {
		DiagnosticTest.clearTests();
		DiagnosticTest.registerTest(BatteryTestActivity.createPluginInfo());
		DiagnosticTest.registerTest(BluetoothTestActivity.createPluginInfo());
		DiagnosticTest.registerTest(WifiTestActivity.buildPlugin());
		DiagnosticTest.registerTest(WWanTestActivity.buildPlugin());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * This callback is called when the application has been launched
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// appContext and prefs are set before the security check because the unsecured branch
		// still calls logMessage with write, which reads a preference and the external directory
		// through them.
		App.appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (isDeviceSecured(this)) {
			instance = this;
			checkBatteryPresent();
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A missing "debug" preference yields false, which turns Logcat output off for the
			// rest of the process.
			loggingEnabled = Boolean.parseBoolean(App.getPreference("debug"));
			ConfigManager.initDefaults(getApplicationContext());
		} else {
			Log.d("SESReceiver ", "Device is not symbol secured!");
			logMessage("Device is not symbol secured!", true);
		}
	}

	/**
	 * Called when the overall system is running low on memory. Nothing is
	 * cleaned up here.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
}
