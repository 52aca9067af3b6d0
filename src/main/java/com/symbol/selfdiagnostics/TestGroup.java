/*
 * Represents a named group of test items with its own enabled flag and a single report entry. The
 * flag lives in App.prefs under parentName.name.enable, built from the raw name. getKey and
 * getName both return the upper-cased, underscored name used in result and config extras.
 * Construction seeds the flag as true when it is absent, and the status, message and
 * corrective-action setters all write into the one ReportEntry that getResult returns.
 */
package com.symbol.selfdiagnostics;

import java.util.ArrayList;

public class TestGroup {
    private String key, description, testKey, keyPrefix;
    private ReportEntry  result;
    private ArrayList<TestItem> items;

    public TestGroup(String name, String testKey, String desc, String parentName){
        this.items=new ArrayList<TestItem>();
        this.key=name.toUpperCase().replace(" ", "_");
        this.testKey=testKey;
        this.description=desc;
        this.keyPrefix=parentName + "." + name + ".";


        persistEnabled(true,false);
        // The entry is created after the flag is seeded, so its enabled value reflects any stored
        // choice, or true for a new group.
        result = new ReportEntry(desc,this.isEnabled(), "Test not run", 101);
    }

    public TestItem findItem(String key){
        TestItem ret=null;
        for(TestItem i : items){
            if(i.getKey().equalsIgnoreCase(key)){
                ret=i;
            }
        }
        return ret;
    }

    public ArrayList<TestItem> getItems(){
        return this.items;
    }

    public void setStatus(int value){
        this.result.status=value;
    }

    public void addItem(TestItem item){
        this.items.add(item);
    }

    public void setCorrectiveActionTaken(boolean value){
        this.result.correctiveActionTaken=value;
    }

    public void persistEnabled(boolean value, boolean overwrite){
        if(App.prefs.contains(keyPrefix + "enable")){
            if(overwrite){
                App.prefs.edit().putBoolean(keyPrefix+"enable",value).commit();
            }
        }else{
            App.prefs.edit().putBoolean(keyPrefix+"enable",value).commit();
        }
    }

    public ReportEntry getResult(){
        // finished mirrors the current enabled flag each time the entry is fetched.
        this.result.finished=this.isEnabled();
        return this.result;
    }

    public void setMessage(String msg){
        result.message=msg;
    }

    public String getKey(){
        return this.key;
    }

    public String getTestKey(){
        return this.testKey;
    }

    public String getDescription(){
        return this.description;
    }

    public String getName() {
        return this.key;
    }

    public boolean isEnabled(){
        if(App.prefs.contains(keyPrefix + "enable")){
            return App.prefs.getBoolean(keyPrefix + "enable",false);
        }else{
            return false;
        }
    }
}
