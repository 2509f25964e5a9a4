/*
 * Sells fixed gold nugget packs through MobilePay: each of three buttons calls buyCoins with a
 * hard-coded price and amount, which asks the backend to create a payment, records it in
 * LastPaymentManager as nuggets and opens the returned URI. The payment app's answer comes back to
 * onActivityResult, which only logs it. The three-argument buyCoins and capture form a separate
 * SDK path that shares lastOrderId, so capture sends whatever order that method built last.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.LastPaymentManager;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import dk.mobilepay.sdk.MobilePay;
import dk.mobilepay.sdk.model.Payment;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyNuggetsFragment extends BaseFragment {
    /**
     * -1 and 0 match Activity.RESULT_OK and RESULT_CANCELED; the request code is the one
     * openMobilePay starts the payment app with.
     */
    private static final int SUCCESS_RESULT_CODE = -1;
    private static final int MOBILEPAY_PAYMENT_REQUEST_CODE = 101012;
    private static final int REJECT_RESULT_CODE = 0;
    private static final int FAILED_RESULT_CODE = 1;
    private static final int UNKNOWN_RESULT_CODE = 2;

    /**
     * Set only by the three-argument buyCoins and read by capture.
     */
    String lastOrderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buy_nuggets, container, false);

        // Prices are fixed in code rather than loaded: 10 nuggets cost 8, 30 cost 16 and 50 cost
        // 24, so larger packs cost less per nugget (0.8, about 0.53 and 0.48).
        Button button10 = view.findViewById(R.id.button_nuggets_10);
        button10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(8, 10);
            }
        });

        Button button30 = view.findViewById(R.id.button_nuggets_30);
        button30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(16, 30);
            }
        });

        Button button50 = view.findViewById(R.id.button_nuggets_50);
        button50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(24, 50);
            }
        });

        return view;
    }

    /**
     * Follows the same flow as BuyDiamondsFragment.buyCoins, but records the amount as nuggets
     * and uses the reference "<amount>-nuggets", for example "30-nuggets".
     */
    public void buyCoins(int price, final int amount) {
        BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                // A missing mobilePayAppRedirectUri or paymentId throws before anything is
                // recorded, so neither LastPaymentManager nor the payment app is touched.
                JSONObject data = (JSONObject) result.data;
                try {
                    String mobilePayAppRedirectUri = data.getString("mobilePayAppRedirectUri");
                    String paymentId = data.getString("paymentId");
                    // Recorded before the app opens, so the nuggets amount and payment id are in
                    // place when the user returns.
                    LastPaymentManager.getInstance().setLastPayment(paymentId, amount, LastPaymentManager.AMOUNT_TYPE_NUGGETS);
                    openMobilePay(mobilePayAppRedirectUri);
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

            @Override
            public void onFailed(APIResult result) {

            }
        });

        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("file", "mobilepay/create_payment.php");
        // With buyCoins(16, 30) this sends price 16 and reference "30-nuggets".
        paramsMap.put("price", price);
        paramsMap.put("reference", amount + "-nuggets");
        paramsMap.put("description", amount + " Guld Nuggets til brug i Sommerland Sjælland");
        paramsMap.put("isNewEc", true);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramsMap);
    }

    /**
     * Any app that handles the URI is started for a result under MOBILEPAY_PAYMENT_REQUEST_CODE;
     * if none can, the user is asked whether MobilePay is installed.
     */
    public void openMobilePay(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, MOBILEPAY_PAYMENT_REQUEST_CODE);
        } catch (ActivityNotFoundException anfe) {
            Helper.ShowAlert("OBS!", "Noget gik galt, er du sikker på at du har MobilePay installeret?");
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Builds the payment with the MobilePay SDK instead of the backend; the order id is the
     * reference plus "-" and the current time in milliseconds, kept in lastOrderId, and the result
     * returns under the given requestCode.
     */
    public void buyCoins(String referenceId, double price, int requestCode) {
        // If MobilePay is not installed, open its download page instead.
        if (!MobilePay.getInstance().isMobilePayInstalled(thisActivity)) {
            Intent intent = MobilePay.getInstance().createDownloadMobilePayIntent(thisActivity);
            startActivity(intent);
        } else {
            Payment payment = new Payment();
            // BigDecimal.valueOf uses the double's shortest decimal text, so a price of 8.5
            // becomes exactly 8.5 rather than a long binary expansion.
            BigDecimal amountToPay = BigDecimal.valueOf(price);
            payment.setProductPrice(amountToPay);
            String orderId = referenceId + "-" + System.currentTimeMillis();
            lastOrderId = orderId;
            payment.setOrderId(orderId);
            Intent paymentIntent = MobilePay.getInstance().createPaymentIntent(payment);
            startActivityForResult(paymentIntent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Outcomes are only logged by result code; nothing is credited here, and other request
        // codes or result codes are ignored.
        switch (requestCode) {
            case MOBILEPAY_PAYMENT_REQUEST_CODE:
                if (resultCode == SUCCESS_RESULT_CODE) {
                    Logger.Log("BuyNuggets: success");
                } else if (resultCode == REJECT_RESULT_CODE) {
                    Logger.Log("BuyNuggets: reject");
                } else if (resultCode == FAILED_RESULT_CODE) {
                    Logger.Log("BuyNuggets: failed");
                } else if (resultCode == UNKNOWN_RESULT_CODE) {
                    Logger.Log("BuyNuggets: unknown");
                }
                break;
        }

    }

    /**
     * Sends the merchant id and lastOrderId to the backend; call it after the three-argument
     * buyCoins, since that is the only place lastOrderId is set.
     */
    public void capture() {
        // Send mobilepay_capture.php
        BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                Logger.Log("captured: " + lastOrderId);
            }

            @Override
            public void onFailed(APIResult result) {

            }
        });

        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("file", "mobilepay_capture.php");
        arguments.put("merchant_id", AppConstants.merchantId);
        arguments.put("order_id", lastOrderId);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
    }
}
