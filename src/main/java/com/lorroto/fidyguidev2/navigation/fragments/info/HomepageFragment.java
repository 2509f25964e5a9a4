/*
 * Shows the homepage inside a WebView, inflated from its own layout, with the URL taken from
 * AppConstants.
 */
package com.lorroto.fidyguidev2.navigation.fragments.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

public class HomepageFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_homepage, container, false);

        WebView webView = view.findViewById(R.id.web_view);
        // loadUrl starts loading asynchronously, so the view is returned before the page has
        // arrived.
        webView.loadUrl(AppConstants.homepageURL);

        return view;
    }
}
