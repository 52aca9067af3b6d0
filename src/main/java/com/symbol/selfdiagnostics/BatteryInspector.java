/*
 * Collects battery readings and identity data and turns them into result codes for the battery
 * test. getInstance stores the context and four report flags statically and returns one shared
 * instance. refresh then reads the sticky ACTION_BATTERY_CHANGED extras and BatteryManager, runs
 * the serial, part number, manufacture date and decommission checks (each yields 102 or 103), and
 * picks a status text. buildResultIntent packages the stored values. refresh must follow
 * getInstance, because it reads the static appContext, and must come before buildResultIntent,
 * which only reports what refresh stored.
 */
package com.symbol.selfdiagnostics;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Retrieves battery information from android/sys using no special methods or
 * permissions.
 */

public class BatteryInspector {

	/**
	 * Single shared instance. The static flags below are overwritten on every getInstance call, so
	 * the last caller's choices apply to every user of the instance.
	 */
	private static BatteryInspector instance;
	private static Context			appContext;

	private boolean present;
	private static boolean			reportPartNo		 = false;
	private static boolean			reportSerialNo	  = false;
	private static boolean			reportManufactureDate = false;
	private static boolean			reportDecommission	= false;
	private static BatteryManager	batteryManager;
	private int						testResult;
	private int						serialNoResult, manufactureDateResult, partNoResult, decommissionResult;
	/**
	 * -1 marks a reading not yet found; readBatteryCurrent relies on -1 to decide whether to try
	 * the next file.
	 */
	private int				scale			  = -1;
	private int				status			  = -1;
	private int				level			  = -1;
	private double			voltage;
	private float			temperature;
	private long			current			  = -1;
	private String			batteryStatusText;
	private String			partNumber,serialNumber;
	private String			manufactureDate;
	private String			decommissionText	  = "";
	private int				decommissionCode	  = -1;

