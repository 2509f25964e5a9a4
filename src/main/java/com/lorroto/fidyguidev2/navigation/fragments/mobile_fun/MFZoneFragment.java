/*
 * Builds the zone list for one category from the "mf_zones_data" argument that MFCategoryFragment
 * sets, with no network call. Each zone becomes a button. Tapping it passes that zone's
 * "mf_actions" array, as a string, to a new MFActionFragment pushed on the activity.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//mf_zones
public class MFZoneFragment extends BaseFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_mfzone, viewGroup, false);
        LinearLayout list_content = view.findViewById(R.id.list_content);
        list_content.removeAllViews();
        try {
            // getArguments() must not be null here. A missing key yields "", which is not valid
            // JSON, so the parser throws and the list stays empty. One try wraps the whole loop,
            // so a bad entry stops the loop: rows added before it remain and later rows are never
            // built.
            JSONArray response = new JSONArray(getArguments().getString("mf_zones_data", ""));
            for (int i = 0; i < response.length(); i++) {
                final JSONObject obj = (JSONObject) response.get(i);
                RelativeLayout rl = new RelativeLayout(thisActivity);
                thisActivity.getLayoutInflater().inflate(R.layout.view_mf_category_item, rl);
                Button button = rl.findViewById(R.id.item_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        try {
                            // A zone without "mf_actions" leaves the key out of the bundle, and
                            // MFActionFragment still gets pushed.
                            bundle.putString("mf_actions_data", obj.getJSONArray("mf_actions").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MFActionFragment mfActionFragment = new MFActionFragment();
                        mfActionFragment.setArguments(bundle);
                        thisActivity.pushFragment(mfActionFragment);
                    }
                });
                button.setText(obj.getString("name"));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = Helper.GetDimen(R.dimen.default_margin);
                rl.setLayoutParams(params);
                list_content.addView(rl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}
