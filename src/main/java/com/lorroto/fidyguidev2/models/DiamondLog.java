/*
 * Stores one diamond transaction as a Realm object and formats it into a two-line Danish log
 * entry: the date, then the action.
 */
package com.lorroto.fidyguidev2.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DiamondLog extends RealmObject {

    /**
     * Values for direction. getText tests only for DIRECTION_USE, so any other value, including
     * DIRECTION_BUY, prints as a purchase.
     */
    public static final int DIRECTION_BUY = 1;
    public static final int DIRECTION_USE = 0;

    @PrimaryKey
    public int id;

    public int direction;
    public Date logDate;
    public int amount;
    public int price;
    public String unitName;
    public int inputId;

    // SUPPORT METHODS ---------------------------------------------------------------------------
    public String getText() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());

        String dateString = dateFormat.format(logDate);
        String actionString;

        if(direction == DIRECTION_USE) {
            actionString = "Brugt " + amount + " diamanter på " + unitName;
        } else {
            actionString = "Købte " + amount + " diamanter for " + price + " DKK";
        }

        // Example: direction 0, amount 5 and unitName "A" give the formatted date, a newline, then
        // "Brugt 5 diamanter på A".
        String log = dateString + ":\n" + actionString;

        return log;
    }

}
