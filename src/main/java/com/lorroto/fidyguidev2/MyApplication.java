/*
 * Keeps the running Application in a static field as soon as the process creates it, so code
 * without a Context can reach it, then tells StateManager that launching has finished.
 */
package com.lorroto.fidyguidev2;

import android.app.Application;

import com.lorroto.fidyguidev2.managers.StateManager;

public class MyApplication extends Application {
    private static MyApplication _instance;

    public static MyApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;

        StateManager.getInstance().didFinishLaunching();
    }
}
