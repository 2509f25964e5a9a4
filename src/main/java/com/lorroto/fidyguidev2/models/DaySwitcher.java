package com.lorroto.fidyguidev2.models;

import com.lorroto.fidyguidev2.managers.RealmManager;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Single stored row, id 1, holding the last day the app saw, used to detect a change of day.
 */
public class DaySwitcher extends RealmObject {

    @PrimaryKey
    public int id;
    public Date date;

    // SUPPORT METHODS ---------------------------------------------------------------------------
    public static boolean IsNewDay() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());

        final DaySwitcher ds = GetDaySwitcher();

        String currentDateString = dateFormat.format(new Date()); // Find todays date
        int today = Integer.parseInt(currentDateString); // Change date to int

        String lastDateString = dateFormat.format(ds.date); // Find last stored date
        int lastDate = Integer.parseInt(lastDateString); // Change date to int

        boolean isNewDay = (lastDate < today);

        if(isNewDay) {
            // Update Date switch to today
            Realm realm = RealmManager.getInstance().getRealm();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ds.date = new Date();
                }
            });
        }
        return isNewDay;
    }

    /**
     * Returns the single DaySwitcher, creating it on first use.
     */
    public static DaySwitcher GetDaySwitcher() {
        Realm realm = RealmManager.getInstance().getRealm();
        // Try to find existing DaySwitcher
        RealmResults<DaySwitcher> result = realm.where(DaySwitcher.class).findAll();
        // If it does not exist, create it; the live results pick it up
        if(result.size() == 0) {
            // Create daily switch if it was not already in realm
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    DaySwitcher daySwitcher = new DaySwitcher();
                    daySwitcher.id = 1;
                    // Epoch 0 formats to a day before any current date, so the first IsNewDay
                    // check counts as a new day.
                    daySwitcher.date = new Date(0);
                    realm.copyToRealm(daySwitcher);
                }
            });
        }

        return result.first();
    }
}
