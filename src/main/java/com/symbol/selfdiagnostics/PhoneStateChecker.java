/*
 * Collects telephony readings (SIM, voice service, data connection, network type, signal strength,
 * phone number and device ID) and packs them into a result Intent. getInstance stores the context
 * and the three report flags in static fields and returns one shared object. startListening must
 * run next: it fetches the TelephonyManager and registers the two listeners that keep serviceState
 * and the signal reading current. evaluateResults then copies each reading into fields and turns
 * them into pass/fail codes, and buildResultIntent copies those fields into extras, so it should
 * follow evaluateResults.
 */
package com.symbol.selfdiagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

public class PhoneStateChecker {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PhoneStateChecker instance;

    private TelephonyManager telephonyManager = null;
    private SignalStrengthListener signalListener;

    /**
     * Static and replaced on every getInstance call, so the latest caller's context is used for
     * system services and string lookups.
     */
    private static Context appContext;

    private int simResult;              //102 (pass) or 103 (fail)
    private String simStateText;

    private int voiceResult;            //102 (pass) or 103 (fail)
    private String voiceStateText;

    private int dataResult;             //102 (pass) or 103 (fail)
    private String dataStateText;

    private String wanType;
    private int signalStrength;

    private String phoneNumber;
    private String deviceId;


    /**
     * Static flags that decide which result groups buildResultIntent adds; each getInstance call
     * overwrites them, even when it returns the existing instance.
     */
    private static boolean reportSim = false;
    private static boolean reportVoice = false;
    private static boolean reportData = false;

    /**
     * Last state code delivered to serviceStateListener, turned into text by getVoiceState.
     */
    int serviceState;

    /**
     * The context and flags are stored before the null check, so a second call with different
     * flags changes what the existing instance reports.
     */
    public static PhoneStateChecker getInstance(Context context, boolean sim, boolean voice, boolean data) {
        appContext = context;

        reportSim = sim;
        reportVoice = voice;
        reportData = data;

        if (instance == null) {
            instance = new PhoneStateChecker();
        }
        return instance;
    }

    /**
     * Maps a network type code to a label by array index; for example 13 gives "LTE" and 2 gives
     * "EDGE". Any code below 0 or above 15 gives "Not Found".
     */
    private static String networkTypeName(int type) {
        String[] networkTypeNames = {"Not Available", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A",
            "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP"};
        return ((type >=0 && type <= 15) ? networkTypeNames[type] : "Not Found");
    }

    /**
     * Must run before any getter that uses telephonyManager, which is only assigned here. A signal
     * listener left from an earlier call is unregistered with LISTEN_NONE before it is replaced,
     * so repeated calls do not leave two signal listeners writing readings.
     */
    public void startListening() {
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (signalListener != null)
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        signalListener = new SignalStrengthListener(telephonyManager);
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }



    /**
     * Evaluate the data that has been collected by the diagnostics and update
     * the textual info that will be sent back to the caller
     * */
    public void evaluateResults() {

        // Readings are taken only for phone type code 102; otherwise the text fields keep their
        // earlier values, which are null on a fresh instance.
        if (App.getPhoneTypeCode() == 102) {
            simStateText = getSimState();
            voiceStateText = getVoiceState();
            dataStateText = getDataState();
            wanType = getNetworkType();
            signalStrength = getSignalStrength();
            phoneNumber = getPhoneNumber();
            deviceId = getDeviceId();
        }

        // Reduces the number to a category: any non-blank value other than "unknown" gives
        // "Valid", the literal "unknown" gives "Unknown", and null or blank gives "Invalid". The
        // raw number is not kept after this.
        if((phoneNumber != null) && (!phoneNumber.trim().isEmpty()) && !phoneNumber.equals("unknown")) {
            phoneNumber = "Valid";
        } else if ("unknown".equals(phoneNumber)) {
            phoneNumber = "Unknown";
        } else {
            phoneNumber = "Invalid";
        }

        // Same reduction for the device ID, with no "Unknown" case: null or blank gives "Invalid".
        if((deviceId != null) && (!deviceId.trim().isEmpty())) {
            deviceId = "Valid";
        } else {
            deviceId = "Invalid";
        }

        // SIM passes only on "Present", data passes when connecting or connected, and voice passes
        // only when in service. The checks compare against the same resource strings that
        // getDataState and getVoiceState return, so a change to one side needs the same change on
        // the other.
        if (App.getPhoneTypeCode() == 102) {
            //record SIM state
            if (simStateText.equalsIgnoreCase("Present")) {
                simResult = 102;
            } else {
                simResult = 103;
            }
            //record data state
            if ((dataStateText.equalsIgnoreCase(appContext.getResources().getString(R.string.data_connecting)))
                    || (dataStateText.equalsIgnoreCase(appContext.getResources().getString(R.string.data_connected)))) {
                dataResult = 102;
            } else {
                dataResult = 103;
            }
            //record voice state
            if (voiceStateText.equalsIgnoreCase(appContext.getResources().getString(R.string.state_in_service))) {
                voiceResult = 102;
            } else {
                voiceResult = 103;
            }
        } else {
            // Without phone type code 102, all three results fail.
            simResult = 103;
            dataResult = 103;
            voiceResult = 103;
        }
    }

