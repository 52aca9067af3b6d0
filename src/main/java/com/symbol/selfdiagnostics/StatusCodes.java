/*
 * Integer request codes for the configure and settings requests.
 */
package com.symbol.selfdiagnostics;

public class StatusCodes {
	public static int CONFIGURE_REQUEST = 111;
	public static int SETTINGS_REQUEST = 222;
}
