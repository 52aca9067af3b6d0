/*
 * Loads and saves an XML configuration that turns diagnostic tests and sub-tests on or off, sets
 * their parameters and stores several app preferences. It also appends timestamped text to log
 * files with a size cap. ReadConfigTask and WriteConfigTask run readConfig and writeConfig off the
 * UI thread. Before the work they disable a button and show a progress bar; afterwards they
 * restore both and report the outcome in a Snackbar. State is static and shared: the activity
 * references, currentActivity (also used for out-of-space toasts), and the reading and writing
 * flags that make an overlapping call give up. HistoryLogWriter builds a report from the active
 * tests for writeLog, and initDefaults seeds the log preferences.
 */
package com.symbol.selfdiagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static or nested classes, so the class keeps no per-instance state and every
 * caller shares the same flags and references.
 */
public class ConfigManager {

    /**
     * Folder the write tasks save into, shared by all of them: the full WriteConfigTask
     * constructor sets it, and both writeInBackground and the success Snackbar text read it later.
     */
    private static File savedDir=null;
    /**
     * Rebuilt at the start of every read that is not blocked by the reading flag; configFile is
     * set back to null after a successful parse.
     */
    private static File configDir;
    private static File configFile;
    /**
     * Re-entry guards: each is set while the matching read or write runs, and a call that finds it
     * set logs a message and gives up without touching the file.
     */
    private static boolean writing =false;
    private static boolean reading = false;
    /**
     * Weak references, so a task that outlives its screen does not keep the activity in memory;
     * each constructor that takes an activity replaces the single shared reference.
     */
    private static WeakReference<Activity> writeActivity;
    private static WeakReference<Activity> readActivity;
    /**
     * Activity most recently resolved from either reference. writeLog and HistoryLogWriter use it
     * to post toasts, and it keeps its old value when a reference is missing.
     */
    private static Activity currentActivity = null;
    /**
     * Kept so showToast can cancel the previous toast before showing the next one.
     */
    private static Toast toast = null;

    /**
     * Runs readConfig on a worker thread; each widget is optional and is only touched when it is
     * non-null and the activity can still be reached.
     */
    public static class ReadConfigTask extends AsyncTask<String, Long, Boolean>{

        Snackbar snackbar;
        Button button;
        ProgressBar progressBar;

        /**
         * Leaves readActivity as an earlier task set it, so the callbacks use that activity if it
         * is still alive.
         */
        public ReadConfigTask(){}

        /**
         * Registers only the activity: the task then just sends the completion broadcast, with no
         * progress bar, button or Snackbar to update.
         */
        public ReadConfigTask(Activity callingActivity){
            readActivity = new WeakReference<Activity>(callingActivity);
        }

        /**
         * Widgets are stored on this task, but the activity goes into the shared static reference.
         */
        public ReadConfigTask(Activity callingActivity, ProgressBar progressBar, Button button, Snackbar snackbar){
            readActivity = new WeakReference<Activity>(callingActivity);

            this.progressBar = progressBar;
            this.button = button;
            this.snackbar = snackbar;
        }

        /**
         * Runs on the worker thread; the string arguments are passed along, but readConfig takes
         * none of them.
         */
        @Override
        protected Boolean doInBackground(String... params){
            return readInBackground(params);
        }

        protected Boolean readInBackground(String... strings){
           return readConfig();
        }


        /**
         * Called on the UI thread with readConfig's result, which is why widget updates can happen
         * in showResult.
         */
        @Override
        protected void onPostExecute(Boolean result){
            showResult(result);
        }

