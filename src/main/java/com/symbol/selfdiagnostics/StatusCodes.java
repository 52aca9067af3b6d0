package com.symbol.selfdiagnostics;

public class StatusCodes {
	/**
	 * These are public and not final, so any code can reassign them.
	 */
	public static int FIRST_CODE = 111;
	public static int SECOND_CODE = 222;
}
