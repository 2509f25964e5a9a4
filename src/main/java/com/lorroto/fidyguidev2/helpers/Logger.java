/*
 * Forwards messages to Log.d only after DEBUG is set to true, and DEBUG starts as false.
 */
package com.lorroto.fidyguidev2.helpers;

import android.util.Log;

public class Logger
{

    public static boolean DEBUG;

    public static void Log(String message)
    {
        Logger.Log("Logger",message);
    }

    public static void Log(String tag,String message)
    {
        if (DEBUG == true)
        {
            Log.d(tag,message);
        }
    }
}
