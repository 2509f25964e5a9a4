/*
 * Holds one MobilePay purchase bundle, parsed from JSON into plain public fields rather than a
 * Realm object.
 */
package com.lorroto.fidyguidev2.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePayBundle {
    public int bundleId;
    public int amount;
    public int price;
    public String productId;
    public int requestCode;

    public MobilePayBundle(JSONObject inputJson) {
        // A missing or mistyped key stops parsing there, leaving the later fields at 0 or null.
        try {
            bundleId = inputJson.getInt("bundle_id");
            amount = inputJson.getInt("amount");
            price = inputJson.getInt("price");
            productId = inputJson.getString("product_id");
            requestCode = inputJson.getInt("request_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
