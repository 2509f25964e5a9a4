/*
 * Fetches the user's units from nbox/get_units.php, turns each JSON object into a Unit in items,
 * then rebuilds list_content with one row per unit. items is the state shared between the fetch
 * listener, which refills it, and createView, which reads it. Each row's button hands its own Unit
 * to openUnit. openUnit sends a new lock request on every tap and decides from the reply which
 * InputFragment to push.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.models.Unit;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's units from the backend. Tapping one sends the unit id and Helper.GetUUID() to
 * nbox/lock_to_udid.php. On success it opens an InputFragment; on ALREADY_LOCKED_JOIN_AS_VIEWER
 * it offers to open the unit as a viewer.
 */
public class TeleremoteFragment extends BaseFragment {

    /**
     * items is cleared and refilled on each successful fetch, and each row's listener captures its
     * own Unit from it.
     */
    ArrayList<Unit> items = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teleremote, container, false);

        BackendTask backendTask = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFailed(APIResult apiResult) {
                Logger.Log("failed ?");
            }

            @Override
            public void onFinished(APIResult apiResult) {
                Logger.Log("onFinished");
                // apiResult.data must be a JSONArray. Clearing items first keeps a repeated
                // response from doubling the list.
                JSONArray response = (JSONArray) apiResult.data;
                items.clear();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = (JSONObject) response.get(i);
                        // An entry whose Unit construction throws JSONException is skipped, while
                        // the others are still added.
                        Unit u = new Unit(obj);
                        items.add(u);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when no entry parsed, so an empty response gives an empty list.
                createView();
            }
        });
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", "nbox/get_units.php");
        params.put("user_id", AppConstants.ecUserId);
        params.put("v4_included", 1);
        backendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return view;
    }

    public void createView() {
        View view = getView();
        // The user left before the answer came, so there is no list to fill.
        if (view == null) return;
        LinearLayout list_content = view.findViewById(R.id.list_content);
        list_content.removeAllViews();
        // The loop variable is final so the anonymous click listener can capture the Unit of its
        // own row.
        for (final Unit unit : items) {
            RelativeLayout rl = new RelativeLayout(thisActivity);
            thisActivity.getLayoutInflater().inflate(R.layout.view_teleremote_item, rl);
            TextView button_text = rl.findViewById(R.id.button_text);
            button_text.setText(unit.realmGet$name());
            Logger.Log("Unit: " + unit.realmGet$name());
            Button button = rl.findViewById(R.id.unit_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUnit(unit);
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The bottom margin spaces the unit rows apart.
            params.bottomMargin = Helper.GetDimen(R.dimen.dp20);
            rl.setLayoutParams(params);
            list_content.addView(rl);
        }
    }

    /* Helpers */

    public void openUnit(final Unit unit) {
        BackendTask backendTask = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult apiResult) {
                // On success the bundle carries id, name, version and layout for InputFragment.
                if (apiResult.isSuccess()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("unit_id", unit.realmGet$id());
                    bundle.putString("unit_name", unit.realmGet$name());
                    bundle.putInt("unit_version", unit.realmGet$version());
                    bundle.putInt("unit_layout", unit.realmGet$layout());
                    InputFragment inputFragment = new InputFragment();
                    inputFragment.setArguments(bundle);
                    thisActivity.pushFragment(inputFragment);
                } else {
                    // ALREADY_LOCKED_JOIN_AS_VIEWER is the only failure that shows a dialog. Other
                    // error codes, and onFailed, do nothing on this screen.
                    if (apiResult.error_code == APIResult.ALREADY_LOCKED_JOIN_AS_VIEWER) {

                        //Offer to open the unit as a viewer.

                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        // The message shown is the server's error text. With cancelable set to
                        // false, the user must tap Ja or Nej.
                        builder.setMessage(apiResult.error);
                        builder.setCancelable(false);

                        builder.setPositiveButton("Ja",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("unit_id", unit.realmGet$id());
                                        bundle.putString("unit_name", unit.realmGet$name());
                                        bundle.putInt("unit_version", unit.realmGet$version());
                                        bundle.putInt("unit_layout", unit.realmGet$layout());
                                        // This bundle matches the success bundle apart from the
                                        // added is_viewer flag.
                                        bundle.putBoolean("is_viewer", true);
                                        InputFragment inputFragment = new InputFragment();
                                        inputFragment.setArguments(bundle);
                                        thisActivity.pushFragment(inputFragment, true);
                                    }
                                }
                        );
                        builder.setNegativeButton("Nej",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //Do nothing here :)
                                    }
                                }
                        );

                        builder.create().show();
                    }
                }
            }

            @Override
            public void onFailed(APIResult apiResult) {

            }
        });

        HashMap<String, Object> params = new HashMap<>();
        params.put("file", "nbox/lock_to_udid.php");
        params.put("unit_id", unit.realmGet$id());
        // Helper.GetUUID() supplies the device identifier that the unit is locked to.
        params.put("udid", Helper.GetUUID());
        backendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }
}
