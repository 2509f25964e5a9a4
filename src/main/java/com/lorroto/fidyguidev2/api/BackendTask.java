/*
 * Sends one HTTPS GET to the backend off the UI thread and hands the parsed reply to a
 * TaskListener on the UI thread. doInBackground adds app and device fields to the caller's map and
 * encodes every entry as a query string. It appends that string to the base URL plus the "file"
 * entry, sends Basic auth, and returns the body as one string, or null on any exception.
 * onPostExecute re-enables the optional view and wraps the body in APIResult. It calls onFinished
 * for success or the viewer-join code, and onFailed otherwise.
 */
package com.lorroto.fidyguidev2.api;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import com.lorroto.fidyguidev2.BuildConfig;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// Params, Progress, Result: HashMap, Void, String
public class BackendTask extends AsyncTask<HashMap<String,Object>, Void, String>
{
    /**
     * Decides only whether a non-viewer error also shows an alert; onPreExecute draws nothing.
     */
    private boolean showLoading;
    /**
     * Re-enabled when the task finishes, whatever the outcome.
     */
    private View view;
    private final TaskListener taskListener;

    public interface TaskListener {
        void onFinished(APIResult result);
        void onFailed(APIResult result);
    }

    /**
     * Without a view, nothing is re-enabled on completion.
     */
    public BackendTask(boolean withLoading, TaskListener listener)
    {
        Logger.Log("New backend task");
        this.taskListener = listener;
        this.showLoading = withLoading;
    }

    public BackendTask(boolean withLoading, TaskListener listener, View view)
    {
        this.taskListener = listener;
        this.showLoading = withLoading;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(HashMap<String, Object>... params) {
        Logger.Log("DoInBackground");

        String baseUrl = AppConstants.backendBaseURL;

        // Only the first map is used, and it is changed in place, so the caller's map gains the
        // keys added below.
        HashMap<String, Object> request = params[0];

        // These puts overwrite any caller entries with the same keys.
        request.put("version", BuildConfig.VERSION_NAME);
        request.put("build", BuildConfig.VERSION_CODE);
        request.put("platform", "Android");
        request.put("device", Helper.GetDeviceName());
        request.put("user_id", AppConstants.ecUserId);
        request.put("uuid", Helper.GetUUID());

        String responseData = "";
        String parameterString = "";
        boolean isFirst = true;

        Set set = request.entrySet();
        Iterator iterator = set.iterator();

        // Joins the pairs as key=value with "&" between them, each value percent-encoded. For
        // example, {a=1, b="x y&z"} gives "a=1&b=x%20y%26z". The order follows HashMap iteration,
        // not insertion.
        while(iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();

            if (!isFirst) {
                parameterString += "&";
            }

            parameterString += mentry.getKey()+"="+Uri.encode(String.valueOf(mentry.getValue()));
            if (mentry.getKey() == "isNewEc"){
                baseUrl = AppConstants.newBackendBaseURL;
            }

            isFirst=false;
        }

        Logger.Log("BackendTask","Parameters: " +parameterString);

        try {
            URL url;

            // The "file" entry is both the path suffix here and a query parameter, because it
            // stays in the map.
            String urlString = baseUrl+(String) request.get("file");
            String urlWithParams = urlString+"?"+parameterString;
            url = new URL(urlWithParams);

            Logger.Log("URL:" + urlWithParams);

            HttpsURLConnection urlConnection =(HttpsURLConnection) url.openConnection();
            // 5 * 1000 = 5000 ms for the connect and for each read.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            String authString = AppConstants.ecAPIUser+":"+AppConstants.ecAPIPassword;

            // NO_WRAP keeps the Base64 text on one line, since a line break would split the header
            // value.
            String authStringEnc =  "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

            urlConnection.setRequestProperty("Authorization", authStringEnc);

            // Lines are joined without separators, so newlines in the body are dropped; JSON still
            // parses without them.
            BufferedReader responseBuffer = new BufferedReader(new InputStreamReader( ( urlConnection.getInputStream())));
            String line = "";
            while ((line = responseBuffer.readLine()) != null)
            {
                responseData += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a timeout or an HTTP error status that makes getInputStream
            // throw, ends up here as null, which onPostExecute treats as a failure.
            return null;
        }

        return responseData;

    }

    @Override
    protected void onPostExecute(String s)
    {
        super.onPostExecute(s);
        // The view is re-enabled before any listener call, so a listener may disable it again.
        if(this.view != null){
            this.view.setEnabled(true);
        }
        try
        {
            // A null body reaches listeners as onFailed(null), so onFailed must accept a null
            // result.
            if(s == null)
            {
                if(taskListener != null)
                {
                    this.taskListener.onFailed(null);
                }
                return;
            }
            else
            {
                if(taskListener != null)
                {
                    // The body is parsed only when a listener exists. Unparsable JSON is logged
                    // and reported as onFailed(null), like no answer at all.
                    JSONObject json = new JSONObject(s);

                    APIResult result = new APIResult(json);

                    if(!result.isSuccess()){
                        // A viewer-join error counts as finished; the listener can still read
                        // error_code to tell it apart.
                        if (result.error_code == APIResult.ALREADY_LOCKED_JOIN_AS_VIEWER)
                        {
                            this.taskListener.onFinished(result);
                        }
                        else
                        {
                            if(this.showLoading) {
                                Helper.ShowAlert("OBS!", result.error);
                            }
                            this.taskListener.onFailed(result);
                        }

                    }
                    else
                    {
                        this.taskListener.onFinished(result);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Only reached when a listener exists, because parsing happens inside that check.
            this.taskListener.onFailed(null);
        }
    }
    @Override
    protected void onCancelled()
    {
        // A cancelled task skips onPostExecute, so neither listener method runs and the view is
        // not re-enabled.
        Logger.Log("Cancelled!");
        super.onCancelled();


    }

}
