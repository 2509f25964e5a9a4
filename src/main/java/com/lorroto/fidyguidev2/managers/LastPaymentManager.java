/*
 * Holds one pending purchase (payment id, amount and amount kind) in the "fidy_preferences"
 * SharedPreferences file. setLastPayment records it, and checkLastPayment asks the backend about
 * it, credits nuggets or diamonds through CoinManager, shows an alert and clears the record. Each
 * call to setLastPayment overwrites the same keys, so only the latest payment is ever checked.
 */
package com.lorroto.fidyguidev2.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.models.DiamondLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LastPaymentManager {

    public static final int AMOUNT_TYPE_NUGGETS = 1;
    public static final int AMOUNT_TYPE_DIAMONDS = 2;
    private static LastPaymentManager _instance;
    /**
     * Taken from StateManager.mainActivity when the singleton is first created and kept for its
     * lifetime, so mainActivity must be set by then.
     */
    private Context context = StateManager.getInstance().mainActivity;
    private static final String LAST_PAYMENT_ID_KEY = "LAST_PAYMENT_ID_KEY";
    private static final String LAST_PAYMENT_AMOUNT_KEY = "LAST_PAYMENT_AMOUNT_KEY";
    private static final String LAST_PAYMENT_AMOUNT_TYPE_KEY = "LAST_PAYMENT_AMOUNT_TYPE_KEY";

    private LastPaymentManager() {

    }

    public static LastPaymentManager getInstance() {
        if (_instance == null) {
            _instance = new LastPaymentManager();
        }
        return _instance;
    }

    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("fidy_preferences", Context.MODE_PRIVATE);
    }

    public void checkLastPayment() {
        String paymentId = getPreferences().getString(LAST_PAYMENT_ID_KEY, "");
        // The empty default means nothing is pending and no request is sent.
        if (paymentId.length() > 0) {
            Logger.Log("HAS PAYMENT: " + paymentId);

            BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
                @Override
                public void onFailed(APIResult result) {
                    // A failed request clears the record, so that payment is not checked again.
                    clearLastPayment();
                }

                @Override
                public void onFinished(APIResult result) {
                    JSONObject data = (JSONObject) result.data;
                    try {
                        // Integer division by 100 drops the remainder; for example, 4950 becomes
                        // 49. The value is only used for the diamond log.
                        int originalPrice = data.getInt("amount") / 100;
                        int amount = getPreferences().getInt(LAST_PAYMENT_AMOUNT_KEY, 0);
                        // The type defaults to 0, and any value other than AMOUNT_TYPE_NUGGETS,
                        // including 0, takes the diamond branch.
                        int amountType = getPreferences().getInt(LAST_PAYMENT_AMOUNT_TYPE_KEY, 0);
                        if (amountType == AMOUNT_TYPE_NUGGETS) {
                            CoinManager.getInstance().addPaidCoins(amount);
                            Helper.ShowAlert("Tillykke!", "Du har nu købt "+amount+" Nuggets!");
                        } else {
                            // Add diamonds
                            CoinManager.getInstance().addPaidDiamonds(amount);

                            CoinManager.getInstance().addToDiamondLog(DiamondLog.DIRECTION_BUY, amount, originalPrice, "", 0);
                            Helper.ShowAlert("Tillykke!", "Du har nu købt "+amount+" Diamanter!");
                        }
                        // Cleared only after crediting; a JSONException thrown by getInt above
                        // leaves the record in place for the next check.
                        clearLastPayment();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            HashMap<String, Object> params = new HashMap<>();
            params.put("file", "mobilepay/check_payment.php");
            params.put("paymentId", paymentId);
            params.put("isNewEc", true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            Logger.Log("No last payment :((((");
        }
    }

    public void clearLastPayment() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(LAST_PAYMENT_ID_KEY);
        editor.remove(LAST_PAYMENT_AMOUNT_KEY);
        editor.remove(LAST_PAYMENT_AMOUNT_TYPE_KEY);
        // commit writes synchronously, so the record is stored before the method returns.
        editor.commit();
    }

    public void setLastPayment(String paymentId, int amount, int amountType) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(LAST_PAYMENT_ID_KEY, paymentId);
        editor.putInt(LAST_PAYMENT_AMOUNT_KEY, amount);
        editor.putInt(LAST_PAYMENT_AMOUNT_TYPE_KEY, amountType);
        editor.commit();
    }
}
