/*
 * Fetches the PLCs reachable with a token from /plc and returns them as Plc objects built from
 * each entry's "note" and "sn". Like the services task it counts status 500 as success. The
 * listener gets the parsed list, an empty list when parsing failed with status 500, or null when
 * parsing failed with any other status.
 */
package sk.zenlalor.zenlalor.tasks;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.zenlalor.zenlalor.Plc;
import sk.zenlalor.zenlalor.Token;

public class GetPlcsTask extends CommTask<Void, Void, Void> {

    private ArrayList<Plc> mPlcs;
    private final Token token;
    private GetPlcsListener listener;

    public GetPlcsTask(Token token, String urlCore,  GetPlcsListener listener, Context context) {
        super(urlCore, context);
        this.token = token;
        this.listener = listener;
    }

    public interface GetPlcsListener {

        void onPlcsObtained(ArrayList<Plc> plcs);
    }

    @Override
    protected void parseResult(JSONObject jsonResult) throws JSONException {
        // When the reply lacks a "plc" array, parseToPlc throws and mPlcs stays null.
        mPlcs = parseToPlc(jsonResult);
    }

    @Override
    protected String getUrlSuffix() {
        return "/plc";
    }

    @Override
    protected JSONObject setupRequestJson(JSONObject json) throws JSONException {
        json.put("token", token);
        return json;
    }

    public static void getPlcs(Token token, String urlCore,  GetPlcsListener listener, Context context) {
        new GetPlcsTask(token, urlCore, listener, context).execute();
    }

    @Override
    protected void onTaskFinished() {
        if (listener != null ) {
            // An empty list here means the server answered 500 but the body could not be parsed.
            if (mPlcs == null && isResponseOk()) {
                mPlcs = new ArrayList<>();
            }

            listener.onPlcsObtained(mPlcs);
        }
    }

    private ArrayList<Plc> parseToPlc(JSONObject plcsJsonObject) throws JSONException {
        ArrayList<Plc> list = new ArrayList<>();
        JSONArray jsonList = plcsJsonObject.getJSONArray("plc");

        for (int i = 0; i < jsonList.length(); i++) {
            // A bad entry is skipped instead of failing the whole list, e.g. three entries where
            // the second lacks "sn" yield two PLCs.
            try {
                JSONObject jsonPlc = jsonList.getJSONObject(i);

                Plc plc = new Plc(jsonPlc.getString("note"), jsonPlc.getString("sn"));
                list.add(plc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    @Override
    protected boolean isResponseOk() {
        return responseCode == OK_RESPONSE_PLC;
    }
}
