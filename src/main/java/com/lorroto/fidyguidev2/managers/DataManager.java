/*
 * When DaySwitcher reports a new day, CheckNewDay resets the daily state in CoinManager and
 * LBMManager. getData asks LBMManager to fetch no more than once per minute.
 */
package com.lorroto.fidyguidev2.managers;

import android.util.Log;

import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.models.DaySwitcher;

import java.util.Calendar;

public class DataManager {
    private static DataManager _instance;

    private Calendar lastDataFetch = null;

    private DataManager() {

    }

    public static DataManager getInstance() {
        if (_instance == null) {
            _instance = new DataManager();
        }
        return _instance;
    }

    public static void CheckNewDay() {
        if (DaySwitcher.IsNewDay()) {
            Logger.Log("DataManager","IS NEW DAY!");


            CoinManager.getInstance().initializeNewDay();
            LBMManager.getInstance().initializeNewDay();


        }
        else
        {
            Logger.Log("DataManager","is not new day!");
        }
    }

    public void getData()
    {
        boolean shouldGetData = true;
        if (lastDataFetch != null)
        {

            long validTimeStamp = 1 * 60 * 1000; //1 minute
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long lastFetchTime = lastDataFetch.getTimeInMillis();

            // The fetch is skipped while the last one is at most 60000 ms old. With a last fetch
            // at 0 ms, a call at 45000 skips and a call at 61000 fetches.
            if (currentTime - validTimeStamp <= lastFetchTime)
            {
                //Datet er endnu ikke udloebet!
                shouldGetData = false;
            }
        }

        if (shouldGetData)
        {
            Log.d("DataManager","FETCH DAT DATA!!!!!");
            LBMManager.getInstance().fetchData();
            // The timestamp is taken when fetchData is called, not when it finishes. It is kept
            // only in memory, so the first call after the process starts always fetches.
            lastDataFetch = Calendar.getInstance();
        }
        else
        {
            Log.d("DataManager","DONT FETCH DATA!");
        }
    }
}
