/*
 * Runs the built-in hardware tests as an AsyncTask. onPreExecute runs on the UI thread and
 * prepares every tester: it refreshes the battery reading, starts Bluetooth, registers the Wi-Fi
 * receivers and starts phone-state listening. doInBackground walks the registered tests and drives
 * the enabled Bluetooth and Wi-Fi tests. onPostExecute then passes each enabled test's result
 * intent to DiagnosticTest.processResults with history recording, stops the disabled Bluetooth and
 * Wi-Fi testers, and finally starts a HistoryLogTask.
 */
package com.symbol.selfdiagnostics;

import android.content.Context;
import android.os.AsyncTask;

public class TestRunner extends AsyncTask<String, Void, String> {
    Context context;
    BatteryInspector batteryTester;
    BluetoothTest bluetoothTester;
    WifiDiagnostics wifiTester;
    PhoneStateChecker wwanTester;

    public TestRunner(Context context, BatteryInspector batteryInspector,
                      BluetoothTest bluetoothTest,
                      WifiDiagnostics wifiDiagnostics,
                      PhoneStateChecker phoneStateChecker){
        this.context=context;
        this.batteryTester=batteryInspector;
        this.bluetoothTester=bluetoothTest;
        this.wifiTester=wifiDiagnostics;
        this.wwanTester=phoneStateChecker;

    }

    protected  String runTests(String... params) {
        // Tests run in registration order, and each is wrapped in try/catch so one exception
        // doesn't stop the rest. Battery and WWAN need no background step here.
        for(DiagnosticTest t : DiagnosticTest.getTests()){

            try {
                if (t.isEnabled()) {
                    if (t.getKey().equalsIgnoreCase("BLUETOOTHTEST"))
                        bluetoothTester.runPowerCycleTest(this);

                    if (t.getKey().equalsIgnoreCase("WIFITEST")) {
                        // Wi-Fi's enabled state is saved before the test so finishTests can tell
                        // whether it changed. The 5-second pause lets the Bluetooth power cycle
                        // settle first.
                        App.wifiRadioPreTestState=wifiTester.getWifiManager().isWifiEnabled();
                        try {
                            App.logMessage("Waiting for Bluetooth test to complete ", false);
                            Thread.sleep(5 * 1000);//wait for bluetooth to settle;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        wifiTester.runTest(this);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return "";
    }


    protected void finishTests(String result){

        // Each result is matched through the test's stored sequence id, so it lands only on a test
        // that was also registered as active.
        for(DiagnosticTest t : DiagnosticTest.getTests()){
            if(t.isEnabled()){
                if(t.getKey().equalsIgnoreCase("BATTERYTEST")){
                    DiagnosticTest.processResults(batteryTester.buildResultIntent(), DiagnosticTest.findTestByKey("BATTERYTEST").getSequence(),true);
                }
                if(t.getKey().equalsIgnoreCase("BLUETOOTHTEST")){
                    bluetoothTester.stop();
                    DiagnosticTest.processResults(bluetoothTester.buildResultIntent(), DiagnosticTest.findTestByKey("BLUETOOTHTEST").getSequence(),true);
                }
                if(t.getKey().equalsIgnoreCase("WIFITEST")){
                    // When the radio's state differs from the one saved before the test,
                    // startRadioTest runs again before the receivers are unregistered.
                    if(wifiTester.getWifiManager().isWifiEnabled()!=App.wifiRadioPreTestState)
                        wifiTester.startRadioTest(this);
                    try{
                        App.logMessage("Waiting for ResetTest to complete ", false);
                        Thread.sleep(500);//give 1/2 second for wifi to settle;
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    wifiTester.unregisterReceivers();
                    DiagnosticTest.processResults(wifiTester.buildResultIntent(), DiagnosticTest.findTestByKey("WIFITEST").getSequence(),true);
                }else if(t.getKey().equalsIgnoreCase("WWANTEST")){
                    this.wwanTester.evaluateResults();
                    DiagnosticTest.processResults(wwanTester.buildResultIntent(), DiagnosticTest.findTestByKey("WWANTEST").getSequence(),true);
                }
            }else if(t.getKey().equalsIgnoreCase("BLUETOOTHTEST")){
                // onPreExecute started these testers even for disabled tests, so they are stopped
                // or unregistered here.
                bluetoothTester.stop();
            }else if(t.getKey().equalsIgnoreCase("WIFITEST")){
                wifiTester.unregisterReceivers();
            }
        }
        // Started only after every enabled test's result has been processed.
        new HistoryLogTask(App.getExternalDir()).execute();
    }

    @Override
    protected void onPreExecute(){
        batteryTester.refresh();
        bluetoothTester.start();
        wifiTester.register();
        wwanTester.startListening();
    }

    @Override
    protected String doInBackground(String... params) {
        return runTests(params);
    }

    @Override
    protected void onPostExecute(String result) {
finishTests(result);
    }


}
