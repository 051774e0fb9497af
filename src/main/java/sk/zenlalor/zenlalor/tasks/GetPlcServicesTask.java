/*
 * Sends a token, vendor and device identifiers, a device name and the serial numbers of the given
 * PLCs to /plc-services and builds one PlcService per PLC. Each service joins the PLC's serial
 * number and name from the input list with the url and key from the reply. The same plcs list
 * drives both the request and the parsing, so its order sets the order of the result. Success here
 * is status 500, and reads may wait up to 300 seconds.
 */
package sk.zenlalor.zenlalor.tasks;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.zenlalor.zenlalor.Plc;
import sk.zenlalor.zenlalor.PlcService;
import sk.zenlalor.zenlalor.Token;

public class GetPlcServicesTask extends CommTask<Void, Void, Void> {

    private ArrayList<PlcService> mPlcServices;
    private ArrayList<Plc> plcs;
    private final String deviceName;
    private final String deviceId;
    private String vendorId;
    private Token token;
    private GetPlcServicesListener listener;

    public GetPlcServicesTask(Token token, ArrayList<Plc> plcs, String vendorId, String deviceId, String deviceName, String urlCore,  GetPlcServicesListener listener, Context context) {
        super(urlCore, context);
        this.token = token;
        this.plcs = plcs;
        // Null identifiers are sent as "unknown" so every field has a value.
        this.vendorId = vendorId == null ? "unknown" : vendorId;
        this.deviceId = deviceId == null ? "unknown" : deviceId;
        this.deviceName = deviceName == null ? "unknown" : deviceName;
        this.listener = listener;
    }

    public interface GetPlcServicesListener {

        void onPlcServicesObtained(ArrayList<PlcService> plcServices);
    }

    @Override
    protected void parseResult(JSONObject jsonResult) throws JSONException {
        mPlcServices = parsePlcServices(jsonResult, plcs);
    }

    @Override
    protected String getUrlSuffix() {
        return "/plc-services";
    }

    @Override
    protected JSONObject setupRequestJson(JSONObject json) throws JSONException {
        json.put("token", token);
        json.put("vendorId", vendorId);
        json.put("deviceId", deviceId);
        json.put("deviceName", deviceName);
        // Serial numbers keep list order, e.g. PLCs with numbers a and b give "sn": ["a", "b"].
        JSONArray jsonSnList = new JSONArray();
        for (int i = 0; i < plcs.size(); i++) {
            Plc plc = plcs.get(i);
            jsonSnList.put(i, plc.serialNumber);
        }
        json.put("sn", jsonSnList);


        return json;
    }

    public static void getPlcServices(Token token, ArrayList<Plc> plcs, String vendorId, String deviceId, String deviceName, String urlCore,  GetPlcServicesListener listener, Context context) {
        new GetPlcServicesTask(token, plcs, vendorId, deviceId, deviceName, urlCore, listener, context).execute();
    }

    /**
     * The result has one service per input PLC, in the same order. It is read from
     * plc.<sn>.services.zenlalorOnline. A single missing entry throws, so mPlcServices stays null.
     */
    private ArrayList<PlcService> parsePlcServices(JSONObject jsonArrayPlc, ArrayList<Plc> plcs) throws JSONException {
        ArrayList<PlcService> list = new ArrayList<>();
        JSONObject jsonPlcs = jsonArrayPlc.getJSONObject("plc");

        for (int i = 0; i < plcs.size(); i++) {
            JSONObject zenlalorOnline = jsonPlcs.getJSONObject(plcs.get(i).serialNumber).getJSONObject("services").getJSONObject("zenlalorOnline");

            // The name comes from the local Plc, not from the reply; only url and key are read
            // from the server.
            PlcService service = new PlcService(plcs.get(i).serialNumber, zenlalorOnline.getString("url"), plcs.get(i).name, zenlalorOnline.getString("key"));

            list.add(service);
        }

        return list;
    }

    @Override
    protected void onTaskFinished() {
        if (listener != null ) {
            // The listener gets the parsed list whenever parsing succeeded, an empty list when it
            // failed but the status is 500, and null in every other case.
            if (mPlcServices == null && isResponseOk()) {
                mPlcServices = new ArrayList<>();
            }

            listener.onPlcServicesObtained(mPlcServices);
        }
    }

    @Override
    protected int getReadTimeout() {
        // 300000 ms is five minutes, ten times the 30000 ms default in CommTask.
        return 300000;
    }

    @Override
    protected boolean isResponseOk() {
        return responseCode == OK_RESPONSE_PLC;
    }
}
