/*
 * Turns the JSON array passed in the "mf_actions_data" argument into a vertical list of action
 * items. Each item is inflated from a layout and shows a button with the entry's name and its
 * disclaimer text. Clicking the button places a call or sends an SMS through Sender, depending on
 * the entry's "type"; any other type does nothing.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.helpers.Sender;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFActionFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mfzone, container, false);
        LinearLayout listContentLayout = view.findViewById(R.id.list_content);
        // Clears whatever the inflated layout holds in the list before items are added.
        listContentLayout.removeAllViews();


        try {
            // A missing argument gives "", which the JSONArray constructor rejects with a
            // JSONException, so the list stays empty.
            String actionsDataString = getArguments().getString("mf_actions_data", "");

            JSONArray jArray = new JSONArray(actionsDataString);

            // Run loop - and get stuff baby
            for (int i = 0; i < jArray.length(); i++) {
                // Declared final so the click listener can read the entry later.
                final JSONObject object = (JSONObject) jArray.get(i);

                RelativeLayout contentItem = new RelativeLayout(this.thisActivity);

                // Inflate it
                this.thisActivity.getLayoutInflater().inflate(R.layout.view_mf_action_item, contentItem);

                // Sæt title
                Button button = contentItem.findViewById(R.id.item_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // type, number and text are read only when the button is clicked. A call
                        // needs no "text", so a missing one reads as empty.
                        try {
                            String type = object.getString("type");
                            String number = object.getString("number");
                            String sms = object.optString("text");

                            Logger.Log("Text: " + sms);

                            if (type.equals("call")) {
                                Sender.call(thisActivity, number);
                            } else if (type.equals("sms")) {
                                Sender.sendSms(thisActivity, number, sms);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A missing "name" or "disclaimer" throws to the outer catch, which ends the loop;
                // items added before it remain.
                button.setText(object.getString("name"));

                // Sæt disc
                TextView discText = contentItem.findViewById(R.id.disclaimer_text);
                discText.setText(object.getString("disclaimer"));

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Puts the default margin below each item so entries don't touch.
                layoutParams.bottomMargin = Helper.GetDimen(R.dimen.default_margin);
                contentItem.setLayoutParams(layoutParams);

                listContentLayout.addView(contentItem);


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }

}
