/*
 * A six-player scorecard. Tagged EditTexts under hole_wrapper hold per-hole scores, and tagged
 * EditTexts under name_wrapper hold player names. Every text change in a hole field recalculates
 * the six totals. onResume loads saved values from the "fidy_preferences" SharedPreferences under
 * "scorecard_<tag>" keys. onPause hides the keyboard and writes the values back. The reset button
 * asks for confirmation, then restores default names, zeroes every hole and saves right away.
 */
package com.lorroto.fidyguidev2.navigation.fragments.mobile_fun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

public class ScorecardFragment extends BaseFragment {

    /**
     * Only children with a tag get a listener, and each tagged child is cast to EditText, so every
     * tagged child of hole_wrapper must be an EditText.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_scorecard, viewGroup, false);

        RelativeLayout hole_wrapper = view.findViewById(R.id.hole_wrapper);
        for (int i = 0; i < hole_wrapper.getChildCount(); i++) {
            View v = hole_wrapper.getChildAt(i);
            if(v.getTag() != null) {
                EditText editText = (EditText) v;
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Fires on every edit, including text set by code in load() and in reset.
                        // Totals therefore update without a separate refresh.
                        calcScores();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        }

        view.findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset is behind a confirmation dialog, and "Nej" only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setTitle("OBS!");
                builder.setMessage("Er du sikker på at du vil starte forfra?");
                builder.setCancelable(true);
                builder.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(
                        "Ja",
                        new DialogInterface.OnClickListener() {
                            // getView() is assumed non-null while the dialog is shown. The setText
                            // calls on hole fields each trigger calcScores, so the totals drop to
                            // 0 as the fields are zeroed.
                            public void onClick(DialogInterface dialog, int id) {
                                ((EditText) getView().findViewById(R.id.name1)).setText("Navn 1");
                                ((EditText) getView().findViewById(R.id.name2)).setText("Navn 2");
                                ((EditText) getView().findViewById(R.id.name3)).setText("Navn 3");
                                ((EditText) getView().findViewById(R.id.name4)).setText("Navn 4");
                                ((EditText) getView().findViewById(R.id.name5)).setText("Navn 5");
                                ((EditText) getView().findViewById(R.id.name6)).setText("Navn 6");
                                RelativeLayout hole_wrapper = getView().findViewById(R.id.hole_wrapper);
                                for (int i = 0; i < hole_wrapper.getChildCount(); i++) {
                                    View v = hole_wrapper.getChildAt(i);
                                    if(v.getTag() != null) {
                                        ((EditText) v).setText("0");
                                    }
                                }
                                // Saving immediately means the cleared card replaces the stored
                                // one even if the app is killed before onPause.
                                save();
                            }
                        });
                builder.create().show();
            }
        });

        return view;
    }

    /**
     * Sums each player's holes by the numeric tag's range: 1001–1999 goes to player 1, 2001–2999
     * to player 2, and so on up to 6999. For example, tag "2005" lies between 2000 and 3000 and
     * adds to sum2. A tag of exactly 2000, or 7000 and above, counts nowhere. Every child of
     * hole_wrapper is cast to EditText, and every tag must parse as an integer, because that parse
     * sits outside the try.
     */
    public void calcScores() {
        RelativeLayout hole_wrapper = getView().findViewById(R.id.hole_wrapper);
        int sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0, sum5 = 0, sum6 = 0;
        for (int i = 0; i < hole_wrapper.getChildCount(); i++) {
            View v = hole_wrapper.getChildAt(i);
            EditText editText = (EditText) v;
            Object tag = editText.getTag();
            if (tag != null) {
                int tagNumber = Integer.parseInt((String) tag);
                try {
                    // An empty or non-numeric field throws and is caught, so it simply adds
                    // nothing. A negative entry such as "-2" parses and lowers the total.
                    int val = Integer.parseInt(editText.getText().toString());
                    if (tagNumber > 1000 && tagNumber < 2000) sum1 += val;
                    else if (tagNumber > 2000 && tagNumber < 3000) sum2 += val;
                    else if (tagNumber > 3000 && tagNumber < 4000) sum3 += val;
                    else if (tagNumber > 4000 && tagNumber < 5000) sum4 += val;
                    else if (tagNumber > 5000 && tagNumber < 6000) sum5 += val;
                    else if (tagNumber > 6000 && tagNumber < 7000) sum6 += val;
                } catch (Exception ex) {

                }
            }
        }
        ((TextView) getView().findViewById(R.id.sum1)).setText("" + sum1);
        ((TextView) getView().findViewById(R.id.sum2)).setText("" + sum2);
        ((TextView) getView().findViewById(R.id.sum3)).setText("" + sum3);
        ((TextView) getView().findViewById(R.id.sum4)).setText("" + sum4);
        ((TextView) getView().findViewById(R.id.sum5)).setText("" + sum5);
        ((TextView) getView().findViewById(R.id.sum6)).setText("" + sum6);
    }

    /**
     * Writes every tagged name and hole field, trimmed, under "scorecard_" plus its tag, e.g. tag
     * "1003" becomes "scorecard_1003". Names and holes share this key space, so the two groups
     * need distinct tags.
     */
    public void save() {
        SharedPreferences.Editor editor = thisActivity.getSharedPreferences("fidy_preferences", Context.MODE_PRIVATE).edit();
        RelativeLayout name_wrapper = getView().findViewById(R.id.name_wrapper);
        for (int i = 0; i < name_wrapper.getChildCount(); i++) {
            View v = name_wrapper.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                String text = ((EditText) v).getText().toString().trim();
                editor.putString("scorecard_" + tag, text);
            }
        }
        RelativeLayout hole_wrapper = getView().findViewById(R.id.hole_wrapper);
        for (int i = 0; i < hole_wrapper.getChildCount(); i++) {
            View v = hole_wrapper.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                String text = ((EditText) v).getText().toString().trim();
                editor.putString("scorecard_" + tag, text);
            }
        }
        // commit() writes synchronously before returning. The data is therefore on disk by the
        // time onPause finishes.
        editor.commit();
    }

    /**
     * Only keys that exist in preferences overwrite a field, so on first run the layout's default
     * texts stay in place.
     */
    public void load() {
        SharedPreferences prefs = thisActivity.getSharedPreferences("fidy_preferences", Context.MODE_PRIVATE);
        RelativeLayout name_wrapper = getView().findViewById(R.id.name_wrapper);
        for (int i = 0; i < name_wrapper.getChildCount(); i++) {
            View v = name_wrapper.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                EditText editText = (EditText) v;
                String key = "scorecard_" + tag;
                if (prefs.contains(key)) {
                    editText.setText(prefs.getString(key, ""));
                }
            }
        }
        RelativeLayout hole_wrapper = getView().findViewById(R.id.hole_wrapper);
        for (int i = 0; i < hole_wrapper.getChildCount(); i++) {
            View v = hole_wrapper.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                EditText editText = (EditText) v;
                String key = "scorecard_" + tag;
                if (prefs.contains(key)) {
                    editText.setText(prefs.getString(key, ""));
                }
            }
        }
        // Setting hole texts already recalculates, but this final call also covers a first run
        // where no field was changed.
        calcScores();
    }

    @Override
    public void onPause() {
        super.onPause();
        // getCurrentFocus() can be null when nothing has focus, so the keyboard is hidden only
        // when a focused view provides a window token.
        if (thisActivity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(thisActivity.getCurrentFocus().getWindowToken(), 0);
        }
        save();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so getView() is available for load().
        load();
    }
}