    //
    //
    //  Reporting voice state
    //
    //
    private PhoneStateListener serviceStateListener = new PhoneStateListener() {
        // Only the state code is kept; getVoiceState turns it into text when evaluateResults runs.
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            PhoneStateChecker.this.serviceState = serviceState.getState();
        }
    };

    /**
     * Looks up the label for the stored state in appContext's resources; any code other than the
     * four listed gives the unknown_voice string.
     */
    public String getVoiceState() {
        String stateStr;
        switch(serviceState) {
            case ServiceState.STATE_IN_SERVICE:
                stateStr = appContext.getResources().getString(R.string.state_in_service);
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                stateStr = appContext.getResources().getString(R.string.state_out_of_service);
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                stateStr = appContext.getResources().getString(R.string.state_emergency_only);
                break;
            case ServiceState.STATE_POWER_OFF:
                stateStr = appContext.getResources().getString(R.string.state_power_off);
                break;
            default:
                stateStr = appContext.getResources().getString(R.string.unknown_voice);
                break;
        }

        return stateStr;
    }

    //
    //
    // Reporting data state
    //
    //
    public String getDataState() {
        String stateStr;
        // Reads the data state at call time rather than from a listener; any code other than the
        // four listed gives the unknown_data string.
        switch (telephonyManager.getDataState()) {
            case TelephonyManager.DATA_DISCONNECTED:
                stateStr = appContext.getResources().getString(R.string.data_disconnected);
                break;
            case TelephonyManager.DATA_CONNECTING:
                stateStr = appContext.getResources().getString(R.string.data_connecting);
                break;
            case TelephonyManager.DATA_CONNECTED:
                stateStr = appContext.getResources().getString(R.string.data_connected);
                break;
            case TelephonyManager.DATA_SUSPENDED:
                stateStr = appContext.getResources().getString(R.string.data_suspended);
                break;
            default:
                stateStr = appContext.getResources().getString(R.string.unknown_data);
                break;
        }

        return stateStr;
    }

    //
    //
    //  Reporting SIM state
    //
    //
    public String getSimState() {
        String stateStr;
        // Only SIM_STATE_READY gives "Present", the one value evaluateResults treats as a pass;
        // states such as a PIN-locked SIM fall into "Unknown".
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                stateStr = "Present";
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                stateStr = "Absent";
                break;
            default:
                stateStr = "Unknown";
                break;
        }
        return stateStr;
    }

    //
    //
    //  Reporting Network type and state
    //
    //
    public String getNetworkType() {
        return networkTypeName(telephonyManager.getNetworkType());
    }


    /**
     * Returns the signal listener's latest reading, which is -1 until its first callback; the
     * listener exists only after startListening.
     */
    public int getSignalStrength() {
        return signalListener.getSignalStrength();
    }


    private class SignalStrengthListener extends PhoneStateListener {

        private TelephonyManager telephony = null;
        /**
         * Last reading in dBm; starts at -1 and keeps its previous value when a callback throws or
         * the phone type is neither CDMA nor GSM.
         */
        private int signalDbm = -1;


        public SignalStrengthListener(TelephonyManager telephony) {
            this.telephony = telephony;
        }

        public int getSignalStrength() {
            return signalDbm;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Any exception, such as the text form having fewer than ten fields or a non-numeric
            // tenth field, is printed and leaves signalDbm unchanged.
            try {

                if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    // The CDMA reading is already in dBm, so -90 is stored as -90.
                    signalDbm = signalStrength.getCdmaDbm();

                } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

                    int networkType = telephony.getNetworkType();

                    // For LTE on a GSM-type phone, Android Q and later read the first entry of
                    // getCellSignalStrengths; a null or empty list leaves the old value.
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                            if (cellSignalStrengths != null && cellSignalStrengths.size() > 0) {
                                signalDbm = cellSignalStrengths.get(0).getDbm();
                            }
                        } else {
                            // Older releases: take the LTE value from the tenth field of SignalStrength's text form
                            signalDbm = Integer.parseInt(signalStrength.toString().split(" ")[9]);
                        }
                    } else {
                        // Non-LTE GSM: converts the ASU reading to dBm as 2 × ASU − 113; for
                        // example ASU 20 gives 40 − 113 = −73 dBm.
                        signalDbm = (signalStrength.getGsmSignalStrength() * 2) - 113;
                    }

                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Any exception leaves the result null, which evaluateResults turns into "Invalid".
     */
    public String getPhoneNumber() {
        String phoneNumber = null;
        try {
            phoneNumber = telephonyManager.getLine1Number();
        }catch (Exception e){
            e.getMessage();
        }
        return phoneNumber;
    }



    /**
     * Any exception leaves the result null, which evaluateResults turns into "Invalid".
     */
    public String getDeviceId() {
        String deviceId = null;
        try {
            deviceId = telephonyManager.getDeviceId();
        }catch (Exception e){
            e.getMessage();
        }
        return deviceId;
    }



    /**
     * Build the data intent that will store the result information that will be sent back to the caller
     * @return data
     * */
    public Intent buildResultIntent() {

        // Reads the fields set by evaluateResults, so that method must run first for the extras to
        // hold current values.
        Intent data = new Intent();

        if (App.getPhoneTypeCode() == 102) {
            if((wanType != null) && (!wanType.isEmpty())) {
                data.putExtra("WAN_TYPE_INFO", wanType);
            } else {
                data.putExtra("WAN_TYPE_INFO", "Not Available");
            }

            // A reading of 85 is reported as "Unknown". Otherwise an absent SIM, checked live
            // through getSimState, gives "Not Applicable", and any other reading gets a dBm
            // suffix: -73 becomes "-73dBm".
            if (signalStrength == 85) {
                data.putExtra("SIGNAL_STRENGTH_INFO", "Unknown");
            } else if (getSimState().equals("Absent")) {
                data.putExtra("SIGNAL_STRENGTH_INFO", "Not Applicable");
            } else {
                data.putExtra("SIGNAL_STRENGTH_INFO", signalStrength + "dBm");
            }
            // After evaluateResults this field holds "Valid", "Unknown" or "Invalid", never the
            // number itself.
            if((phoneNumber != null) && (!phoneNumber.isEmpty())) {
                data.putExtra("PHONE_NUMBER_INFO", phoneNumber);
            } else {
                data.putExtra("PHONE_NUMBER_INFO", "Unknown");
            }
            // Holds "Valid" or "Invalid" after evaluateResults.
            data.putExtra("DEVICE_ID_INFO", deviceId);

            // Each group is added only when the latest getInstance call set its flag; the
            // corrective-action extra is always false.
            if(reportSim) {
                data.putExtra("SIM_STATE_RESULT", simResult);
                data.putExtra("SIM_STATE_CORRECTIVE_ACTION_TAKEN", false);
                data.putExtra("SIM_STATE_RESULT_STRING", simStateText);
            }

            if(reportVoice) {
                data.putExtra("VOICE_STATE_RESULT", voiceResult);
                data.putExtra("VOICE_STATE_CORRECTIVE_ACTION_TAKEN", false);
                data.putExtra("VOICE_STATE_RESULT_STRING", voiceStateText);
            }

            if(reportData) {
                data.putExtra("DATA_STATE_RESULT", dataResult);
                data.putExtra("DATA_STATE_CORRECTIVE_ACTION_TAKEN", false);
                data.putExtra("DATA_STATE_RESULT_STRING", dataStateText);
            }
        } else {
            // Other phone types get only TEST_RESULT 107, with no readings.
            data.putExtra("TEST_RESULT", 107);
        }

        return data;
    }
}
