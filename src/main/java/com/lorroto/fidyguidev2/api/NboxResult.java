/*
 * Wraps one reply line from the nbox socket as a message, a result flag, an error code and the
 * input's new value. ReactWrapper parses each reply into one, then checks isSuccess and compares
 * errorCode with LOCK_EXPIRED.
 */
package com.lorroto.fidyguidev2.api;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Error codes:

    1 = Lock expired
    2 = NBOX not connected
    3 = ERROR

 */

public class NboxResult {
    public static final int LOCK_EXPIRED = 1;
    public static final int NBOX_NOT_CONNECTED = 2;
    public static final int UNKNOWN_ERROR = 3;


    public String message;
    public int newValue;
    public int result;
    public int errorCode;


    /**
     * The first missing key stops parsing, so later fields keep 0 or null.
     */
    public NboxResult(JSONObject json){
        try {

            this.message = json.getString("message");
            this.result = json.getInt("result");
            this.errorCode = json.getInt("error_code");
            this.newValue = json.getInt("new_value");

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return this.result == 1;
    }

}
