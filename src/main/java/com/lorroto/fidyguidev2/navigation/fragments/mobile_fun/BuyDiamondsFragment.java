/*
 * Sells diamond bundles through MobilePay: onCreateView asks the backend for the bundle list and
 * fills three buttons, and a button click passes that bundle's price and amount to buyCoins.
 * buyCoins asks the backend for a payment, records it in LastPaymentManager and opens the returned
 * URI through openMobilePay. The payment app's answer comes back to onActivityResult, which only
 * logs it. A separate path, the three-argument buyCoins, builds a payment with the MobilePay SDK
 * and keeps its order id in lastOrderId, which capture later sends to the backend. Five clicks on
 * the header open CodeForCoinsFragment.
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
import android.widget.RelativeLayout;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.LastPaymentManager;
import com.lorroto.fidyguidev2.models.MobilePayBundle;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import dk.mobilepay.sdk.MobilePay;
import dk.mobilepay.sdk.model.Payment;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyDiamondsFragment extends BaseFragment {
    /**
     * Request code that openMobilePay passes to startActivityForResult; onActivityResult acts only
     * on this value.
     */
    private static final int MOBILEPAY_PAYMENT_REQUEST_CODE = 101012;
    /**
     * -1 and 0 match Android's Activity.RESULT_OK and RESULT_CANCELED; 1 and 2 are further codes
     * that onActivityResult tells apart only for logging.
     */
    private static final int SUCCESS_RESULT_CODE = -1;
    private static final int REJECT_RESULT_CODE = 0;
    private static final int FAILED_RESULT_CODE = 1;
    private static final int UNKNOWN_RESULT_CODE = 2;

    /**
     * Header clicks since the fragment last resumed; onResume sets it back to 0.
     */
    int pressCount = 0;
    /**
     * Filled by the bundle load in onCreateView, matched by each bundle's bundleId of 1, 2 or 3;
     * each stays null until that response arrives.
     */
    MobilePayBundle bundle1, bundle2, bundle3;
    Button bundleButton1, bundleButton2, bundleButton3;
    /**
     * Order id of the last payment built by the three-argument buyCoins; capture sends it to the
     * backend.
     */
    String lastOrderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buy_diamonds, container, false);

        // Set up header click listener
        RelativeLayout header = view.findViewById(R.id.buy_diamonds_header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.Log("header clicked!");
                pressCount++;
                // The count is not reset on reaching 5, so the fifth click and each later click
                // before the next onResume push a new CodeForCoinsFragment.
                if (pressCount >= 5) {
                    Logger.Log("show code for coins!");
                    thisActivity.pushFragment(new CodeForCoinsFragment());
                }
            }
        });

        // Assign buttons
        bundleButton1 = view.findViewById(R.id.bundle_button_1);
        bundleButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the bundle stored by the load below, so the price and amount come from the
                // backend response, not from the layout.
                buyCoins(bundle1.price, bundle1.amount);
            }
        });

        bundleButton2 = view.findViewById(R.id.bundle_button_2);
        bundleButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(bundle2.price, bundle2.amount);
            }
        });

        bundleButton3 = view.findViewById(R.id.bundle_button_3);
        bundleButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyCoins(bundle3.price, bundle3.amount);
            }
        });

        // Load the MobilePay bundles
        BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                // The response data is expected to be a JSON array of bundle objects, each matched
                // to a button by its bundleId.
                JSONArray data = (JSONArray) result.data;
                for (int i = 0; i < data.length(); i++) {
                    // A JSONException from one entry is printed and the loop moves on, so the
                    // other bundles still fill their buttons.
                    try {
                        JSONObject bundleJson = (JSONObject) data.get(i);
                        MobilePayBundle parsed = new MobilePayBundle(bundleJson);
                        Button target = null;
                        // Only ids 1, 2 and 3 are mapped; a repeated id replaces the bundle stored
                        // earlier for that button.
                        switch (parsed.bundleId) {
                            case 1:
                                target = bundleButton1;
                                bundle1 = parsed;
                                break;
                            case 2:
                                target = bundleButton2;
                                bundle2 = parsed;
                                break;
                            case 3:
                                target = bundleButton3;
                                bundle3 = parsed;
                                break;
                        }
                        // For example, amount 100 and price 49 give the label "100 Diamanter for
                        // 49 DKK"; the button is enabled only after its bundle field is set, so a
                        // click reads the parsed bundle.
                        target.setText(parsed.amount + " Diamanter for " + parsed.price + " DKK");
                        target.setEnabled(true);
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(APIResult result) {

            }
        });

        // The load request names the backend script and passes the user id from AppConstants.
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("file", "mobilepay_bundles.php");
        arguments.put("user_id", AppConstants.ecUserId);

        // The request runs on the thread pool, so the view is returned before the response arrives
        // and the buttons are filled later in onFinished.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the five-click count each time the fragment resumes.
        pressCount = 0;
    }

    /**
     * Asks the backend to create a payment, records the returned payment id with the amount as
     * diamonds, then opens the returned MobilePay URI.
     */
    public void buyCoins(int price, final int amount) {
        BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                // The response is expected to hold mobilePayAppRedirectUri and paymentId; if
                // either is missing, getString throws before setLastPayment, so neither the record
                // nor the payment app is touched.
                JSONObject data = (JSONObject) result.data;
                try {
                    String mobilePayAppRedirectUri = data.getString("mobilePayAppRedirectUri");
                    String paymentId = data.getString("paymentId");
                    // The payment is recorded before MobilePay opens, so LastPaymentManager
                    // already holds the id, the amount and the diamonds type when control comes
                    // back.
                    LastPaymentManager.getInstance().setLastPayment(paymentId, amount, LastPaymentManager.AMOUNT_TYPE_DIAMONDS);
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
        // price is sent as a whole number; reference and description are built from amount, e.g.
        // amount 100 gives the reference "100-diamonds".
        paramsMap.put("price", price);
        paramsMap.put("reference", amount + "-diamonds");
        paramsMap.put("description", amount + " Diamanter til brug i Sommerland Sjælland");
        paramsMap.put("isNewEc", true);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramsMap);
    }

    /**
     * Hands the backend's redirect URI to whichever app handles it and waits for a result under
     * MOBILEPAY_PAYMENT_REQUEST_CODE.
     */
    public void openMobilePay(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, MOBILEPAY_PAYMENT_REQUEST_CODE);
        } catch (ActivityNotFoundException anfe) {
            // Thrown when no installed app can handle the URI, so the user is asked whether
            // MobilePay is installed.
            Helper.ShowAlert("OBS!", "Noget gik galt, er du sikker på at du har MobilePay installeret?");
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Does not contact the backend: the price and order id go straight into an SDK Payment, and
     * the result comes back to onActivityResult under the caller's requestCode.
     */
    public void buyCoins(String referenceId, double price, int requestCode) {
        // If MobilePay is not installed, open its download page instead.
        if (!MobilePay.getInstance().isMobilePayInstalled(thisActivity)) {
            Logger.Log("MobilePay NOT installed");
            Intent intent = MobilePay.getInstance().createDownloadMobilePayIntent(thisActivity);
            startActivity(intent);
        } else {
            Logger.Log("MobilePay IS installed");
            Payment payment = new Payment();
            // BigDecimal.valueOf takes the double's shortest decimal form, so 19.95 stays 19.95.
            BigDecimal amountToPay = BigDecimal.valueOf(price);
            payment.setProductPrice(amountToPay);
            // Appending the current time in milliseconds makes each order id differ even for the
            // same reference, e.g. reference "gold" gives "gold-" followed by the millisecond
            // count.
            String orderId = referenceId + "-" + System.currentTimeMillis();
            // Kept so capture can send this order id later; each new call overwrites it.
            lastOrderId = orderId;
            payment.setOrderId(orderId);
            Intent paymentIntent = MobilePay.getInstance().createPaymentIntent(payment);
            startActivityForResult(paymentIntent, requestCode);
        }
    }

    /**
     * Checks bundle1, bundle2 and bundle3 in that order and returns the first whose requestCode
     * matches, or null; it expects the bundles it reads to be loaded already.
     */
    public MobilePayBundle getBundleByRequestCode(int requestCode) {
        if (requestCode == bundle1.requestCode) {
            return bundle1;
        } else if (requestCode == bundle2.requestCode) {
            return bundle2;
        } else if (requestCode == bundle3.requestCode) {
            return bundle3;
        } else {
            return null;
        }
    }

    /**
     * Same three comparisons as getBundleByRequestCode, so it is true exactly when that method
     * would return a bundle.
     */
    public boolean requestCodeIsValid(int requestCode) {
        return requestCode == bundle1.requestCode ||
                requestCode == bundle2.requestCode ||
                requestCode == bundle3.requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the MobilePay request code is handled, and each outcome is only logged; no coins,
        // diamonds or records change here, and a result code outside -1 to 2 logs nothing.
        switch (requestCode) {
            case MOBILEPAY_PAYMENT_REQUEST_CODE:
                if (resultCode == SUCCESS_RESULT_CODE) {
                    Logger.Log("BuyDiamonds: success");
                } else if (resultCode == REJECT_RESULT_CODE) {
                    Logger.Log("BuyDiamonds: reject");
                } else if (resultCode == FAILED_RESULT_CODE) {
                    Logger.Log("BuyDiamonds: failed");
                } else if (resultCode == UNKNOWN_RESULT_CODE) {
                    Logger.Log("BuyDiamonds: unknown");
                }
                break;
        }
    }

    /**
     * Confirms the order held in lastOrderId with the backend, sending the merchant id from
     * AppConstants; it relies on the three-argument buyCoins having set lastOrderId first.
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
