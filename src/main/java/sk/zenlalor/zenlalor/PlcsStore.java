/*
 * Stores the PLC list and the service list as serialized strings in SharedPreferences, together
 * with the credentials name they were saved under. savePlcs writes all three keys in one commit.
 * loadPlcs reads them back and returns a store only when both lists deserialize and the stored
 * name matches the current one; otherwise it returns null. clearPlcs removes all three keys and
 * raises the static cleared flag. getUpdatedList carries user visibility and renamed names from an
 * old service list onto a freshly received one.
 */
package sk.zenlalor.zenlalor;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Storage for Plcs and services - should serialize/deserialize from/to SharedPreferences
 */
public class PlcsStore {
    private final ArrayList<Plc> mPlcs;
    private final ArrayList<PlcService> mPlcServices;

    private static final String PLCS_KEY = "plcs";
    private static final String PLCS_SERVICES_KEY = "plc_services";
    /**
     * credentials_name
     */
    private static final String CREDENTIALS_NAME = "crd_name";

    /**
     * Set to true by SettingsActivity after each save; nothing in this class resets it.
     */
    public static boolean changed;

    /**
     * Raised by clearPlcs; nothing in this class resets it.
     */
    public static boolean cleared;

    /**
     * Private, so instances come only from loadPlcs.
     */
    private PlcsStore(ArrayList<Plc> plcs, ArrayList<PlcService> plcServices) {
        this.mPlcs = plcs;
        this.mPlcServices = plcServices;
    }

    /**
     * Writes both lists and the credentials name in one synchronous commit, so a later loadPlcs
     * reads them as one matching set.
     */
    public static void savePlcs(SharedPreferences prefs, String credentialsName, ArrayList<Plc> plcs, ArrayList<PlcService> plcServices) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PLCS_KEY, plcsToString(plcs));
        editor.putString(PLCS_SERVICES_KEY, plcServicesToString(plcServices));
        editor.putString(CREDENTIALS_NAME, credentialsName);
        editor.commit();
    }

    public static void clearPlcs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null to putString removes the key, so a later loadPlcs finds no stored name and
        // returns null.
        editor.putString(PLCS_KEY, null);
        editor.putString(PLCS_SERVICES_KEY, null);
        editor.putString(CREDENTIALS_NAME, null);
        cleared = true;
        editor.commit();
    }

    private static String plcServicesToString(ArrayList<PlcService> plcServices) {
        String ret = null;
        try {
            ret = ObjectSerializer.serialize(plcServices);
        } catch (IOException e) {
            // On failure the trace is printed and null is returned, which savePlcs then stores as
            // a removed key.
            e.printStackTrace();
        }
        return ret;
    }

    private static String plcsToString(ArrayList<Plc> plcs) {
        String ret = null;
        try {
            ret = ObjectSerializer.serialize(plcs);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static PlcsStore loadPlcs(SharedPreferences prefs, String currentCredentialsName) {
        PlcsStore ret = new PlcsStore(plcsFromString(prefs.getString(PLCS_KEY, null)),
                plcsServicesFromString(prefs.getString(PLCS_SERVICES_KEY, null)));
        String credentialsName = prefs.getString(CREDENTIALS_NAME, null);
        // A failed deserialization or a different credentials name discards the cached data; for
        // example, data saved under userA and loaded with userB yields null.
        if(ret.getPlcs() == null || ret.getPlcServices() == null
                || !currentCredentialsName.equals(credentialsName))
        {
            ret = null;
        }
        return ret;
    }

    static ArrayList<Plc> plcsFromString(String data) {
        ArrayList<Plc> ret = null;
        try {
            ret = (ArrayList<Plc>) ObjectSerializer.deserialize(data);
        } catch (IOException e) {
            // Both failure kinds print the trace and return null, which loadPlcs treats as no
            // store.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    static ArrayList<PlcService> plcsServicesFromString(String data) {
        ArrayList<PlcService> ret = null;
        try {
            ret = (ArrayList<PlcService>) ObjectSerializer.deserialize(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public ArrayList<Plc> getPlcs() {
        return mPlcs;
    }

    public ArrayList<PlcService> getPlcServices() {
        return mPlcServices;
    }

    /**
     * Old entries are keyed by serial number, so if several share one, the last in hiddenList
     * wins. Example: old S1 is hidden with extra name "Kitchen" and new S1 is visible; afterwards
     * the new S1 is hidden and named "Kitchen". New services with no old match keep their own
     * state.
     */
    public static ArrayList<PlcService> getUpdatedList(ArrayList<PlcService> hiddenList, ArrayList<PlcService> list) {
        if(list != null) {
            if(hiddenList != null){
                Map<String, PlcService> hiddenMap = new HashMap<>();
                for(PlcService plc : hiddenList){
                    hiddenMap.put(plc.serialNumber, plc);
                }
                for(PlcService plc: list){
                    if(hiddenMap.containsKey(plc.serialNumber)){
                        PlcService hiddenService = hiddenMap.get(plc.serialNumber);
                        plc.setVisibility(hiddenService.isVisible());
                        if(hiddenService.hasExtraName()){
                            plc.setExtraName(hiddenService.getName());
                        }
                    }
                }
            }
            // The updated list replaces the old one; a null list keeps the old one.
            hiddenList = list;
        }
        return hiddenList;
    }
}
