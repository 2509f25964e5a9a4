/*
 * Common base for the app's fragments: it records the concrete class's simple name as a log tag,
 * caches the hosting MainActivity in onCreate, and on each resume asks that activity for a random
 * background, except in the two message screens.
 */
package com.lorroto.fidyguidev2.navigation.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.lorroto.fidyguidev2.navigation.MainActivity;

public class BaseFragment extends Fragment {
    public MainActivity thisActivity;
    public String logTag;

    public BaseFragment() {
        super();
        logTag = this.getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // We only want to set Random BG for some fragments.
        if (!(this instanceof MessageFragment) && !(this instanceof MessageListFragment)) {
            thisActivity.setRandomBackground();
        }
    }
}
