/*
 * Single process-wide holder for a list of integer codes and a map from string keys to booleans;
 * the setters store the given references, so callers share those collections.
 */
package com.symbol.selfdiagnostics;

import java.util.ArrayList;
import java.util.HashMap;

public class DiagnosticState {
	private static DiagnosticState instance = null;
	ArrayList<Integer> codes;
	HashMap<String, Boolean> resultMap;
	
	public static DiagnosticState getInstance(){
		if(instance == null){
			instance = new DiagnosticState();
		}
		return instance;
	}
	
	public void setCodes(ArrayList<Integer> list){
		codes = list;
	}
	
	public void setResultMap(HashMap<String, Boolean> map){
		resultMap = map;
	}
	
	public HashMap<String, Boolean> getResultMap(){
		return resultMap;
	}
}
