/*
 * Wraps one backend JSON reply as a result flag, a numeric error code, an error text and an
 * untyped data payload. BackendTask builds one in onPostExecute and routes on isSuccess and
 * error_code.
 */
package com.lorroto.fidyguidev2.api;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResult {

    public static final int SERVERFAULT = 1;
    public static final int MISSING_NBOX_LOCK = 2;
    public static final int INPUT_CONFIG_DOES_NOT_MATCH = 3;
    public static final int NBOX_ALREADY_LOCKED = 4;
    public static final int ALREADY_LOCKED_JOIN_AS_VIEWER = 5;

    public int result;
    public int error_code;
    public String error;
    public Object data;


    /**
     * Keys are read in order, and the first missing or mistyped key stops parsing. For example,
     * with no "result" key, result stays 0, so isError is true.
     */
    public APIResult(JSONObject json){
        try {
            this.result = json.getInt("result");
            this.error_code = json.getInt("error_code");
            this.error = json.getString("error");
            this.data = json.get("data");
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return this.result == 1;
    }
    /**
     * Any result other than 0 or 1 makes both checks false.
     */
    public boolean isError() {
        return this.result == 0;
    }
}
