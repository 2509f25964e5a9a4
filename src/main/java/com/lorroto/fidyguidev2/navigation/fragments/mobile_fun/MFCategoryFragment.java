/*
 * Loads the mobile-fun categories for the current user from the backend in the background, then
 * fills list_content with one button per category. onCreateView only starts the request and
 * returns the inflated view at once. createView runs later from the listener, so the view may
 * already be gone by then. Tapping a category button passes that category's "mf_zones" array, as a
 * JSON string, to a new MFZoneFragment pushed on the activity. onFailed does nothing, so after a
 * failed request the screen keeps its inflated layout.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFCategoryFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_sms, viewGroup, false);
        // apiResult.data is cast straight to JSONArray, so the endpoint must answer with an array
        // for createView to get its input.
        BackendTask backendTask = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult apiResult) {
                JSONArray response = (JSONArray) apiResult.data;
                createView(response);
            }

            @Override
            public void onFailed(APIResult apiResult) {

            }
        });
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", "mobile_fun/get_mobile_fun.php");
        params.put("user_id", AppConstants.ecUserId);
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this request run in parallel rather
        // than waiting behind other AsyncTasks on the default serial executor.
        backendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return view;
    }

    public void createView(JSONArray response) {
        View view = getView();
        // The user left before the answer came, so there is no list to fill.
        if (view == null) return;
        LinearLayout list_content = view.findViewById(R.id.list_content);
        // Clearing first means a second call rebuilds the list instead of appending duplicate
        // rows.
        list_content.removeAllViews();
        for (int i = 0; i < response.length(); i++) {
            try {
                // The try is per row, so a JSONException in one entry skips only that row. Because
                // addView comes last, an entry without "name" is never added, even though its
                // click listener was already set.
                final JSONObject obj = (JSONObject) response.get(i);
                RelativeLayout rl = new RelativeLayout(thisActivity);
                // The item layout is inflated with rl as its root, so rl becomes the row that gets
                // the margin and is added to the list.
                thisActivity.getLayoutInflater().inflate(R.layout.view_mf_category_item, rl);
                Button button = rl.findViewById(R.id.item_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        try {
                            // If "mf_zones" is missing, the key is left out of the bundle.
                            // MFZoneFragment then parses its "" default, gets a JSONException and
                            // shows an empty list.
                            bundle.putString("mf_zones_data", obj.getJSONArray("mf_zones").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MFZoneFragment mfZoneFragment = new MFZoneFragment();
                        mfZoneFragment.setArguments(bundle);
                        thisActivity.pushFragment(mfZoneFragment);
                    }
                });
                button.setText(obj.getString("name"));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The bottom margin spaces the rows apart inside the vertical list.
                params.bottomMargin = Helper.GetDimen(R.dimen.default_margin);
                rl.setLayoutParams(params);
                list_content.addView(rl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
