/*
 * Shows the device ID from Helper.GetUUID and, below it, one row per DiamondLog entry stored in
 * Realm, newest first by logDate. Each row is a fresh RelativeLayout filled from view_diamond_log
 * and given that entry's text; with no entries only the ID is shown.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.DiamondLog;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import io.realm.RealmResults;
import io.realm.Sort;

public class DiamondLogFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diamond_log, container, false);
        TextView idText = view.findViewById(R.id.uuid_text_view);
        idText.setText("ID: " + Helper.GetUUID());
        LinearLayout listContent = view.findViewById(R.id.list_content);

        // Reads every DiamondLog once when the view is built, so entries added later appear only
        // when the fragment builds its view again.
        RealmResults<DiamondLog> diamondLogs = RealmManager.getInstance().getRealm().where(DiamondLog.class).findAll()
                .sort("logDate", Sort.DESCENDING);
        for (DiamondLog diamondLog : diamondLogs) {
            RelativeLayout templateView = new RelativeLayout(thisActivity);
            // Inflating into templateView attaches the layout to it, so findViewById on
            // templateView finds the row's text view.
            this.thisActivity.getLayoutInflater().inflate(R.layout.view_diamond_log, templateView);
            TextView logText = templateView.findViewById(R.id.diamond_log_text_view);
            logText.setText(diamondLog.getText());
            templateView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listContent.addView(templateView);
        }

        return view;
    }
}
