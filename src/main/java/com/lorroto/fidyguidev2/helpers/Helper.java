/*
 * Static UI and device utilities that reach the current activity through StateManager's
 * mainActivity, so that field must be set before ShowAlert, GetDimen or GetUUID runs. Both short
 * alert overloads call the three-argument form. GetDeviceName builds a readable name with
 * Capitalize.
 */
package com.lorroto.fidyguidev2.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.lorroto.fidyguidev2.MyApplication;
import com.lorroto.fidyguidev2.managers.StateManager;
import com.lorroto.fidyguidev2.navigation.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class Helper
{
    public static void ShowAlert(String message)
    {
        ShowAlert("",message,null);
    }

    public static void ShowAlert(String title,String message)
    {
        ShowAlert(title,message,null);
    }

    /**
     * The title must be non-null, since its length is read, and an empty title leaves the dialog
     * untitled. The callback runs only on OK, not when the dialog is cancelled by back press or an
     * outside touch.
     */
    public static void ShowAlert(String title,String message,final ICallback callback)
    {
        MainActivity activity = StateManager.getInstance().mainActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (title.length() > 0)
            builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                               if (callback != null)
                                {
                                    callback.callback();
                                }
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static int GetDimen(int dimenId)
    {
        MainActivity mainActivity = StateManager.getInstance().mainActivity;
        // getDimension returns pixels as a float, and the cast truncates, so 15.75 becomes 15.
        return (int)mainActivity.getResources().getDimension(dimenId);
    }

    public static void PrintDimensionsInDP() {
        Context context = MyApplication.getInstance().getApplicationContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Dividing pixels by density gives dp, so 1080 px at density 2.75 is about 392.7 dp. The
        // values are logged only when Logger.DEBUG is true.
        float width = displayMetrics.widthPixels / displayMetrics.density;
        float height = displayMetrics.heightPixels / displayMetrics.density;
        Logger.Log("Helper","Width: " + width + " Height: " + height);
    }

    public static String GetUUID() {
        MainActivity mainActivity = StateManager.getInstance().mainActivity;
        String android_id = Settings.Secure.getString(mainActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
        UUID uuid = null;
        try {
            // nameUUIDFromBytes hashes the bytes with MD5, so the same Android ID always yields
            // the same UUID string.
            uuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"));
            return uuid.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "broken";
    }


    public static String GetDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive: manufacturer samsung with model SM-G991B gives Samsung
        // SM-G991B.
        if (model.startsWith(manufacturer)) {
            return Capitalize(model);
        } else {
            return Capitalize(manufacturer) + " " + model;
        }
    }


    public static String Capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
