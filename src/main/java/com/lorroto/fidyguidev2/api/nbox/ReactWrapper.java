/*
 * A process-wide singleton that sends InputButton requests over the TLS line socket in
 * ReactSocketClient and applies the replies back to the buttons. start launches a connection task
 * whose worker thread blocks in reactClient.run, and each received line is published to the UI
 * thread and parsed there. send tags each outgoing JSON with a random request_id and stores the
 * button under it, so parseReceivedMessage can find the button when the reply echoes that id. On
 * success it updates the button and charges its cost through CoinManager; on failure it shows an
 * alert.
 */
package com.lorroto.fidyguidev2.api.nbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorroto.fidyguidev2.api.NboxResult;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.managers.StateManager;
import com.lorroto.fidyguidev2.models.DiamondLog;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactWrapper {
    /**
     * Set on the connection task's worker thread and cleared by DisconnectTask; send checks it for
     * null.
     */
    ReactSocketClient reactClient;

    public boolean isRunning = false;
    /**
     * Maps each request_id to the button that sent it; replies are matched through this map.
     */
    public HashMap<String, InputButton> requests = new HashMap<>();

    public static final String TAG = "REACTCLIENT";

    private static ReactWrapper _instance;

    private ReactWrapper() {
    }

    public void start() {
        // The task blocks for the whole connection. On the default serial executor it would hold
        // up every later AsyncTask, including DisconnectTask.
        new ReactConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public void stop() {
        Logger.Log(TAG, "stopping....");
        new DisconnectTask().execute();
    }

    /**
     * stopClient runs off the UI thread because it flushes and closes the socket writer.
     * Without a client yet (a stop before the connection task began), there is nothing to stop.
     */
    public class DisconnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (reactClient != null) reactClient.stopClient();
            reactClient = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            Logger.Log(TAG, "disconnect completed");
        }
    }

    public class ReactConnectionTask extends AsyncTask<String, String, ReactSocketClient> {
        @Override
        protected ReactSocketClient doInBackground(String... message) {

            // publishProgress moves each line from the socket thread to onProgressUpdate on the UI
            // thread.
            reactClient = new ReactSocketClient(new ReactSocketClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    //this method calls the onProgressUpdate
                    publishProgress(message);
                }
            });
            // Blocks until stopClient or the end of the connection; the task then returns null, so
            // onPostExecute gets nothing.
            reactClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String response = values[0];
            Logger.Log(TAG, "response: " + response);
            //process server response here....
            parseReceivedMessage(response);
        }
    }

    /**
     * data is changed in place by adding request_id. A non-null client does not mean connected:
     * sendMessage drops the line if the writer is not yet created.
     */
    public void send(InputButton button, JSONObject data) {

        if (reactClient != null) {
            try {
                // A fresh UUID for each call, so two requests from the same button still get
                // different keys.
                String requestId = UUID.randomUUID().toString();
                data.put("request_id", requestId);
                requests.put(requestId, button);

                Logger.Log("Sending: " + data.toString());
                reactClient.sendMessage(data.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Logger.Log(TAG, "CLIENT NOT EXISTING");
            Toast.makeText(StateManager.getInstance().mainActivity, "Client not connected!", Toast.LENGTH_LONG).show();
        }
    }

    public static ReactWrapper getInstance() {
        if (_instance == null) {
            _instance = new ReactWrapper();
        }
        return _instance;
    }

    public void parseReceivedMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // A reply without request_id throws JSONException here and is only logged.
            String requestId = json.getString("request_id");
            Logger.Log("CALLBACK RequestId: " + requestId);

            final InputButton button = requests.get(requestId);
            final NboxResult result = new NboxResult(json);

            if (result.isSuccess()) {

                // An on-for-x button gets no status change now. After onForX seconds it is
                // re-enabled with status 0; for example, "30" gives a delay of 30000 ms.
                if (button.configIdInt == AppConstants.ON_FOR_X) {

                    button.postDelayed(new Runnable() {
                        public void run() {
                            Logger.Log("On for x timer!");

                            StateManager.getInstance().mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    button.setEnabled(true);
                                    button.status = 0;
                                    button.updateButton();
                                }
                            });
                        }
                    }, (Integer.parseInt(button.onForX) * 1000));
                } else {
                    button.setEnabled(true);
                    button.status = result.newValue;
                    button.updateButton();
                }

                // Charges costInt units of the button's currency only after success, so a failed
                // reply costs nothing, and switching off (new value 0) is free. Diamond spends are
                // also logged once with the full amount.
                int costInt = result.newValue == 0 ? 0 : button.costInt;
                for (int i = 0; i < costInt; i++) {
                    Logger.Log("Using coins");
                    if (button.costType == InputButton.COST_TYPE_NUGGET) {
                        CoinManager.getInstance().useCoin();
                    } else if (button.costType == InputButton.COST_TYPE_DIAMOND) {
                        CoinManager.getInstance().useDiamond();
                    }
                }

                if (costInt > 0 && button.costType == InputButton.COST_TYPE_DIAMOND) {
                    CoinManager.getInstance().addToDiamondLog(DiamondLog.DIRECTION_USE, costInt, 0, button.unitName, button.inputIdInt);
                }
            } else {
                // The alert cannot be cancelled. Its Ok button goes back one screen only when the
                // lock expired.
                AlertDialog.Builder alert = new AlertDialog.Builder(StateManager.getInstance().mainActivity);

                alert.setTitle("OBS!");
                alert.setMessage(result.message);
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (result.errorCode == NboxResult.LOCK_EXPIRED) {
                            StateManager.getInstance().mainActivity.onBackPressed();
                        }
                    }
                });
                alert.create().show();

                // Re-enabled even on failure, so the user can try again.
                button.setEnabled(true);
            }

            // Runs after every reply, including the on-for-x branch that skipped it above, so
            // viewer buttons stay disabled.
            button.updateButton();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
