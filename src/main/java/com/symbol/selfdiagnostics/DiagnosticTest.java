/*
 * Models one diagnostic test that runs as a separate component, and keeps the shared registries
 * that live in App. registerTest adds a test to App.pendingTests and registerActive adds it to
 * App.activeTests. A test's sequence id, enabled flag and last-run text are stored in App.prefs
 * under its class-name prefix. createIntent builds an explicit intent whose configuration extras
 * come from the test's items or groups. processResults later finds the test by sequence id and
 * maps the returned extras onto item, group and overall statuses, and reset puts all of them back
 * to 101. Static helpers also keep a sequence-running flag and a map from sequence id to whether
 * that run finished.
 */
package com.symbol.selfdiagnostics;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiagnosticTest {
    /**
     * notes is the only one of these strings given an initial value; the rest stay null until the
     * constructor or a setter assigns them.
     */
    private String details, packageName, className, displayName, summary, key, notes = "";
    private Drawable icon;
    private int status;
    private boolean interactive, autoRun, started = false;
    /**
     * Filled only by setModes, so it holds nothing but upper-cased AUTOMATIC or INTERACTIVE.
     */
    private ArrayList<String> modes = new ArrayList<String>();
    private ArrayList<TestGroup> groups = new ArrayList<TestGroup>();
    private ArrayList<TestItem> items = new ArrayList<TestItem>();
    /**
     * Name/value pairs that processResults fills from <NAME>_INFO extras and that reports show
     * when the show_extra_data preference is true.
     */
    private ArrayList<TestEntry> extraData = new ArrayList<TestEntry>();


    public static void setRunInProgress(boolean value){
        App.sequenceRunning =value;
    }

    /**
     * Marks every recorded sequence id as not finished and clears the running flag. The ids
     * themselves are kept, unlike clearSelections, which removes them.
     */
    public static void resetSelections(){
        App.sequenceRunning =false;
        for(Map.Entry<Integer, Boolean> e : App.resultMap.entrySet()){
            e.setValue(false);
        }
    }

    /**
     * Post-increment, so the current App.runCount is returned before it advances: if it holds n,
     * successive calls give n, n+1, n+2.
     */
    public static int nextId(){
        return App.runCount++;
    }

    /**
     * Returns the live map, not a copy, so the caller's changes go straight into App.resultMap.
     */
    public static Map<Integer, Boolean> getSelectionMap(){
        return App.resultMap;
    }

    /**
     * Keyed by sequence id, so recording the same id again overwrites its earlier flag.
     */
    public static void recordTestStatus(Integer id, Boolean finished){
        App.resultMap.put(id, finished);
    }

    public static void clearSelections(){
        App.resultMap.clear();
    }

    public static void clearTests(){
        App.pendingTests.clear();
    }

    public static CopyOnWriteArrayList<DiagnosticTest> getTests(){
        return App.pendingTests;
    }

    /**
     * App.activeTests is the list that findTestBySequence searches. It is separate from
     * App.pendingTests, which findTestByKey and TestRunner walk.
     */
    public static void clearRunningTests(){
        App.activeTests.clear();
    }

    /**
     * Each active test gets its statuses, messages and extra values reset, while the list itself
     * is kept.
     */
    public static void resetRunningTests(){
        for(DiagnosticTest t : App.activeTests){
            t.reset();
        }
    }

    /**
     * commit writes the value synchronously, which the lint suppression allows. The key is the
     * class-name prefix plus lastRun.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLastRun(String time){
        App.prefs.edit().putString(this.getPrefix() + "lastRun", time).commit();
    }

    public static boolean isRunInProgress(){
        return App.sequenceRunning;
    }

    /**
     * Compares against the normalized key case-insensitively, so "battery_test" matches a test
     * built with "Battery Test". The loop doesn't stop at a match, so with duplicate keys the last
     * one registered is returned, and null comes back when nothing matches.
     */
    public static DiagnosticTest findTestByKey(String key){
        DiagnosticTest ret=null;
        App.logMessage("Total Registered Tests: " + App.pendingTests.size(), false);
        for(DiagnosticTest t : App.pendingTests){
            if(t.getKey().equalsIgnoreCase(key)){
                ret= t;
            }
        }
        return ret;
    }

    /**
     * Each comparison reads the test's sequence from preferences. The last match wins, and null is
     * returned when nothing matches or the list is empty.
     */
    public static DiagnosticTest findTestBySequence(int id){
        DiagnosticTest ret=null;
        if(App.activeTests.size() > 0 && App.activeTests != null){
            for(DiagnosticTest t : App.activeTests){
                if(t.getSequence()==id){
                    ret= t;
                }
            }
        }
        return ret;
    }

    /**
     * returns a colloquial date format, suffixing the 'st', 'nd', 'rd' or 'th' as appropriate
     */
    public static String formatDate(Date date){
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);

        int day=cal.get(Calendar.DAY_OF_MONTH), x;
        String dateString="";
        // Days 11 to 18 always take 'th', so 11, 12 and 13 don't get st, nd or rd.
        if(day > 10 && day < 19){
            // The quoted suffix is a literal in the SimpleDateFormat pattern and follows the
            // unpadded day number.
            dateString=new SimpleDateFormat("EEE, d'th' MMM yyyy").format(date);
        }else{
            // Other days go by their last digit: 21 gives 1 and 'st', 22 gives 'nd', 23 gives
            // 'rd', and 19, 20 or 30 fall through to the default 'th'.
            x=day % 10;
            switch(x){
                case 1:dateString= new SimpleDateFormat("EEE, d'st' MMM yyyy").format(date);break;
                case 2:dateString= new SimpleDateFormat("EEE, d'nd' MMM yyyy").format(date);break;
                case 3:dateString= new SimpleDateFormat("EEE, d'rd' MMM yyyy").format(date);break;
                default:dateString= new SimpleDateFormat("EEE, d'th' MMM yyyy").format(date);break;
            }
        }

        return dateString;
    }

    /**
     * Applies the result extras returned by a test to the running test registered under the given sequence id.
     * Returns the overall test status, or -100 if no such test is registered.
     */
    public static int processResults(Intent data, int sequenceId, boolean storeHistory){
        String key;
        DiagnosticTest t = null;
        App.logMessage("Processing results...", false);
        // The test must already be registered with registerActive and have its id stored with
        // setSequence; otherwise it isn't found and -100 is returned.
        t=DiagnosticTest.findTestBySequence(sequenceId);
        if(t!=null){

                if(data!=null) {
                    // A TEST_RESULT extra carries the whole outcome, so the per-item and per-group
                    // extras below are skipped.
                    if(!data.hasExtra("TEST_RESULT")) {
                        for (TestItem item : t.getItems()) {
                            int ret = 0;
                            // The key doesn't depend on the item, so every item reads the same
                            // <TESTKEY>_RESULT extra and gets the same status. A test with no
                            // items reads nothing here.
                            key = t.getKey() + "_" + "RESULT";

                            // The test keyed Touchtest, compared case-insensitively, reads
                            // TOUCH_TEST_RESULT instead of TOUCHTEST_RESULT.
                            if (t.getKey().equalsIgnoreCase("Touchtest"))
                                key = "TOUCH_TEST_RESULT";

                            App.logMessage(key, false);
                            if (data.hasExtra(key)) {
                                // getIntExtra returns its default of -1 when the extra holds a
                                // boolean, and the -1 case then reads it as a pass/fail flag.
                                ret = data.getIntExtra(key, -1);
                                App.logMessage(key + " RETURN STATUS: " + ret, false);
                                switch (ret) {
                                    // true gives 102 unless the test already stands at 103, so a
                                    // later pass doesn't hide an earlier failure. false gives 103,
                                    // and so does an int extra of -1, because reading it as a
                                    // boolean yields false.
                                    case -1:
                                        if (data.getBooleanExtra(key, false)) {
                                            if (t.getStatus() != 103) {
                                                item.setStatus(102);
                                                t.setStatus(102);
                                            }
                                        } else {
                                            item.setStatus(103);
                                            t.setStatus(103);
                                        }
                                        break;
                                    case 104:
                                        App.logMessage(key + ": CANCELED", false);
                                        t.setStatus(104);
                                        item.setStatus(104);
                                        break;
                                    case 105:
                                        App.logMessage(key + ": HALT TESTING", false);
                                        t.setStatus(105);
                                        item.setStatus(105);
                                        break;
                                    // Any other value is stored on the item. The overall status
                                    // takes it unless the test is already at 104 or 105, and a 106
                                    // is replaced only by 103. Example: with the test at 106, ret
                                    // 102 leaves 106 and ret 103 sets 103.
                                    default:
                                        App.logMessage(key + ": " + ret, false);
                                        item.setStatus(ret);
                                        if (!(t.getStatus() == 105 || t.getStatus() == 104)) {
                                            if (!(t.getStatus() == 106) || ret == 103) {
                                                t.setStatus(ret);
                                            }
                                            App.logMessage("Setting OverAll Test Status: " + t.getStatus(), false);
                                        }
                                        break;

                                }

                                // Message and corrective-action extras are optional and share the
                                // test-level key, as in <TESTKEY>_RESULT_STRING.
                                if (data.hasExtra(key + "_" + "STRING"))
                                    item.setMessage(data.getStringExtra(key + "_" + "STRING"));
                                if (data.hasExtra(key + "_CORRECTIVE_ACTION_TAKEN"))
                                    item.setCorrectiveActionTaken(data.getBooleanExtra(key + "_CORRECTIVE_ACTION_TAKEN", false));
                            }
                        }

                        for (TestGroup group : t.getGroups()) {
                            int ret = -1;
                            // Groups use their own normalized key, so a group named "Radio Power"
                            // reads RADIO_POWER_RESULT.
                            key = group.getName() + "_" + "RESULT";
                            App.logMessage( key, false);
                            if (data.hasExtra(key)) {
                                ret = data.getIntExtra(key, -1);
                                App.logMessage(key + " RETURN STATUS: " + ret, false);
                                switch (ret) {
                                    case -1:
                                        if (data.getBooleanExtra(key, false)) {
                                            if (t.getStatus() != 103) {
                                                group.setStatus(102);
                                                t.setStatus(102);
                                            }
                                        } else {
                                            group.setStatus(103);
                                            t.setStatus(103);
                                        }
                                        break;
                                    case 104:
                                        App.logMessage(key + ": CANCELED", false);
                                        t.setStatus(104);
                                        group.setStatus(104);
                                        break;
                                    case 105:
                                        App.logMessage(key + ": HALT TESTING", false);
                                        t.setStatus(105);
                                        group.setStatus(105);
                                        break;
                                    // 107 counts as a pass here and sets both group and test to
                                    // 102, even when the test had already failed.
                                    case 107:
                                        App.logMessage(key + ": PASSED", false);
                                        t.setStatus(102);
                                        group.setStatus(102);
                                        break;
                                    default:
                                        App.logMessage(key + ": " + ret, false);
                                        group.setStatus(ret);
                                        if (!(t.getStatus() == 105 || t.getStatus() == 104)) {
                                            // Stricter than the item rule: a test already at 103
                                            // also stays there unless ret is 103. With the test at
                                            // 103, ret 102 keeps 103.
                                            if (!(t.getStatus() == 106 || t.getStatus() == 103) || ret == 103) {
                                                t.setStatus(ret);
                                            }
                                            App.logMessage("Setting OverAll Test Status: " + t.getStatus(), false);
                                        }
                                        break;
                                }

                                // <GROUP>_RESULT_STRING is the same string as key + "_STRING".
                                if (data.hasExtra(group.getName() + "_RESULT_STRING"))
                                    group.setMessage(data.getStringExtra(group.getName() + "_RESULT_STRING"));
                                if (data.hasExtra(group.getName() + "_CORRECTIVE_ACTION_TAKEN"))
                                    group.setCorrectiveActionTaken(data.getBooleanExtra(group.getName() + "_CORRECTIVE_ACTION_TAKEN", false));
                            }
                        }

                        // Entry names are upper-cased with spaces turned into underscores, so
                        // "Cycle Count" reads CYCLE_COUNT_INFO. An absent extra leaves the value
                        // as it was.
                        for(TestEntry e : t.extraData){
                            if(data.hasExtra(e.getKey().toUpperCase().replace(" ", "_") + "_INFO")){
                                e.setValue(data.getStringExtra(e.getKey().toUpperCase().replace(" ", "_") + "_INFO"));
                            }
                        }

                        // On this path lastRun is stamped whatever the final status is, and
                        // storeHistory records the sequence as finished.
                        t.setInteractive(false);
                        t.saveLastRun(formatDate(new Date()));
                        if(storeHistory) recordTestStatus(t.getSequence(), true);
                    }else{
                        // The status is taken as given, or -1 if the extra isn't an int, and
                        // lastRun is updated only for 107.
                        t.setStatus(data.getIntExtra("TEST_RESULT", -1));
                        if(t.getStatus()==107) t.saveLastRun(formatDate(new Date()));
                        t.setInteractive(false);
                        if(storeHistory) recordTestStatus(t.getSequence(), true);
                    }
                }else{

                    // Without an intent the test counts as not run: status goes back to 101, the
                    // last-run text is blanked and, with storeHistory, the id is recorded as not
                    // finished.
                    App.logMessage("RESULT extra not found while processing result", false);
                    t.setInteractive(false);
                    t.saveLastRun("");
                    if(storeHistory) recordTestStatus(t.getSequence(), false);
                    t.setStatus(101);
                }

        }else{
            App.logMessage("Test not found while processing result", false);
        }
        // The overall status is built from whatever the test held before this call, for example
        // 101 after reset, so it isn't recomputed from scratch.
        return t==null ? -100: t.getStatus();
    }

    /**
     * Returns -1 and logs when setSequence hasn't stored an id under this prefix. The prefix uses
     * only the class name, so tests sharing a class share one id.
     */
    public int getSequence(){
        int ret=-1;
        if(App.prefs.contains(this.getPrefix() + "testSequence")){
            ret= App.prefs.getInt(this.getPrefix() + "testSequence", -1);
        }else{
            App.logMessage("TEST ID NOT FOUND: " +  this.getPrefix() + "testSequence", false);
        }
        return ret;
    }

    /**
     * Status starts at 101 (UNTESTED). The key is upper-cased with spaces turned into underscores,
     * so "Battery Test" becomes BATTERY_TEST.
     */
    public DiagnosticTest(String packageName, String className, String key,  String summary, String details){
        this.packageName=packageName;
        this.className=className;
        this.key=key.toUpperCase().replace(" ","_");
        this.summary=summary;
        this.details=details;
        this.status=101;
    }

    /**
     * Items take precedence: groups are read only when the test has no items. Item keys are
     * "<TESTKEY>_<ITEMKEY>", for example "BATTERYTEST_THRESHOLD". Group item keys use the group
     * key instead. valueType selects the type: int, bool, string or float. Any other type is
     * skipped, and every item needs it set.
     */
    private Bundle buildConfigBundle(){
        Bundle configBundle = new Bundle();
        if(this.items !=null && this.items.size() > 0){
            String prefix=this.getKey();
            for(TestItem i : this.getItems()){
                if(i.getValueType().equalsIgnoreCase("int")){
                        // getValue already falls back to the item's default when no user value is
                        // stored, so null here means neither is set. A value that doesn't parse
                        // also falls back to the default.
                        if (i.getValue() != null) {
                            try{
                                configBundle.putInt(prefix + "_" + i.getKey().toUpperCase(), Integer.parseInt(i.getValue()));
                            }catch(NumberFormatException e){
                                e.printStackTrace();
                                if(i.getDefaultValue() !=null && !i.getDefaultValue().equals("")){
                                    configBundle.putInt(prefix + "_" + i.getKey().toUpperCase(), Integer.parseInt(i.getDefaultValue()));
                                }
                            }
                        } else if (i.getDefaultValue() != null && !i.getDefaultValue().equals("")) {
                            configBundle.putInt(prefix + "_" + i.getKey().toUpperCase(), Integer.parseInt(i.getDefaultValue()));
                        }
                }else if(i.getValueType().equalsIgnoreCase("bool")){
                    // Boolean.valueOf is true only for "true" in any case, so a null or other
                    // value puts false rather than leaving the key out.
                    configBundle.putBoolean(prefix + "_" + i.getKey().toUpperCase(), Boolean.valueOf(i.getValue()));
                }else if(i.getValueType().equalsIgnoreCase("string")){
                    // An empty user value is still sent; only null falls back to the default.
                    if(i.getValue()!=null){
                        configBundle.putString(prefix + "_" + i.getKey().toUpperCase() , i.getValue());
                    }else if(i.getDefaultValue() != null && !i.getDefaultValue().equals("")){
                        configBundle.putString(prefix + "_" + i.getKey().toUpperCase() , i.getDefaultValue());
                    }
                }else if(i.getValueType().equalsIgnoreCase("float")){
                    if(i.getValue()!=null){
                        try{
                            configBundle.putFloat(prefix + "_" + i.getKey().toUpperCase() , Float.parseFloat(i.getValue()));
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                            if(i.getDefaultValue() !=null && !i.getDefaultValue().equals("")){
                                configBundle.putFloat(prefix + "_" + i.getKey().toUpperCase(), Float.parseFloat(i.getDefaultValue()));
                            }
                        }
                    }else if(i.getDefaultValue()!=null && !i.getDefaultValue().equals("")){
                        configBundle.putFloat(prefix + "_" + i.getKey().toUpperCase() , Float.parseFloat(i.getDefaultValue()));
                    }
                }
            }
        }else{
            for(TestGroup g: this.groups){
                String prefix= g.getKey();
                // Every group also sends its stored enabled flag as <GROUPKEY>_ENABLED, even when
                // it has no items.
                configBundle.putBoolean(prefix + "_ENABLED", g.isEnabled());
                for(TestItem i : g.getItems()){
                    if(i.getValueType().equalsIgnoreCase("int")){
                        if(i.getValue()!=null){
                            try{
                                configBundle.putInt(prefix + "_" + i.getKey().toUpperCase(), Integer.parseInt(i.getValue()));
                            }catch(NumberFormatException e){
                                e.printStackTrace();
                                if(i.getDefaultValue() !=null && !i.getDefaultValue().equals("")){
                                    configBundle.putInt(prefix + "_" + i.getKey().toUpperCase(), Integer.parseInt(i.getDefaultValue()));
                                }
                            }
                        }else if(i.getDefaultValue()!=null && !i.getDefaultValue().equals("")){
                            configBundle.putInt(prefix + "_" + i.getKey().toUpperCase(), Integer.parseInt(i.getDefaultValue()));
                        }
                    }else if(i.getValueType().equalsIgnoreCase("bool")){
                        configBundle.putBoolean(prefix + "_" + i.getKey().toUpperCase() , Boolean.valueOf(i.getValue()));
                    }else if(i.getValueType().equalsIgnoreCase("string")){
                        if(i.getValue()!=null){
                            configBundle.putString(prefix + "_" + i.getKey().toUpperCase() , i.getValue());
                        }else if(i.getDefaultValue() != null && !i.getDefaultValue().equals("")){
                            configBundle.putString(prefix + "_" + i.getKey().toUpperCase() , i.getDefaultValue());
                        }
                    }else if(i.getValueType().equalsIgnoreCase("float")){
                        if(i.getValue()!=null){
                            try{
                                configBundle.putFloat(prefix + "_" + i.getKey().toUpperCase() , Float.parseFloat(i.getValue()));
                            }catch(NumberFormatException e){
                                e.printStackTrace();
                                if(i.getDefaultValue() !=null && !i.getDefaultValue().equals("")){
                                    configBundle.putFloat(prefix + "_" + i.getKey().toUpperCase(), Float.parseFloat(i.getDefaultValue()));
                                }
                            }
                        }else if(i.getDefaultValue()!=null && !i.getDefaultValue().equals("")){
                            configBundle.putFloat(prefix + "_" + i.getKey().toUpperCase() , Float.parseFloat(i.getDefaultValue()));
                        }
                    }
                }
            }
        }

        App.logMessage("ConfigBundle: "  + configBundle.toString(), false);
        return configBundle;
    }

    /**
     * Only active tests can be found by sequence in processResults. Nothing checks for duplicates,
     * and a test may be both active and pending.
     */
    public static void registerActive(DiagnosticTest t){
        App.activeTests.add(t);
    }

    /**
     * Pending tests are the ones found by key and walked in order by TestRunner.
     */
    public static void registerTest(DiagnosticTest t){
        App.pendingTests.add(t);
    }

    @SuppressLint("ApplySharedPref")
    public void setSequence(int id) {
        // The id is stored under the class-name prefix, so it outlives this object and getSequence
        // reads it back from preferences.
        App.prefs.edit().putInt(this.getPrefix() + "testSequence" , id).commit();
    }

    public String getPrefix(){
        // The class name plus a dot, so a class named X keeps its values under X.testSequence,
        // X.lastRun and X.enable.
        return this.className + ".";
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void addItem(TestItem item){
        this.items.add(item);
    }

    public void addGroup(TestGroup group){
        this.groups.add(group);
    }

    public void addExtraData(String name, String details){
        this.extraData.add(new TestEntry(name, details));
    }

    /**
     * Keeps only AUTOMATIC and INTERACTIVE, matched in any case and stored upper-cased. Other
     * values are dropped, and repeats are added again.
     */
    public void setModes(String[] m){
        for(String mode: m){
            if(mode.equalsIgnoreCase("AUTOMATIC") || mode.equalsIgnoreCase("INTERACTIVE")){
                this.modes.add(mode.toUpperCase());
            }
        }
    }

    public void setInteractive(boolean interactive){
        this.interactive=interactive;
    }

    @SuppressLint("ApplySharedPref")
    public void persistEnabled(boolean value, boolean overwrite) {
        // Writes only when no value is stored yet or overwrite is true, so persistEnabled(true,
        // false) seeds a default without replacing an existing choice.
        if(App.prefs.contains(this.getPrefix() + "enable")){
            if(overwrite){
                App.logMessage("overwriting setting " + this.getPrefix() + "enable"  + " - " + value, false);
                App.prefs.edit().putBoolean(this.getPrefix() + "enable" , value).commit();
            }
        }else{
            App.logMessage("setting " + this.getPrefix() + "enable"  + " - " + value, false);
            App.prefs.edit().putBoolean(this.getPrefix() + "enable" , value).commit();
        }
    }

    public ArrayList<TestGroup> getGroups() {
        return this.groups;
    }

    public void setDisplayName(String s){
        this.displayName=s;
    }

    /**
     * Matches normalized group keys case-insensitively. The last match wins, and null means no
     * group matched; findItem below works the same way on items.
     */
    public TestGroup findGroup(String name){
        TestGroup ret=null;
        for(TestGroup g : groups){
            if(g.getKey().equalsIgnoreCase(name)){
                ret=g;
            }
        }
        return ret;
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

    public void setStatus(int value){
        this.status = value;
    }

    /**
     * Empty when no run has been stamped; processResults also stores an empty string when it is
     * called without an intent.
     */
    public String getLastRun(){
        return App.prefs.contains(this.getPrefix() + "lastRun")?App.prefs.getString(this.getPrefix() + "lastRun", ""):"";
    }

    public int getStatus(){
        return this.status;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isAutoRun() {
        return autoRun;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDetails() {
        return details;
    }

    public String getKey() { return key; }

    public String getSummary() {
        return summary;
    }

    public boolean isEnabled() {
        // A test with no stored flag counts as enabled, unlike TestGroup.isEnabled, which treats a
        // missing flag as disabled.
        return !App.prefs.contains(this.getPrefix() + "enable") ||
                App.prefs.getBoolean(this.getPrefix() + "enable", false) ;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ArrayList<TestItem> getItems() {
        return items;
    }

    public Intent createIntent(){
        // An explicit intent for packageName/className. The bundle is rebuilt from the current
        // preference values on every call.
        ComponentName cn = new ComponentName(this.packageName, this.className);
        Intent intent=new Intent();
        intent.setComponent(cn);
        intent.putExtras(buildConfigBundle());
        return intent;
    }

    /**
     * returns the report entries of enabled, tested groups, of tested items and, when enabled, of the extra data
     */
    public List<ReportEntry> getReportEntries(){
        List<ReportEntry> rez=new LinkedList<ReportEntry>();
        for(TestGroup g : this.groups){
            // getResult refreshes the group entry's finished field from its enabled flag before
            // the status is read.
            if(g.isEnabled() && g.getResult().status !=  101){
                rez.add(g.getResult());
            }
        }

        for(TestItem i : this.items){
            // Items are listed even when the test also has groups, provided their status has moved
            // off 101.
            if(i.getResult().status != 101){
                rez.add(i.getResult());
            }
        }

        // Boolean.parseBoolean is true only for "true" in any case, so any other text or null
        // leaves extra data out.
        if(Boolean.parseBoolean(App.getPreference("show_extra_data"))){//add extra data to report
            for(TestEntry e : this.extraData){
                // Empty values, such as those left by reset, are skipped.
                if(e.getValue()!=null && !e.getValue().equals("")){
                    rez.add(new ReportEntry(e.getKey(), e.getValue()));
                }
            }
        }

        return rez;
    }

    /**
     * Puts the test, each group and each item back to 101 with a blank message and no corrective
     * action, and blanks extra values. Enabled flags, sequence and lastRun in preferences are left
     * untouched.
     */
    public void reset(){
        this.setStatus(101);
        for(TestGroup g : this.groups){
            g.setStatus(101);
            g.setMessage("");
            g.setCorrectiveActionTaken(false);
        }
        for(TestItem i : this.items){
            i.setStatus(101);
            i.setMessage("");
            i.setCorrectiveActionTaken(false);
        }

        for(TestEntry e : extraData){
            e.setValue("");
        }
    }

    public static String getStatusName(int status) {
        String ret="";

        // Only four codes have names; 104, 105, 107 and any other value give an empty string.
        switch(status){
            case 101:ret="UNTESTED";  break;
            case 102:ret="PASSED";  break;
            case 103:ret="FAILED";  break;
            case 106:ret="WARNING";  break;
        }
        return ret;
    }
}
