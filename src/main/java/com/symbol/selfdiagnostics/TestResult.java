/*
 * Holds one test outcome: a name, a description and an integer code set at construction, plus a
 * flag that starts false and is the only field with a setter.
 */
package com.symbol.selfdiagnostics;

public class TestResult {
	int code;
	String name;
	String description;
	boolean flag = false;

	public TestResult(String resultName, String resultDescription, int resultCode){
		code = resultCode;
		name = resultName;
		description = resultDescription;
	}

	public String getName(){
		return name;
	}

	public void setFlag(boolean flagValue){
		flag = flagValue;
	}

	public String getDescription(){
		return description;
	}

	public int getCode(){
		return code;
	}

	public boolean getFlag(){
		return flag;
	}
}
