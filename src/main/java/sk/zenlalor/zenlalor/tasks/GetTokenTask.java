/*
 * Posts the credentials' name, as "username", and password to /auth. On HTTP 200 the listener gets
 * a Token wrapping the reply's "token" string together with the same Credentials. Any other status
 * goes to onTokenError with a string resource chosen from the status code. The Credentials object
 * is passed back on both paths, so the caller receives the credentials that were tried along with
 * the outcome.
 */
package sk.zenlalor.zenlalor.tasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import sk.zenlalor.zenlalor.Credentials;
import sk.zenlalor.zenlalor.R;
import sk.zenlalor.zenlalor.Token;

// exchanges credentials for a token
public class GetTokenTask extends CommTask<Void, Void, Void> {

    Credentials credentials;
    GetTokenListener listener;

    private Token mToken;

    //http status code
    public static final int ERROR_CODE_WRONG_PASSWORD = 401;

    public interface GetTokenListener {

        void onTokenObtained(Token token, Credentials credentials);

        void onTokenError(Credentials credentials, int errorStringId);
    }

    @Override
    protected void parseResult(JSONObject jsonResult) throws JSONException {
        // A missing "token" throws; CommTask catches it, and a 200 reply then still calls
        // onTokenObtained with a null token.
        String tokenString = jsonResult.getString("token");
        this.mToken = new Token(tokenString);
    }

    @Override
    protected String getUrlSuffix() {
        return "/auth";
    }

    @Override
    protected JSONObject setupRequestJson(JSONObject json) throws JSONException {
        json.put("username", credentials.getName());
        json.put("password", credentials.getPassword());
        return json;
    }

    public GetTokenTask(Credentials credentials, String urlCore,  GetTokenListener listener, Context context) {
        super(urlCore, context);
        this.credentials = credentials;
        this.listener = listener;
    }


    @Override
    protected void onTaskFinished() {
        if (listener != null ) {

            if(isResponseOk()) {
                listener.onTokenObtained(mToken, credentials);
            } else {
                int errorStringId = getErrorString();
                listener.onTokenError(credentials, errorStringId);
            }
        }
    }

    /**
     * 401 maps to the wrong-password message; any other status, including 0 when no response
     * arrived, maps to R.string.empty.
     */
    private int getErrorString() {
        int errorStringId;
        switch (responseCode) {

            case ERROR_CODE_WRONG_PASSWORD:
                errorStringId = R.string.wrong_password;
                break;

            default:
                errorStringId = R.string.empty;
                break;
        }

        return errorStringId;
    }

    public static void getToken(Credentials credentials, String urlCore,  GetTokenListener listener, Context context) {
        // A new task is built per call because an AsyncTask can execute only once.
        new GetTokenTask(credentials, urlCore, listener, context).execute();
    }

}
