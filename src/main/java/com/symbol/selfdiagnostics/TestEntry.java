package com.symbol.selfdiagnostics;

/** Creates an object of the test with the entry label and the key string value */
public class TestEntry {
	private String label;
	private String key;
	private String value;
	
	/**
	 * 
	 * @param key String key of the test
	 * @param label String entry label of the test
	 */
	public TestEntry(String key, String label) {
		this.key = key;
		this.label = label;
		// value starts as "" rather than null, so getValue returns an empty string before setValue
		// is called.
		this.value = "";
	}
	
	/**
	 * 
	 * @return String key
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * 
	 * @param value String value of the test
	 */
	public void setValue(String value){
		this.value = value;
	}
	
	/**
	 * 
	 * @return String value of the test
	 */
	public String getValue(){
		return this.value;
	}
}
