/*
 * Holds one configurable setting of a test or group, plus its report entry. getValue returns the
 * user value stored in App.prefs under the item's prefix, or the default when none is stored.
 * valueType and defaultValue come from setters, and buildConfigBundle reads all three. The report
 * entry is labelled with parentName, starts at 101 and is marked finished each time getResult is
 * called.
 */
package com.symbol.selfdiagnostics;

public class TestItem {

    private String key;
    private String keyPrefix;
    private ReportEntry result;
    private String title;
    private String comment;
    private String defaultValue;
    private String valueType;

    public TestItem(String className, String parentName, String title, String name){
        // The prefix scopes this item's preference keys by class, parent and raw name. For
        // example, "Net", "Wifi", "Scan Time" gives "Net.Wifi.Scan Time.userValue".
        keyPrefix =className + "." + parentName + "." + name + ".";
        this.key=name.toUpperCase().replace(" ", "_");
        this.title = title;
        result = new ReportEntry(parentName, "Test not run", 101);
    }

    public String getKey(){
        return key;
    }

    public void setStatus(int status){
        this.result.status =status;
    }

    public void setMessage(String message){
        this.result.message=message;
    }

    public void setCorrectiveActionTaken(boolean value){
        this.result.correctiveActionTaken = value;
    }

    public String getTitle() {
        return title;
    }

    public void setValueType(String value){
        this.valueType = value;
    }

    public String getValueType(){
        return valueType;
    }

    public void setDefaultValue(String value){
        this.defaultValue=value;
    }

    public String getDefaultValue(){
        return this.defaultValue;
    }

    public void setUserValue(String value){
        // commit stores the value synchronously, and from then on getValue returns it instead of
        // the default.
        App.prefs.edit().putString(keyPrefix + "userValue" , value).commit();
    }

    public String getValue(){
        if(App.prefs.contains(keyPrefix + "userValue")){
            return App.prefs.getString(keyPrefix + "userValue", null);
        }else{
            return defaultValue;
        }
    }

    public void setComment(String value){
        this.comment=value;
    }

    public ReportEntry getResult(){
        this.result.finished=true;
        return this.result;
    }
}
