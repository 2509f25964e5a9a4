/*
 * Hands a phone number to the system dialer or to an SMS composer through implicit intents.
 * Nothing is dialled or sent until the user acts in that app.
 */
package com.lorroto.fidyguidev2.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Sender
{
    /**
     * Opens the phone app with the number filled in.
     */
    public static void call(Activity activity, String number)
    {
        // ACTION_DIAL only prefills the dialer, so unlike ACTION_CALL it needs no call permission.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * Opens the SMS app with the number and the text filled in.
     */
    public static void sendSms(Activity activity, String number, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        // sms_body is the extra that messaging apps read for the prefilled text.
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
    }
}
