/*
 * Stores a zone's date window as a Realm object parsed from JSON and tests whether today falls
 * inside it. The start and end are epoch seconds, but only their month and day are used, mapped
 * onto the current year. getTimes returns detached copies of the Time rows whose dateId matches
 * this id.
 */
package com.lorroto.fidyguidev2.models;

import com.lorroto.fidyguidev2.managers.RealmManager;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LBMDate extends RealmObject {
    @PrimaryKey
    public int id;

    public int dateStart;
    public int dateEnd;
    public int zoneId;

    // FUNCTIONS ---------------------------------------------------------------------------------
    public List<Time> getTimes() {
        Realm realm = RealmManager.getInstance().getRealm();

        // Creates a realm Query
        RealmQuery<Time> query = realm.where(Time.class);
        // Matches Time.dateId against this object's id, which is what links each Time to its date
        // window.
        query.equalTo("dateId", this.id);

        // Executes the Query
        RealmResults<Time> result = query.findAll();

        // Detaches the objects
        List<Time> allDetached = realm.copyFromRealm(result);

        return allDetached;
    }

    /**
     * A missing or non-integer key stops parsing at that point; the remaining fields stay at 0
     * after the stack trace is printed.
     */
    public LBMDate(JSONObject inputJson) {
        try {
            id = inputJson.getInt("id");
            dateStart = inputJson.getInt("date_start");
            dateEnd = inputJson.getInt("date_end");
            zoneId = inputJson.getInt("zone_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public LBMDate() {
    }

    // SUPPORT FUNCTIONS
    // Convert LBM epoch date to real date
    public Calendar getRealDate(int lbmDate, boolean end) {
        Calendar dStart = Calendar.getInstance();
        // lbmDate is in seconds, so it is scaled to milliseconds; the 1000L keeps the
        // multiplication in long range.
        dStart.setTimeInMillis(1000L * lbmDate);

        // Use this year with the month and day of the LBM date
        Calendar today = Calendar.getInstance();
        // Seconds and milliseconds keep the current time's values, since only year, month, day,
        // hour and minute are set. Example: a timestamp on 5 March with end false gives 5 March of
        // this year at 00:01.
        Calendar retval = Calendar.getInstance();
        retval.set(Calendar.YEAR, today.get(Calendar.YEAR));
        retval.set(Calendar.MONTH, dStart.get(Calendar.MONTH));
        retval.set(Calendar.DAY_OF_MONTH, dStart.get(Calendar.DAY_OF_MONTH));

        if (end) {
            retval.set(Calendar.HOUR_OF_DAY, 23);
            retval.set(Calendar.MINUTE, 59);
        } else {
            retval.set(Calendar.HOUR_OF_DAY, 0);
            retval.set(Calendar.MINUTE, 1);
        }
        return retval;
    }

    public boolean isInDateRange() {
        Calendar today = Calendar.getInstance();
        // Both comparisons are strict and the bounds are 00:01 and 23:59 local time, so the first
        // minute of the start day and the time after 23:59 on the end day fall outside the window.
        return (getRealDate(dateStart, false).before(today) && getRealDate(dateEnd, true).after(today));
    }
}
