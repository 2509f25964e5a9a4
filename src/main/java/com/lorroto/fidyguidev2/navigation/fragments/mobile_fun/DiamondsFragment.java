/*
 * Shows the user's paid diamond count from CoinManager, with a button that pushes
 * BuyDiamondsFragment. Five clicks on the header push DiamondLogFragment; each onResume restarts
 * that count and reloads the diamond number.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

public class DiamondsFragment extends BaseFragment {

    TextView diamondsText;
    RelativeLayout header;
    int logPressCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diamonds, container, false);

        Button buyDiamondsButton = view.findViewById(R.id.buy_diamonds_button);
        buyDiamondsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisActivity.pushFragment(new BuyDiamondsFragment());
            }
        });

        diamondsText = view.findViewById(R.id.diamonds_text_view);
        // refreshCoins writes to diamondsText, so it runs only after the view lookup above.
        refreshCoins();

        header = view.findViewById(R.id.header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.Log("header clicked!");
                logPressCount++;
                // Not reset on reaching 5, so each further click before the next onResume pushes
                // another log fragment.
                if (logPressCount >= 5) {
                    Logger.Log("show secret diamond log!");
                    thisActivity.pushFragment(new DiamondLogFragment());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here shows the new balance after returning, e.g. from a purchase or a code
        // redemption.
        refreshCoins();
        logPressCount = 0;
    }

    public void refreshCoins() {
        // Concatenating with "" turns the int into text; setText(int) would instead treat the
        // number as a resource id.
        diamondsText.setText("" + CoinManager.getInstance().paidDiamonds);
    }
}
