/*
 * Asks /demo for a demo password for an email, sent as "username", and reports either the email
 * with the password or the server's error message. parseResult and onTaskFinished branch on the
 * same status, HTTP 200, so each path reads only the field its own branch filled.
 */
package sk.zenlalor.zenlalor.tasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDemoLoginTask extends CommTask<Void, Void, Void> {

    String email;
    private String mPassword;
    GetDemoLoginListener listener;
    private String errorMessage;

    @Override
    protected void parseResult(JSONObject jsonResult) throws JSONException {
        // This branch mirrors onTaskFinished, so the password and the error message are never both
        // set.
        if (responseCode == OK_RESPONSE) {
            // A reply without "password" throws; CommTask catches it, and the listener then
            // receives a null password.
            this.mPassword = jsonResult.getString("password");
        } else {
            // An error reply without "message" leaves errorMessage null in the same way.
            errorMessage = jsonResult.getString("message");
        }
    }

    @Override
    protected String getUrlSuffix() {
        return "/demo";
    }

    @Override
    protected JSONObject setupRequestJson(JSONObject json) throws JSONException {
        json.put("username", email);
        return json;
    }

    public GetDemoLoginTask(String email, String urlCore,  GetDemoLoginListener listener, Context context) {
        super(urlCore, context);
        this.email = email;
        this.listener = listener;
    }

    public interface GetDemoLoginListener {

        void onDemoLoginObtained(String email, String password);

        void onDemoLoginError(String errorMessage);
    }

    @Override
    protected void onTaskFinished() {
        if (listener != null ) {
            if (responseCode == OK_RESPONSE) {
                listener.onDemoLoginObtained(email, mPassword);
            } else {
                // Also reached when no response arrived, where responseCode is 0 and errorMessage
                // is null.
                listener.onDemoLoginError(errorMessage);
            }
        }
    }

    public static void getDemoLogin(String email, String urlCore,  GetDemoLoginListener listener, Context context) {
        new GetDemoLoginTask(email, urlCore, listener, context).execute();
    }
}
