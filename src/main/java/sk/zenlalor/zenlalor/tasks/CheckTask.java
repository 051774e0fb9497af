/*
 * Posts the device id, a token, a timestamp and the serial numbers of the given PLCs to /check and
 * reports the boolean found in the reply's "message" field. CommTask sends the request and calls
 * parseResult in the background, then onTaskFinished on the UI thread. That method routes to
 * onCheckObtained on HTTP 200, or else to onCheckError with the status and a string resource.
 * checkServices builds and starts a task in one call.
 */
package sk.zenlalor.zenlalor.tasks;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.zenlalor.zenlalor.Plc;
import sk.zenlalor.zenlalor.R;
import sk.zenlalor.zenlalor.Token;

public class CheckTask extends CommTask<Void, Void, Void> {
    private ArrayList<Plc> plcs;
    private Token token;
    private long timestamp;
    private final String deviceId;
    private CheckChangesListener listener;
    private boolean checkResult;

    public CheckTask(CheckChangesListener listener, String urlCore, Context context, Token token, long timestamp, ArrayList<Plc> plcs, String deviceId) {
        super(urlCore, context);
        this.listener = listener;
        this.token = token;
        this.timestamp = timestamp;
        this.plcs = plcs;

        // A null id is sent as "unknown", so the request always carries a value.
        this.deviceId = deviceId == null ? "unknown" : deviceId;
    }

    @Override
    protected void parseResult(JSONObject jsonResult) throws JSONException {
        // If the field is missing the exception is caught in CommTask and checkResult keeps its
        // default, false.
        checkResult = jsonResult.getBoolean("message");
    }

    @Override
    protected String getUrlSuffix() {
        return "/check";
    }

    @Override
    protected JSONObject setupRequestJson(JSONObject json) throws JSONException {
        json.put("token", token);
        json.put("timestamp", timestamp);
        json.put("deviceId", deviceId);

        // Serial numbers keep list order, e.g. two PLCs give "sn": [first, second]; an empty list
        // sends [].
        JSONArray jsonSnList = new JSONArray();
        for (int i = 0; i < plcs.size(); i++) {
            Plc plc = plcs.get(i);
            jsonSnList.put(i, plc.serialNumber);
        }
        json.put("sn", jsonSnList);

        return json;
    }

    public interface CheckChangesListener {

        void onCheckObtained(boolean check);

        void onCheckError(int errorCode, int errorStringId);
    }

    /**
     * For this endpoint 401 means the device is unknown; GetTokenTask reads the same status as a
     * wrong password.
     */
    public static final int ERROR_CODE_DEVICE_NOT_FOUND = 401;

    @Override
    protected void onTaskFinished() {
        if (listener != null ) {

            if(isResponseOk()) {
                // A 200 status reports checkResult even if parsing failed, in which case it is
                // false.
                listener.onCheckObtained(checkResult);
            } else {
                int errorStringId = getErrorString();
                listener.onCheckError(responseCode, errorStringId);
            }
        }
    }

    private int getErrorString() {
        int errorStringId;
        switch (responseCode) {

            case ERROR_CODE_DEVICE_NOT_FOUND:
                errorStringId = R.string.error_device_not_found;
                break;

            default:
                // Every other status lands here, including 0 when no response arrived at all.
                errorStringId = R.string.empty;
                break;
        }

        return errorStringId;
    }

    public static void checkServices(CheckChangesListener listener, String urlCore, Context context, Token token, long timestamp, ArrayList<Plc> plcs, String deviceId) {
        // A new task is built per call because an AsyncTask can execute only once.
        new CheckTask(listener, urlCore, context, token, timestamp, plcs, deviceId).execute();
    }

}
