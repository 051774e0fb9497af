package sk.zenlalor.zenlalor.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for JSON calls. A progress dialog shows first, then the request JSON is sent by POST in the
 * background and parsed by the subclass. Finally the dialog is dismissed and onTaskFinished runs on
 * the UI thread.
 */
public abstract class CommTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected static final String DEBUG_TAG = "domo_debug";

    protected static final int OK_RESPONSE = 200;
    /**
     * Some subclasses count this status, not 200, as success by overriding isResponseOk.
     */
    protected static final int OK_RESPONSE_PLC = 500;

    /**
     * Written in the background by getResult and read in onTaskFinished; stays 0 when the request
     * fails before a status arrives.
     */
    protected int responseCode;

    private final String mUrlCore;
    private final Context mContext;
    private ProgressDialog mProgressDialog;

    public CommTask(String urlCore, Context context) {
        mUrlCore = urlCore;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        startProgressDialog();
    }

    private void startProgressDialog() {
        // Created on the UI thread in onPreExecute and dismissed in onPostExecute just before
        // onTaskFinished.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("Počkajte prosím...");
        mProgressDialog.show();
    }

    /**
     * Takes and returns Void; each subclass shown is CommTask<Void, Void, Void>, which matches
     * this signature.
     */
    protected Void doInBackground(Void... params) {
        try {
            String resultString = getResult();
            JSONObject jsonResult = new JSONObject(resultString);

            // Runs only when the body is valid JSON; on any exception the subclass's result fields
            // stay unset.
            parseResult(jsonResult);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected abstract void parseResult(JSONObject jsonResult) throws JSONException;

    protected abstract String getUrlSuffix();


    private String getResult() throws IOException, JSONException {

        String url = "https://ws" + mUrlCore + getUrlSuffix();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestMethod("POST");
        // Only the read timeout is set, in milliseconds, through a method subclasses may override;
        // the connect timeout keeps its default.
        con.setReadTimeout(getReadTimeout());

        JSONObject json = setupRequestJson(new JSONObject());

        // The body is encoded as UTF-8 to match what readIt assumes for replies.
        byte[] postDataBytes = json.toString().getBytes("UTF-8");

        OutputStream os = con.getOutputStream();
        os.write(postDataBytes);
        os.close();

        // getOutputStream has already connected, so this call changes nothing; getResponseCode
        // then completes the exchange.
        con.connect();
        this.responseCode = con.getResponseCode();
        Log.d(DEBUG_TAG, "The response code is: " + responseCode);

        // An error status keeps its body in the error stream; with no body getInputStream throws.
        InputStream is = con.getErrorStream();
        if (is == null)
            is = con.getInputStream();

        // Convert the InputStream into a string
        String contentAsString = readIt(is);
        is.close();
        con.disconnect();
        Log.d(DEBUG_TAG, "The response is 2: " + contentAsString.length() + " chars");

        return contentAsString;
    }

    protected int getReadTimeout() {
        return 30000;
    }

    protected abstract JSONObject setupRequestJson(JSONObject json) throws JSONException;

    /**
     * Reads one character at a time until end of stream, always decoding as UTF-8 whatever charset
     * the server names.
     */
    public String readIt(InputStream stream) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        StringBuffer stringBuffer = new StringBuffer();
        while (true) {
            int intValueOfChar = reader.read();
            if (intValueOfChar != -1) {
                char charValue = (char) intValueOfChar;
                stringBuffer.append(charValue);
            } else {
                break;
            }
        }

        return new String(stringBuffer);
    }


    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // The dialog is gone before onTaskFinished runs, so callbacks can open their own dialogs.
        mProgressDialog.dismiss();
        onTaskFinished();
    }

    protected abstract void onTaskFinished();

    /**
     * Only 200 counts by default; subclasses override this where the server signals success
     * otherwise.
     */
    protected boolean isResponseOk() {
        return responseCode == OK_RESPONSE;
    }
}
