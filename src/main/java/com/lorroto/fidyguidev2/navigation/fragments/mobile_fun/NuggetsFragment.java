/*
 * Shows the free and paid nugget counts held by the CoinManager singleton, with a button that
 * pushes BuyNuggetsFragment. The counts are read when the view is created and again in every
 * onResume. This way, returning from the purchase screen shows current values.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

public class NuggetsFragment extends BaseFragment {

    /**
     * These are assigned in onCreateView, and refreshCoins dereferences them, so it must not run
     * before the view exists.
     */
    TextView freeText, paidText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_nuggets, viewGroup, false);

        Button buy_nuggets_button = view.findViewById(R.id.buy_nuggets_button);
        buy_nuggets_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisActivity.pushFragment(new BuyNuggetsFragment());
            }
        });

        freeText = view.findViewById(R.id.free_nuggets_text_view);
        paidText = view.findViewById(R.id.paid_nuggets_text_view);
        refreshCoins();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Update coins
        refreshCoins();
    }

    public void refreshCoins() {
        // Concatenating with "" turns the number into text. Passing an int to setText would be
        // read as a string resource id instead.
        freeText.setText("" + CoinManager.getInstance().freeCoins);
        paidText.setText("" + CoinManager.getInstance().paidCoins);
    }
}
