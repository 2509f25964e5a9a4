/*
 * Lets the user redeem a typed code: the button sends the trimmed text with the user id to the
 * backend, shows the message it returns and credits paid coins or paid diamonds through
 * CoinManager according to the response type. The text field is cleared once the response is
 * handled.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeForCoinsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_code_for_coins, container, false);
        Button tryCodeButton = view.findViewById(R.id.try_code_button);
        tryCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The field is looked up on each click; trimming means " ABC12 " and "ABC12" are
                // sent the same.
                final EditText et = view.findViewById(R.id.code_text_field);
                String code = et.getText().toString();
                code = code.trim();

                // Send check_code_for_coin.php
                BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
                    @Override
                    public void onFinished(APIResult result) {
                        JSONObject data = (JSONObject) result.data;
                        try {
                            // The message is shown before type and amount are read, so it appears
                            // even when those keys are missing and the JSONException skips the
                            // credit step.
                            Helper.ShowAlert("OBS!", data.getString("message"));
                            int type = data.getInt("type");
                            int amount = data.getInt("amount");
                            // Type 0 credits coins and type 1 diamonds; any other type credits
                            // nothing, and amount is added as given.
                            if (type == 0) {            // Coins
                                CoinManager.getInstance().addPaidCoins(amount);
                            } else if (type == 1) {     // Diamonds
                                CoinManager.getInstance().addPaidDiamonds(amount);
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                        // Outside the try, so the field is cleared whether or not the response
                        // parsed.
                        et.setText("");
                    }

                    @Override
                    public void onFailed(APIResult result) {

                    }
                });

                HashMap<String, Object> arguments = new HashMap<>();
                arguments.put("file", "check_code_for_coin.php");
                arguments.put("user_id", AppConstants.ecUserId);
                arguments.put("code", code);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
            }
        });
        return view;
    }
}
