/*
 * Stores a daily time-of-day window as a Realm object that belongs to an LBMDate through dateId,
 * and returns detached copies of the messages scheduled for it. Window bounds are HHmm integers
 * compared against the current local clock time.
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

public class Time extends RealmObject {
    @PrimaryKey
    public int id;

    public int dateId;
    public int timeStart;
    public int timeEnd;

    // FUNCTIONS ---------------------------------------------------------------------------------
    public List<Message> getMessages() {
        Realm realm = RealmManager.getInstance().getRealm();

        // Creates a realm Query
        RealmQuery<Message> query = realm.where(Message.class);
        // Matches Message.timeId, which the Message JSON constructor fills from message_id.
        query.equalTo("timeId", this.id);

        // Executes the Query
        RealmResults<Message> result = query.findAll();

        // Detaches the objects
        List<Message> allDetached = realm.copyFromRealm(result);

        return allDetached;
    }

    public Time(JSONObject inputJson) {
        // A missing key leaves that field and every field read after it at 0.
        try {
            id = inputJson.getInt("id");
            timeStart = inputJson.getInt("time_interval_start");
            timeEnd = inputJson.getInt("time_interval_end");
            dateId = inputJson.getInt("date_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public Time() {
    }

    // SUPPORT METHODS ---------------------------------------------------------------------------
    public boolean isInTimeRange() {
        int timeNow = getCurrentHourMilitaryFormat();
        // Both bounds are inclusive. Example: at 14:05 timeNow is 1405, so a window from 900 to
        // 1700 matches.
        return timeStart <= timeNow && timeNow <= timeEnd;
    }

    public int getCurrentHourMilitaryFormat()
    {
        Calendar calendar = Calendar.getInstance();
        // Zero padding keeps hour and minute in fixed positions. Parsing drops leading zeros, so
        // 00:07 becomes 7 and 09:30 becomes 930.
        String string = String.format("%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return Integer.parseInt(string);
    }

}
