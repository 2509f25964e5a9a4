/*
 * Posts a system notification that opens MainActivity with a goto_inbox boolean extra when tapped.
 * Each call builds the tap intent and, on Android 8 and later, ensures the channel exists. It then
 * posts the notification under the caller's id. The short overload passes false for the extra.
 */
package com.lorroto.fidyguidev2.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorroto.fidyguidev2.MyApplication;
import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.navigation.MainActivity;

import java.util.Calendar;

public class NotificationHelper {
    /**
     * These are fixed ids that callers can pass. Posting again with an id that is already shown
     * replaces that notification instead of adding another.
     */
    public static int PushIdConstant = 9999;
    public static int MessageIdConstant = 20000;

    public static void ShowNotification(String title, String message, int id) {
        ShowNotification(title, message, id, false);
    }

    public static void ShowNotification(String title, String message, int id, boolean gotoInbox)
    {
        Context context = MyApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_inbox",gotoInbox);
        // SINGLE_TOP hands the intent to a MainActivity already on top through onNewIntent,
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = null;


        // Android 12 and later require a mutability flag on PendingIntent, and FLAG_IMMUTABLE
        // meets that. Every version uses FLAG_UPDATE_CURRENT, so the goto_inbox extra from the
        // latest call replaces the earlier one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getActivity(context,0, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pending = PendingIntent.getActivity(context,0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationManager mNotificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are required from Android 8 on. Creating one whose id already exists only
        // updates its name, so repeating this on every call adds no duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("push_notification_channel","Sommerland push notifikation", NotificationManager.IMPORTANCE_DEFAULT));

        }


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "push_notification_channel")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentText(message)
                        .setWhen(Calendar.getInstance().getTimeInMillis())
                        .setAutoCancel(true)
                        .setContentIntent(pending);

        // The title must be non-null, since its length is read. An empty title shows only the
        // message text.
        if (title.length() > 0)
            mBuilder.setContentTitle(title);

        mBuilder.setColor(ContextCompat.getColor(context,R.color.fidy_green));


        Notification notification = mBuilder.build();
        // The defaults make devices before Android 8 play sound and vibrate. On later versions the
        // channel's importance governs this.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotificationManager.notify(id, notification);

    }

}