        protected void showResult(Boolean result){
            // A collected activity makes get return null, which skips all UI work; when the
            // reference itself is missing, currentActivity keeps its previous value.
            if(readActivity !=null){
                currentActivity = readActivity.get();
            }

            if(currentActivity !=null) {
                // The local broadcast "config_complete" goes out for success and failure alike, so
                // a receiver cannot tell the outcome from it.
                Intent intent = new Intent();
                intent.setAction("config_complete");
                LocalBroadcastManager.getInstance(currentActivity.getApplicationContext()).sendBroadcast(intent);

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                if (button != null) {
                    button.setEnabled(true);
                    // Clearing the filter undoes the gray tint that onPreExecute put on the
                    // button.
                    button.getBackground().setColorFilter(null);
                }
                if (snackbar != null) {
                    // The Snackbar is changed in place. Success names the fixed import path on a
                    // black background; failure uses a red background.
                    if (result) {
                        snackbar.setActionTextColor(ContextCompat.getColor(currentActivity, R.color.zebraWhite));
                        snackbar.setText("Configuration import complete:\n /enterprise/usr/configuration.xml");
                        TextView txtView = snackbar.getView().findViewById(R.id.snackbar_text);
                        // Five lines lets the long path wrap instead of being cut off.
                        txtView.setMaxLines(5);
                        txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                        snackbar.show();
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.zebraBlack));
                    } else {
                        snackbar.setActionTextColor(ContextCompat.getColor(currentActivity, R.color.zebraWhite));
                        snackbar.setText("Failed to read configuration file");
                        TextView txtView = snackbar.getView().findViewById(R.id.snackbar_text);
                        txtView.setMaxLines(5);
                        txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                        snackbar.show();
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.zebraRed));
                    }

                }
            }
        }

        /**
         * Runs on the UI thread before the background work: shows the progress bar and disables
         * the button, tinting it gray by multiplying its background colors.
         */
        @Override
        protected void onPreExecute(){
            if(readActivity !=null){
                currentActivity = readActivity.get();
            }
            if(currentActivity !=null) {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);

                if (button != null) {
                    button.setEnabled(false);
                    button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        protected void updateProgress(Long... params){

        }

        @Override
        protected void onProgressUpdate(Long... params){
            updateProgress(params);
        }
    }
    /**
     * Same UI handling as ReadConfigTask, but for saving, and it sends no broadcast when done.
     */
    public static class WriteConfigTask extends AsyncTask<String, Long, Boolean>{

        Snackbar snackbar;
        Button button;
        ProgressBar progressBar;

        /**
         * Leaves savedDir and writeActivity as an earlier task set them.
         */
        public WriteConfigTask(){}

        public WriteConfigTask(Activity callingActivity, ProgressBar progressBar, Button button, Snackbar snackbar){
            writeActivity = new WeakReference<Activity>(callingActivity);

            this.progressBar = progressBar;
            this.button = button;
            this.snackbar = snackbar;
            // Read on the constructing thread, so the target folder is fixed before the task is
            // executed.
            savedDir = App.getExternalDir();
        }

        @Override
        protected Boolean doInBackground(String... params){
            return writeInBackground(params);
        }

        /**
         * Writes to the shared savedDir; the string arguments are not used.
         */
        protected Boolean writeInBackground(String... strings){
            return writeConfig(savedDir);
        }


        @Override
        protected void onPostExecute(Boolean result){
            showResult(result);
        }

        protected void showResult(Boolean result){
            if(writeActivity !=null){
                currentActivity = writeActivity.get();
            }

            if(currentActivity !=null) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                if (button != null) {
                    button.setEnabled(true);
                    button.getBackground().setColorFilter(null);
                }
                if (snackbar != null) {
                    if (result) {
                        snackbar.setActionTextColor(ContextCompat.getColor(currentActivity, R.color.zebraWhite));
                        // The path shown is savedDir plus the file name writeConfig uses, so a
                        // folder /x is reported as /x/configuration.xml.
                        snackbar.setText("Configuration Saved: " + savedDir.getAbsolutePath() + "/configuration.xml");
                        TextView txtView = snackbar.getView().findViewById(R.id.snackbar_text);
                        txtView.setMaxLines(5);
                        txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                        snackbar.show();
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.zebraBlack));
                    } else {
                        snackbar.setActionTextColor(ContextCompat.getColor(currentActivity, R.color.zebraWhite));
                        snackbar.setText("Failed to save configuration file");
                        TextView txtView = snackbar.getView().findViewById(R.id.snackbar_text);
                        txtView.setMaxLines(5);
                        txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                        snackbar.show();
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.zebraRed));
                    }

                }
            }
        }

        @Override
        protected void onPreExecute(){
            if(writeActivity !=null){
                currentActivity = writeActivity.get();
            }
            if(currentActivity !=null) {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);

                if (button != null) {
                    button.setEnabled(false);
                    button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        protected void updateProgress(Long... params){

        }

        @Override
        protected void onProgressUpdate(Long... params){
            updateProgress(params);
        }
    }

    /**
     * Parses the configuration file at a fixed path and applies it as it goes: it persists enabled
     * flags, sets parameter values and stores settings text in App.prefs. It returns true only
     * when the file exists, is non-empty and parses without an exception. Changes applied before a
     * parse failure stay in place.
     */
    public static Boolean readConfig(){

        boolean result = true;

        // A call made while another read holds the flag logs a message and returns false.
        if(!reading) {
            configDir = new File("/enterprise/usr/deviceselftest/");
            configFile = new File(configDir, "configuration.xml");

            reading = true;
            // A zero-length file takes the same branch as a missing one.
            if (configFile.exists() && configFile.length() != 0) {
                try {


                    App.logMessage("Reading from config file: " + "/enterprise/usr/deviceselftest/", true);
                    App.logMessage("Parsing xml config", true);


                    XmlPullParser xmlPullParser;
                    InputStream fileIS;

                    fileIS = new FileInputStream(configFile);

                    xmlPullParser = Xml.newPullParser();
                    // Passing null as the encoding leaves it to the parser to work out the
                    // encoding.
                    xmlPullParser.setInput(fileIS, null);
                    int eventType = xmlPullParser.getEventType();
                    // previousTag holds the name of the last start tag so the TEXT branch knows
                    // which setting the text belongs to; testObj, groupObj and inSubTest track the
                    // enclosing test and sub-test.
                    String previousTag = "";
                    boolean inSubTest = false;
                    DiagnosticTest testObj = null;
                    TestGroup groupObj = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            previousTag = xmlPullParser.getName();
                            // An unknown test name leaves testObj null, so that test's parameters
                            // and sub-tests are skipped until the next test tag.
                            if (xmlPullParser.getName().equalsIgnoreCase("test")) {
                                String testKey = xmlPullParser.getAttributeValue(null, "name");
                                testObj = DiagnosticTest.findTestByKey(testKey);
                                if (testObj != null) {
                                   // Boolean.parseBoolean gives true only for "true" in any letter
                                   // case, so a missing or misspelled enabled attribute disables
                                   // the test.
                                   testObj.persistEnabled(Boolean.parseBoolean(xmlPullParser.getAttributeValue(null, "enabled")), true);
                                   App.logMessage("PARSING TEST - " + testKey + " [ enabled?: " + testObj.isEnabled() + " ]", true);
                                } else {
                                    App.logMessage("Test Object was null: " + testKey, true);
                                }
                            }
                            // inSubTest is set even when no test or group matched, so parameters
                            // inside an unmatched sub-test are dropped rather than applied to the
                            // parent test.
                            if (xmlPullParser.getName().equalsIgnoreCase("sub_test")) {
                                if (testObj != null) {
                                    String groupName = xmlPullParser.getAttributeValue(null, "name");
                                    groupObj = testObj.findGroup(groupName);
                                    if (groupObj != null) {
                                        groupObj.persistEnabled(Boolean.parseBoolean(xmlPullParser.getAttributeValue(null, "enabled")), true);
                                        App.logMessage("PARSING SUB TEST - " + groupObj.getKey() + " [ enabled?: " + groupObj.isEnabled() + " ]", true);
                                    } else {
                                        App.logMessage("SubTest Object was null: " + groupObj , true);
                                    }
                                }
                                inSubTest = true;
                            }
                            if (xmlPullParser.getName().equalsIgnoreCase("parameter")) {
                                // Nesting decides the owner: inside a sub_test the name is looked
                                // up in that group, otherwise in the enclosing test.
                                if (inSubTest) {
                                    if (groupObj != null) {
                                        String parameterName = xmlPullParser.getAttributeValue(null, "name");
                                        TestItem paramObj = groupObj.findItem(parameterName);
                                        if (paramObj != null) {
                                            String paramValue = xmlPullParser.getAttributeValue(null, "value");
                                            if (paramValue != null) {
                                                // Spaces and line feeds are removed anywhere in the
                                                // value, not only at the ends: " 1 0\n" becomes
                                                // "10". Tabs and carriage returns are kept.
                                                paramValue = paramValue.replace(" ", "");
                                                paramValue = paramValue.replace("\n", "");
                                            }
                                            // A value that is absent, or empty after stripping, is
                                            // logged and the item keeps its current value.
                                            if (paramValue != null && !paramValue.replace(" ", "").equals("")) {
                                                paramObj.setUserValue(paramValue);
                                                App.logMessage("PARSING PARAMETER - " + groupObj.getKey() + " > " + paramObj.getKey() + " [ value: " + paramObj.getValue() + " ]", true);
                                            } else {
                                                App.logMessage("Parameter value not valid while parsing ", true);
                                            }
                                        } else {
                                            App.logMessage("Parameter Object was null: "+paramObj+" "+groupObj.getKey()+" > "+parameterName, true);
                                        }
                                    }
                                } else {
                                   // Test-level parameter, reached before any sub_test opens or
                                   // after one has closed.
                                   if(testObj!=null) {
                                       String parameterName = xmlPullParser.getAttributeValue(null, "name");
                                       TestItem paramObj = testObj.findItem(parameterName);
                                       if (paramObj != null) {
                                           String paramValue = xmlPullParser.getAttributeValue(null, "value");
                                           if (paramValue != null) {
                                               paramValue = paramValue.replace(" ", "");
                                               paramValue = paramValue.replace("\n", "");
                                           }
                                           if (paramValue != null && !paramValue.replace(" ", "").equals("")) {
                                               paramObj.setUserValue(paramValue);
                                               App.logMessage("PARSING PARAMETER - " + testObj.getKey() + " > " + paramObj.getKey() + " [ value: " + paramObj.getValue() + " ]", true);
                                           } else {
                                               App.logMessage("Parameter value not valid while parsing ", true);
                                           }
                                       } else {
                                           App.logMessage("Parameter Object was null: "+paramObj+" "+testObj.getKey()+" > "+parameterName, true);
                                       }
                                   }

                                }
                            }
                        }
                        // Settings are element text. Each branch checks previousTag, strips spaces
                        // and line feeds, and stores a non-empty result as a string preference. It
                        // then resets previousTag so whitespace after the element's end tag is not
                        // read as a second value.
                        if (eventType == XmlPullParser.TEXT) {
                            if (previousTag.equalsIgnoreCase("admin_mode")) {
                                String valueStr = xmlPullParser.getText();
                                // An empty element such as <debug></debug> yields no text event,
                                // so any whitespace that follows it arrives here instead, strips
                                // to empty and is logged as invalid.
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("admin_mode", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value", true);
                                }
                                previousTag = "";
                            }
                            // Element name and preference key differ here. status_log_name is
                            // stored as status_file, history_log_name as history_file and
                            // log_file_max_size_mb as history_file_size; writeConfig maps them
                            // back.
                            if (previousTag.equalsIgnoreCase("status_log_name")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("status_file", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value", true);
                                }
                                previousTag = "";
                            }
                            if (previousTag.equalsIgnoreCase("history_log_name")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("history_file", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value read from xml", true);
                                }
                                previousTag = "";
                            }
                            if (previousTag.equalsIgnoreCase("log_file_max_size_mb")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                // The size is stored as the digit string, for example "10", which
                                // writeLog later multiplies by 1024 * 1024. "-5" also parses and
                                // is stored, while a number too large for a long fails the parse
                                // and is not stored.
                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    try {
                                        // only validates that the value is numeric
                                        Long.parseLong(valueStr);
                                        App.logMessage(previousTag + " = " + valueStr + " MB", true);
                                        App.prefs.edit().putString("history_file_size", valueStr).commit();
                                    }catch(NumberFormatException e){
                                        App.logMessage("Max log size in xml not formatted properly, value must be a number greater than or equal to 1\n" +
                                        " max file size will not be modified", true);
                                    }
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value read from xml", true);
                                }
                                previousTag = "";
                            }
                            if (previousTag.equalsIgnoreCase("continue_testing_on_failure")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("continue_testing_on_failure", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value read from xml", true);
                                }
                                previousTag = "";
                            }
                            if (previousTag.equalsIgnoreCase("show_extra_data")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("show_extra_data", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value read from xml", true);
                                }
                                previousTag = "";
                            }
                            if (previousTag.equalsIgnoreCase("close_on_result_acknowledge")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("close_on_result_acknowledge", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value read from xml", true);
                                }
                                previousTag = "";
                            }
                            if (previousTag.equalsIgnoreCase("debug")) {
                                String valueStr = xmlPullParser.getText();
                                valueStr = valueStr.replace(" ", "");
                                valueStr = valueStr.replace("\n", "");

                                if (valueStr != null && !valueStr.replace(" ", "").equals("")) {
                                    App.logMessage(previousTag + " = " + valueStr, true);
                                    App.prefs.edit().putString("debug", valueStr).commit();
                                } else {
                                    App.logMessage(previousTag + " " + "invalid value read from xml", true);
                                }
                                previousTag = "";
                            }

                        }
                        // Closing tags clear the context: after </sub_test> parameters attach to
                        // the test again, and after </test> they are ignored until the next test
                        // opens.
                        if (eventType == XmlPullParser.END_TAG) {
                            if (xmlPullParser.getName().equalsIgnoreCase("test"))
                                testObj = null;
                            if (xmlPullParser.getName().equalsIgnoreCase("sub_test")) {
                                inSubTest = false;
                                groupObj = null;
                            }
                        }
                        eventType = xmlPullParser.next();
                    }
                    fileIS.close();

                    // Cleared after a successful parse; the next read creates it again.
                    configFile = null;
                } catch (FileNotFoundException fileErr) {
                    fileErr.printStackTrace();
                    result = false;
                } catch (XmlPullParserException xmlError) {
                    xmlError.printStackTrace();
                    result = false;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    result = false;
                } catch (Exception ex){
                    ex.printStackTrace();
                    result = false;
                }
            } else {
                // These two preferences are overwritten each time the file is missing or empty; no
                // other setting is touched in this case.
                App.prefs.edit().putString("show_extra_data", "true").commit();
                App.prefs.edit().putString("admin_mode", "true").commit();
                App.logMessage("config file not found at: " + configDir.toString()+"/configuration.xml", true);
                result = false;
            }

            reading = false;
        } else {
            App.logMessage("Config File Read in Progress, canceling this attempt", true);
            result = false;
        }

        return result;
    }

    /**
     * Writes the current preferences and every test from DiagnosticTest.getTests to
     * savedDir/configuration.xml in the element layout readConfig parses, so a saved file can be
     * imported again. Any existing file's contents are replaced. The call returns false on an
     * exception during the write.
     */
    public static Boolean writeConfig(File savedDir) {
        boolean result = true;

        if(!writing) {

            App.logMessage("Writing config file to: " + savedDir.getAbsolutePath(), true);

            // If the folder cannot be made, createNewFile below throws IOException and the call
            // returns false.
            if(!savedDir.exists())
                savedDir.mkdirs();
            File configFile = new File(savedDir, "configuration.xml");

            writing = true;
            try {
                configFile.createNewFile();
                // Passing false as ownerOnly makes the file readable by every user, not just the
                // owner.
                configFile.setReadable(true,false);

                FileOutputStream fos = new FileOutputStream(configFile);

                XmlSerializer xmlSerializer = Xml.newSerializer();

                xmlSerializer.setOutput(fos, "UTF-8");
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.comment("Created by DeviceSelfTest V.2.1.0.12");
                xmlSerializer.startTag("", "configuration");
                xmlSerializer.startTag("", "settings");

                xmlSerializer.startTag("", "admin_mode");
                String admin_mode = App.getPreference("admin_mode");
                // For the five on/off settings a null preference is written as "false", so the
                // element never carries empty text from a missing key.
                if(admin_mode == null || admin_mode == "")
                    admin_mode = "false";
                xmlSerializer.text(admin_mode);
                xmlSerializer.endTag("", "admin_mode");

                xmlSerializer.startTag("", "continue_testing_on_failure");
                String continue_on_fail = App.getPreference("continue_testing_on_failure");
                if(continue_on_fail == null || continue_on_fail == "")
                    continue_on_fail = "false";
                xmlSerializer.text(continue_on_fail);
                xmlSerializer.endTag("", "continue_testing_on_failure");

                xmlSerializer.startTag("", "show_extra_data");
                String show_extra = App.getPreference("show_extra_data");
                if(show_extra == null || show_extra == "")
                    show_extra = "false";
                xmlSerializer.text(show_extra);
                xmlSerializer.endTag("", "show_extra_data");

                xmlSerializer.startTag("", "debug");
                String isDebug = App.getPreference("debug");
                if(isDebug == null || isDebug == "")
                    isDebug = "false";
                xmlSerializer.text(isDebug);
                xmlSerializer.endTag("", "debug");

                xmlSerializer.startTag("", "close_on_result_acknowledge");
                String close_on_ack = App.getPreference("close_on_result_acknowledge");
                if(close_on_ack == null || close_on_ack == "")
                    close_on_ack = "false";
                xmlSerializer.text(close_on_ack);
                xmlSerializer.endTag("", "close_on_result_acknowledge");

                // The three log settings have no fallback here; initDefaults stores values for
                // these keys when they are null, so calling it earlier gives them content.
                xmlSerializer.startTag("", "status_log_name");
                xmlSerializer.text(App.getPreference("status_file"));
                xmlSerializer.endTag("", "status_log_name");

                xmlSerializer.startTag("", "history_log_name");
                xmlSerializer.text(App.getPreference("history_file"));
                xmlSerializer.endTag("", "history_log_name");

                xmlSerializer.startTag("", "log_file_max_size_mb");
                xmlSerializer.text(App.getPreference("history_file_size"));
                xmlSerializer.endTag("", "log_file_max_size_mb");

                xmlSerializer.endTag("", "settings");
                xmlSerializer.startTag("", "tests");

                // Each test is written with its own parameters first and then its sub-tests.
                // readConfig uses the nesting, not this order, to decide where a parameter
                // belongs.
                List<DiagnosticTest> allTests = DiagnosticTest.getTests();
                for (DiagnosticTest test : allTests) {
                    xmlSerializer.startTag("", "test")
                            .attribute("", "name", test.getKey())
                            .attribute("", "enabled", String.valueOf(test.isEnabled()));
                    if (test.getItems()!=null && test.getItems().size() > 0) {
                        for (TestItem param : test.getItems()) {
                            xmlSerializer.startTag("", "parameter")
                                    .attribute("", "name", param.getKey())
                                    .attribute("", "value", String.valueOf(param.getValue()));
                            xmlSerializer.endTag("", "parameter");
                        }
                    }
                    if (test.getGroups() != null && test.getGroups().size() > 0) {
                        for (TestGroup subTest : test.getGroups()) {
                            xmlSerializer.startTag("", "sub_test")
                                    .attribute("", "name", subTest.getKey())
                                    .attribute("", "enabled", String.valueOf(subTest.isEnabled()));
                            for (TestItem param : subTest.getItems()) {
                                xmlSerializer.startTag("", "parameter")
                                        .attribute("", "name", param.getKey())
                                        .attribute("", "value", String.valueOf(param.getValue()));
                                xmlSerializer.endTag("", "parameter");
                            }
                            xmlSerializer.endTag("", "sub_test");
                        }
                    }
                    xmlSerializer.endTag("", "test");

                }
                xmlSerializer.endTag("", "tests");
                xmlSerializer.endTag("", "configuration");
                xmlSerializer.endDocument();

                // endDocument closes open tags and flushes the serializer, so closing the stream
                // afterwards leaves the whole document on disk.
                fos.close();

                writing = false;

                App.logMessage("Config File Write Complete", true);

            } catch (IOException e) {
                // Both catches clear writing and return false at once, so a failed write does not
                // block the next attempt.
                writing = false;
                result = false;
                App.logMessage("Config File Write Failed: " + e.getMessage(), true);
                e.printStackTrace();
                return false;
            }
            catch (Exception e) {
                writing = false;
                result = false;
                App.logMessage("Config File Write Failed: " + e.getMessage(), true);
                e.printStackTrace();
                return false;
            }
        }else{
            // The overlapping call returns result, still true here, without writing; readConfig
            // returns false in the same situation.
            App.logMessage("Config File Write in Progress, canceling this attempt", true);
            return result;
        }

        return result;
    }

    /**
     * Creates the fixed configuration folder when it is missing. It then stores defaults for the
     * log file names and size only where the preference is null or empty, so imported values
     * survive.
     */
    public static void initDefaults(Context context){
        String dir = "/enterprise/usr/deviceselftest/";

        File savedDir = new File(dir);
        if(!savedDir.exists()) {
            savedDir.mkdirs();

            try {
                // Permissions are applied only to a folder that was just created; if this fails,
                // the error is printed and the defaults are still set.
                App.setFullPermissions(dir);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(App.getPreference("status_file") ==null || App.getPreference("status_file")==""){
            App.logMessage("Defaulting status_file to status.log", true);
            App.prefs.edit().putString("status_file", "status.log").commit();
        }
        if(App.getPreference("history_file") ==null || App.getPreference("history_file")==""){
            App.logMessage("Defaulting history_file to history.log", true);
            App.prefs.edit().putString("history_file", "history.log").commit();
        }
        if(App.getPreference("history_file_size") ==null || App.getPreference("history_file_size")==""){
            App.logMessage("Defaulting history_file_size to 25 MB", true);
            // "25" counts megabytes, matching writeLog's 26214400-byte fallback (25 * 1024 *
            // 1024).
            App.prefs.edit().putString("history_file_size", "25").commit();
        }
    }
    /**
     * Appends one line, made of the timestamp, " - " and the message, to logName in logFolder,
     * first moving an oversized file to a backup. When free storage is at or below 3,000,000 bytes
     * nothing is written. IOExceptions are swallowed; other exceptions are logged.
     */
    public static void writeLog(String sMessage, String logName, File logFolder) {
        long maxLogSize = 26214400; //25 megs file size default.
        long storageSpace = App.getAvailableStorageBytes();
        long minStorageSpace = 3000000;
        if(storageSpace <=minStorageSpace){
            // The warning needs a remembered activity and must be posted to the UI thread, since
            // writeLog is also called from HistoryLogWriter's thread.
            if(currentActivity!=null){
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("No Space left on device to write status log file ");
                    }
                });
            }
        }else {
            //check to see if a file size was defined in the prefs.
            if (App.getPreference("history_file_size") != null && App.getPreference("history_file_size") != "")
                try {
                    App.getPreference("history_file_size");
                    // The preference is in megabytes: "10" gives 10 * 1024 * 1024 = 10485760
                    // bytes. A non-numeric value keeps the 25 MB default.
                    maxLogSize = Long.parseLong(App.getPreference("history_file_size")) * 1024 * 1024;
                }catch(NumberFormatException e ){
                    App.logMessage("Configured max log size is not formatted properly, value must be a number greater than or equal to 1\n" +
                    " falling back to default 25m file size limit",false);
                }

            // move an oversized log to a backup file and start a new one
            File myLogFile = new File(logFolder, logName);
            // File.length returns 0 for a missing file, so a new log never rotates. After the
            // rename a fresh file object under the old name receives the line.
            if (myLogFile.length() > maxLogSize) {
                App.logMessage("Log file size exceeded " + maxLogSize + " bytes, moving log to backup", false);
                // replace removes every ".log" in the name: history.log becomes
                // history_backup.log, while status.txt becomes status.txt_backup.log.
                myLogFile.renameTo(new File(logFolder, logName.replace(".log", "") + "_backup.log"));
                myLogFile = new File(logFolder, logName);
            }
            try {
                if (!myLogFile.exists())
                    myLogFile.createNewFile();

                myLogFile.setReadable(true,false);

                // The true flag opens the file in append mode, so earlier entries are kept.
                FileOutputStream os = new FileOutputStream(myLogFile, true);
                OutputStreamWriter writer = new OutputStreamWriter(os);

                writer.append(timestamp() + " - " + sMessage + "\n");

                writer.close();
                os.close();

            } catch (IOException ioe) {
                ioe.getMessage();
            } catch (Exception e) {
                e.getMessage();

                App.logMessage("Run Log Write Failed: " + e.getMessage(), true);
            }
        }
    }
    /**
     * Must run on the UI thread, which is why both callers post it through runOnUiThread.
     * Cancelling the last toast keeps repeated warnings from queueing up.
     */
    private static void showToast(String message){
        if (toast!=null) toast.cancel();

        toast = Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uses the default date and time style for the device locale, so the log line format follows
     * device settings.
     */
    private static String timestamp(){
        return DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
    }
    /**
     * Thread that writes one history report for App.activeTests to the log named by the
     * history_file preference in logDirectory. The report reflects the tests' state when run
     * executes.
     */
    public static class HistoryLogWriter extends Thread{

        private File logDirectory;
        HashMap<String,Boolean> buttonResults;
        /**
         * Fetched when the writer is created, and read in run for per-button results.
         */
        DiagnosticState buttonStore = DiagnosticState.getInstance();

        public HistoryLogWriter(File logDirectory){
            this.logDirectory = logDirectory;
        }

        @Override
        public void run(){
            StringBuilder historyMessage = new StringBuilder();
            long storageSpace = App.getAvailableStorageBytes();
            long minStorageSpace = 3000000;
            // Same free-space threshold as writeLog, checked first so no report is built when it
            // would be dropped.
            if(storageSpace<=minStorageSpace){
                if(currentActivity!=null){
                    currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("No Space left on device to write history log file");
                        }
                    });
                }
            }else {
                try{
                    // Header lines identify the device by serial, model and build id.
                    historyMessage.append("-------------------------------------------\n");
                    historyMessage.append("Device Serial#: " + Build.SERIAL +"\n");
                    historyMessage.append("Device Model#: " + Build.MODEL +"\n");
                    historyMessage.append("Device Build#: " + Build.ID+"\n\n");
                    for(DiagnosticTest test :App.activeTests){
                        // A test with status 107 and the summary "WWAN Tests" or "Audio Test" gets
                        // a fixed passed line in addition to any entries it has.
                        if(test.getStatus()==107 &&
                                test.getSummary().equalsIgnoreCase("WWAN Tests")){
                            historyMessage.append(test.getSummary() + " - Last Run: " + test.getLastRun()+"\n");
                            historyMessage.append("\t" + test.getSummary() + ": "+"[PASSED]"+"WAN not Supported"+"\n");
                        }
                        if(test.getStatus()==107 &&
                                test.getSummary().equalsIgnoreCase("Audio Test")){
                            historyMessage.append(test.getSummary() + " - Last Run: " + test.getLastRun()+"\n");
                            historyMessage.append("\t" + test.getSummary() + ": "+"[PASSED]"+"Audio not Supported"+"\n");
                        }
                        // The heading with the last run time is written only for tests that have
                        // report entries.
                        if(test.getReportEntries().size()!=0)
                            historyMessage.append(test.getSummary() + " - Last Run: " + test.getLastRun()+"\n");

                        // Entries are written by kind. Kind 3 gives name, bracketed status name
                        // and message; for BUTTONTEST that line is preceded by one PASS or FAIL
                        // line per button. Kind 1 uses the same layout, except that names
                        // containing "functional" or "Discoverable" get a fixed combined label.
                        // Kind 2 gives label: value.
                        for (ReportEntry res : test.getReportEntries()) {
                            if (res.kind == 3) {
                                if(res.name.equalsIgnoreCase("BUTTONTEST")){
                                    buttonResults = buttonStore.getResultMap();
                                    if(buttonResults != null){
                                        for (Map.Entry<String, Boolean> entry : buttonResults.entrySet()) {
                                            // Only a value whose text is "true" gives PASS;
                                            // buttons appear in the map's iteration order.
                                            historyMessage.append("\t" +entry.getKey().toString()+ ": " + "[" +(entry.getValue().toString().equalsIgnoreCase("true")?"PASS":"FAIL")+ "]" + "\n");
                                        }
                                    }else {
                                        historyMessage.append("\t"+"Buttons are invalid "+ "\n");
                                    }
                                }
                                historyMessage.append("\t" + res.name + ": " + "[" + DiagnosticTest.getStatusName(res.status) + "]" + res.message + "\n");

                            }
                            if (res.kind == 1) {
                                // contains is case-sensitive, so "Non-functional" matches this
                                // branch but "Functional" does not.
                                if(res.name.contains("functional")){
                                    historyMessage.append("\tFunctional/Non-Functional: " + "[" + DiagnosticTest.getStatusName(res.status) + "]" + res.message + "\n");
                                }
                                else if(res.name.contains("Discoverable")){
                                    historyMessage.append("\tDiscoverable/Connectable: " + "[" + DiagnosticTest.getStatusName(res.status) + "]" + res.message + "\n");
                                }
                                else {
                                    historyMessage.append("\t" + res.name + ": " + "[" + DiagnosticTest.getStatusName(res.status) + "]" + res.message + "\n");
                                }
                            }
                            if(res.kind == 2){
                                historyMessage.append("\t" + res.label + ": " + res.value + "\n");
                            }
                        }
                    }
                    historyMessage.append("\n");
                    // writeLog repeats the free-space check and handles rotation; the whole report
                    // is appended as one entry with a single timestamp.
                    writeLog(historyMessage.toString(), App.getPreference("history_file"), logDirectory);
                    App.logMessage("Run Log Write Complete", false);
                }catch(Exception e){
                    App.logMessage("Run Log Write Failed: " + e.getMessage(), true);
                }
            }
        }
    }
}