	/**
	 * Tries kernel power-supply files in turn, reading one line from each and parsing it as a
	 * long. It only moves on to the next file while the value is still -1; a missing file or
	 * unparsable line is printed and leaves the value unchanged. If nothing can be read, the
	 * result is whatever value came in as batteryCurrent.
	 */
	private long readBatteryCurrent(long batteryCurrent, int batteryStatus) {

		try {
			File sysFile = new File("/sys/class/power_supply/twl6030_battery/current_now");
			FileInputStream fileInputStream = new FileInputStream(sysFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String data = bufferedReader.readLine();
			if (data != null) {
				batteryCurrent = Long.parseLong(data);
			}
			// close the inputReader and fileReader to avoid handle leaks
			bufferedReader.close();
			inputStreamReader.close();
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This attempt and the next one run only if the previous read left the sentinel -1.
		if (batteryCurrent == -1) {
			try {
				File sysFile = new File("/sys/class/power_supply/battery/current_now");
				FileInputStream fileInputStream = new FileInputStream(sysFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String data = bufferedReader.readLine();
				if (data != null) {
					batteryCurrent = Long.parseLong(data);
				}
				// close the inputReader to avoid handle leaks
				bufferedReader.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (batteryCurrent == -1) {
			try {
				File sysFile = new File("/sys/class/power_supply/battery/batt_current_now");
				FileInputStream fileInputStream = new FileInputStream(sysFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String data = bufferedReader.readLine();
				if (data != null) {
					batteryCurrent = Long.parseLong(data);
				}
				// close the inputReader to avoid handle leaks
				bufferedReader.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// ET55 / ET50 devices
		if (android.os.Build.DEVICE.contains("ET55") || android.os.Build.DEVICE.contains("ET50")
				|| android.os.Build.DEVICE.contains("ET55") || android.os.Build.DEVICE.contains("ET50")) {

			// On ET55 or ET50 devices, current_avg is read no matter what the earlier reads found,
			// and it replaces their value when it parses.
			try {
				File sysFile = new File("/sys/class/power_supply/byt_battery/current_avg");
				FileInputStream fileInputStream = new FileInputStream(sysFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String data = bufferedReader.readLine();
				if (data != null) {
					batteryCurrent = Long.parseLong(data);
				}
				// close the inputReader to avoid handle leaks
				bufferedReader.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				File sysFile = new File("/sys/class/power_supply/byt_battery/cycle_count");
				FileInputStream fileInputStream = new FileInputStream(sysFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String data = bufferedReader.readLine();
				if (data != null) {
					long cycleCount = Long.parseLong(data);
				}
				// close the inputReader to avoid handle leaks
				bufferedReader.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return batteryCurrent;

	}

	/**
	 * Every call replaces the stored context and report flags, even when the instance already
	 * exists; only the first call constructs it.
	 */
	public static BatteryInspector getInstance(Context context, boolean partNo, boolean serialNo, boolean manufactureDate,
			boolean decommission) {
		BatteryInspector.appContext = context;
		BatteryInspector.reportPartNo = partNo;
		BatteryInspector.reportSerialNo = serialNo;
		BatteryInspector.reportManufactureDate = manufactureDate;
		BatteryInspector.reportDecommission = decommission;
		if (BatteryInspector.instance == null) {
			BatteryInspector.instance = new BatteryInspector();
		}
		return BatteryInspector.instance;

	}
	/**
	 * Tries six formats with lenient parsing off, so out-of-range fields such as month 13 are
	 * rejected rather than rolled over. The first format that parses returns true. For example,
	 * 2018/07/31 fails the earlier formats and is accepted by yyyy/MM/dd. A null input throws
	 * NullPointerException from trim, which is not caught here.
	 */
	public static boolean isValidDate(String inDate) {

		List<SimpleDateFormat> dateFormats = new ArrayList<SimpleDateFormat>();
		
		SimpleDateFormat yearMonthDay = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat yearMonthDayDashes = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dayMonthYearDashes = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat dayMonthYear = new SimpleDateFormat("ddMMyyyy");
		SimpleDateFormat dayMonthYearSlashes = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat yearMonthDaySlashes = new SimpleDateFormat("yyyy/MM/dd");

		
		dateFormats.add(yearMonthDay);
		dateFormats.add(yearMonthDayDashes);
		dateFormats.add(dayMonthYearDashes);
		dateFormats.add(dayMonthYear);
		dateFormats.add(dayMonthYearSlashes);
		dateFormats.add(yearMonthDaySlashes);
		
		yearMonthDay.setLenient(false);
		yearMonthDayDashes.setLenient(false);
		dayMonthYearDashes.setLenient(false);
		dayMonthYear.setLenient(false);
		dayMonthYearSlashes.setLenient(false);
		yearMonthDaySlashes.setLenient(false);
        
		for (SimpleDateFormat sdf : dateFormats) {
			try {
				sdf.parse(inDate.trim());
				return true;
			} catch (ParseException e) {
				// A failing format only prints its stack trace, and the loop moves on to the next
				// format.
				e.printStackTrace();
			}
		}
        return false;
    }
	

	/**
	 * Returns 102 when the part number contains a match for any of three patterns, and 103 when it
	 * is null, empty, matches none, or matching throws. find() accepts a match anywhere in the
	 * string, and CASE_INSENSITIVE lets [a-z] accept capitals. For example, BT-000314-01 matches
	 * the numbers pattern (BT, -000314, -01), and AB12 rev.a matches the suffix pattern (AB12,
	 * space, rev, any one character, a).
	 */
	private int validatePartNo() {
		
		int result = 102;
		
		try {
			// A token of two or more letters or digits, then two signed numbers, whitespace, a
			// word, any one character, and another word.
			String numbersAndSuffixRegex  = "((?:[a-zA-Z0-9][a-zA-Z0-9]+))"+"([-+]\\d+)"+"([-+]\\d+)"+
						"(\\s+)"+
						"((?:[a-z][a-z0-9_]*))"+"(.)"+"((?:[a-z][a-z0-9_]*))";
			String numbersRegex  = "((?:[a-zA-Z0-9][a-zA-Z0-9]+))"+"([-+]\\d+)"+"([-+]\\d+)";
			String suffixRegex  = "((?:[a-zA-Z0-9][a-zA-Z0-9]+))"+
					"(\\s+)"+
					"((?:[a-z][a-z0-9_]*))"+"(.)"+"((?:[a-z][a-z0-9_]*))";
			
			
			Pattern numbersAndSuffixPattern = Pattern.compile(numbersAndSuffixRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Pattern numbersPattern = Pattern.compile(numbersRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Pattern suffixPattern = Pattern.compile(suffixRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			if (partNumber == null || partNumber.isEmpty())
				return 103;
			
			Matcher numbersAndSuffixMatcher =numbersAndSuffixPattern.matcher(partNumber);
			Matcher numbersMatcher =numbersPattern.matcher(partNumber);
			Matcher suffixMatcher =suffixPattern.matcher(partNumber);

			if(numbersAndSuffixMatcher.find()){
				
				App.logMessage("Pattern"+numbersAndSuffixPattern.toString(), false);
				numbersAndSuffixMatcher.group(1);
				numbersAndSuffixMatcher.group(2);
				numbersAndSuffixMatcher.group(3);
				numbersAndSuffixMatcher.group(4);
				numbersAndSuffixMatcher.group(5);
				numbersAndSuffixMatcher.group(6);
				numbersAndSuffixMatcher.group(7);
				App.logMessage("validate Part No:" + partNumber+"true", false);				
				return result;
				
							
			}else if (numbersMatcher.find()){
				
				App.logMessage("Pattern"+numbersPattern.toString(), false);
				numbersMatcher.group(1);
				numbersMatcher.group(2);
				numbersMatcher.group(3);
				App.logMessage("validate Part No:" + partNumber+"true", false);
				return result;
				
		}else if (suffixMatcher.find()){
			
			App.logMessage("Pattern"+suffixPattern.toString(), false);
			App.logMessage("validate Part No:" + partNumber+"true", false);
			return result;
			
	}else{
		return 103;
	}
		
		
								
	}catch (Exception e){
			e.printStackTrace();
			}
		
			
		
		return 103;
	}

	/**
	 * The result is 102 only when isValidDate accepts the stored string. A null date makes trim
	 * throw inside isValidDate; that exception is caught here and leaves 103.
	 */
	private int validateManufactureDate() { 
	
		App.logMessage("validate Model No:" + manufactureDate, false);
		
		int result = 103;

		try {
			if(isValidDate(manufactureDate)){
				result = 102;
			} else {
				result = 103;
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Codes 0, 1 and 2 each select a resource string and give 102. Anything else, including the -1
	 * left when refresh found no battery_decommission extra, gives 103 and leaves decommissionText
	 * as it was.
	 */
	private int validateDecommissionNo() { 
		
		App.logMessage("validate Battery Decommission No:" + decommissionCode, false);

		
		int result = 103;

		if(decommissionCode >= 0 && decommissionCode <= 2)
		{
			if (decommissionCode == 0){
				decommissionText = appContext.getResources().getString(R.string.battery_battery_good);
			}else if (decommissionCode == 1){
				decommissionText = appContext.getResources().getString(R.string.battery_decommission_bad);
			}else{
				decommissionText = appContext.getResources().getString(R.string.battery_status_unknown);
			}
			result = 102;
		}
		
		return result;
		
	}
	
	/**
	 * Gives 102 for any non-null, non-empty serial number and 103 otherwise; the content itself is
	 * not checked.
	 */
	private int validateSerialNo() { 
		
		App.logMessage("validate Serial No:" + serialNumber, false);

		
		int result = 103;

		try {
			if(serialNumber!=null && !serialNumber.isEmpty())
				result = 102;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}

	/**
	 * Iterate through the battery status extras, and record the values present
	 * there. As well, classify this battery as official or unofficial.
	 */
	public void refresh() {
		// Only names that are present as extras and have a case in the switch below are stored;
		// the other listed names are ignored.
		String[] fieldList = {
			"present", "technology", "plugged", "scale", 
			"health", "status", "level", "voltage",
		    "temperature", "battery_usage_numb", "bkvoltage",
			"mfd", "serialnumber", "partnumber", "ratedcapacity",
			"cycle", "current", "battery_decommission", "time_to_full", "time_to_empty"
		};
		
		// A null receiver returns the current sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = new ContextWrapper(App.getAppContext()).registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Uses the static appContext set by getInstance, so calling refresh before getInstance
		// fails here.
		batteryManager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);

		
		for(String s : fieldList){
			if(batteryStatus.hasExtra(s)){
				switch(s){
					case "present":
						this.present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
					    break;
					case "scale":
						this.scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						break;
					case "status":
						// Are we charging / charged?
						this.status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,0);
						break;
					case "level":
						this.level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
						break;
					case "voltage":
						// The int voltage extra is kept as a double so the division by 1000 in
						// buildResultIntent keeps decimals; for example, 4123 is reported as 4.123
						// V.
						voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
						break;
					case "temperature":
						// The value is divided by 10 as a float so the fraction is kept; for
						// example, 253 becomes 25.3.
						temperature = (float) batteryStatus.getIntExtra(
								BatteryManager.EXTRA_TEMPERATURE, -1) / 10;
						break;
					case "current":
						current = batteryStatus.getIntExtra("current", -1);
						break;
					case "serialnumber":
						serialNumber = batteryStatus.getExtras().getString("serialnumber");
						break;
					case "partnumber": 
						partNumber = batteryStatus.getExtras().getString("partnumber");
						break;
					case "battery_decommission":
						decommissionCode = batteryStatus.getExtras().getInt("battery_decommission",-1);
						break;
					case "mfd": 
						manufactureDate =  batteryStatus.getExtras().getString("mfd");
						break;
				}
			}
		}

		batteryStatus.getExtras();
		serialNoResult = validateSerialNo();
		partNoResult = validatePartNo();
		manufactureDateResult = validateManufactureDate();
		// From Lollipop on, the BatteryManager property replaces any value taken from the
		// "current" extra. Older releases fall back to the sysfs files only when the extra gave
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			current = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
		} else {
			if (current == -1) {
				current = readBatteryCurrent(current, status);
			}
		}
		decommissionResult = validateDecommissionNo();


		// The validators run again here instead of reusing the stored results, and && stops at the
		// first one that does not return 103. For example, a non-empty serial number gives 102 at
		// once, which selects the unofficial text.
		if (validateSerialNo() == 103 && validatePartNo() == 103
				&& validateManufactureDate() == 103 && validateDecommissionNo() == 103) {
			batteryStatusText = appContext.getString(R.string.battery_official_battery);
		} else {
			batteryStatusText = appContext.getString(R.string.battery_unofficial_battery);
		}

	}

	/**
	 * Builds the result Intent with the result codes and the voltage / current /
	 * temperature readings collected from the battery.
	 */
	public Intent buildResultIntent() {

		Intent resultsIntent = new Intent();
		// Reads App.batteryPresent, which App.checkBatteryPresent sets, not this object's present
		// field.
		if (!App.batteryPresent) {
			testResult = 102;
			resultsIntent.putExtra("BATTERY_TEST_RESULT", testResult);
			resultsIntent.putExtra("BATTERY_TEST_RESULT_STRING", "Test not supported");
		} else {
			resultsIntent.putExtra("VOLTAGE_INFO", String.valueOf(this.voltage / 1000) + 
					" V");
			resultsIntent.putExtra("CURRENT_INFO", this.current + " \u00b5" + "A");

			resultsIntent.putExtra("TEMPERATURE_INFO", this.temperature + "\u00b0 C");
			// Each block appears only if its report flag was set in getInstance. Its string is the
			// validated value on 102 and the shared status text otherwise; for example,
			// partNoResult 102 with BT-000314-01 sends that part number.
			if (reportPartNo) {
				resultsIntent.putExtra("PART_NO_RESULT", partNoResult);
				resultsIntent.putExtra("PART_NO_CORRECTIVE_ACTION_TAKEN", false);
				if (partNoResult == 102) {
					resultsIntent.putExtra("PART_NO_RESULT_STRING", partNumber);
				} else {
					resultsIntent.putExtra("PART_NO_RESULT_STRING", batteryStatusText);
				}

			}
			if (reportManufactureDate) {
				resultsIntent.putExtra("MANUFACTURE_DATE_RESULT", manufactureDateResult);
				resultsIntent.putExtra("MANUFACTURE_DATE_CORRECTIVE_ACTION_TAKEN", false);
				if (manufactureDateResult == 102) {
					resultsIntent.putExtra("MANUFACTURE_DATE_RESULT_STRING", manufactureDate);
				} else {
					resultsIntent.putExtra("MANUFACTURE_DATE_RESULT_STRING", batteryStatusText);
				}
			}
			if (reportDecommission) {
				resultsIntent.putExtra("BATTERY_DECOMMISSION_NO_RESULT", decommissionResult);
				resultsIntent.putExtra("BATTERY_DECOMMISSION_CORRECTIVE_ACTION_TAKEN", false);
				if (decommissionResult == 102) {
					resultsIntent.putExtra("BATTERY_DECOMMISSION_NO_RESULT_STRING", decommissionText);
				} else {
					resultsIntent.putExtra("BATTERY_DECOMMISSION_NO_RESULT_STRING", batteryStatusText);
				}
			}
			if (reportSerialNo) {
				resultsIntent.putExtra("SERIAL_NO_RESULT", serialNoResult);
				resultsIntent.putExtra("SERIAL_NO_CORRECTIVE_ACTION_TAKEN", false);
				if (serialNoResult == 102) {
					resultsIntent.putExtra("SERIAL_NO_RESULT_STRING", serialNumber);
				} else {
					resultsIntent.putExtra("SERIAL_NO_RESULT_STRING", batteryStatusText);
				}
			}
		}

		return resultsIntent;

	}

}
