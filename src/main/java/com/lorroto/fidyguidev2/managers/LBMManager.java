/*
 * Runs location-based messaging. GPS fixes go to proximityCheck, which walks the cached Realm
 * zones, then each zone's dates, times and messages. For every zone the device is inside, an
 * eligible message is shown at once, shown after a server lottery call, or checked again after a
 * delay. fetchData replaces the local zone, date, time and message tables with the server's lists,
 * keeping visited and received flags, and initializeNewDay clears those flags. showMessage asks
 * the server whether the message may be received, then stores a negative-id copy, notifies,
 * refreshes the UI and reports receipt. The field initializers query Realm and read
 * StateManager.mainActivity, so both must be ready before the first getInstance call.
 */
package com.lorroto.fidyguidev2.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.helpers.NotificationHelper;
import com.lorroto.fidyguidev2.models.LBMDate;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.models.Time;
import com.lorroto.fidyguidev2.models.Zone;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.fragments.MessageListFragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBMManager implements LocationListener {
    public String logTag = "LBMManager";
    private static LBMManager _instance;
    /**
     * Most recent GPS fix, null until the first update; the delayed time-based check treats null
     * as outside the zone.
     */
    public Location lastLocation = null;
    /**
     * Ids of time-based messages that have a pending delayed check, so repeated fixes inside a
     * zone do not schedule the same message twice; an id is removed when its runnable fires.
     */
    public ArrayList<Integer> scheduledTimebasedMessaggeIds = new ArrayList<>();
    /**
     * Start of the GPS inactivity window; it is reset when updates start and after each message
     * the server accepts, but not by location fixes themselves.
     */
    public Calendar lastGPSActivity = Calendar.getInstance();
    private boolean updatingLocation;

    private LBMManager() {

    }

    /**
     * Clears every zone's visited flag and every message's received flag in one transaction so
     * they commit together; stored copies lose received too, but fetchData still keeps them
     * because it also filters on isStored.
     */
    public void initializeNewDay() {
        Realm realm = RealmManager.getInstance().getRealm();
        RealmResults<Zone> zones = realm.where(Zone.class).findAll();
        RealmResults<Message> messages = realm.where(Message.class).findAll();


        realm.beginTransaction();
        for (Zone zone :
            zones) {
            zone.setVisitedToday(false);
        }

        for (Message message :
            messages) {
            message.setReceived(false);
        }
        realm.commitTransaction();
    }

    public void startLocationManager() {
        try {
            // A minimum time and distance of 0 ask for every fix the provider produces; without
            // location permission this throws SecurityException, which is caught below and leaves
            // updatingLocation unchanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            lastGPSActivity = Calendar.getInstance();
            updatingLocation = true;

            final Handler handler = new Handler();

            // 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes of allowed inactivity.
            final long timeoutTime = 1000 * 60 * 30;


            // Stop GPS updates once there has been no activity for the timeout period
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Calendar now = Calendar.getInstance();
                    // Re-posts itself every minute while less than 30 minutes have passed since
                    // lastGPSActivity; for example, activity 29 minutes ago keeps updates running,
                    // while 31 minutes stops them.
                    if (timeoutTime > now.getTimeInMillis() - lastGPSActivity.getTimeInMillis()) {
                        handler.postDelayed(this, 1000 * 60);
                    } else {
                        stopLocationManager();
                    }
                }
            }, 1000 * 60);

        } catch (SecurityException e) {
            Logger.Log(logTag, "Gps not enabled...");
            Logger.Log(logTag, "error: " + e.toString());
        }
    }

    public void stopLocationManager() {
        stopLocationManager(false);
    }

    /**
     * If removeUpdates throws SecurityException it is swallowed and updatingLocation keeps its old
     * value.
     */
    public void stopLocationManager(boolean forceStop) {

        try {
            locationManager.removeUpdates(this);
            updatingLocation = false;
        } catch (SecurityException e) {
        }
    }

    public boolean isUpdatingLocation() {
        return updatingLocation;
    }

    /**
     * Creates the instance on first call, which runs the field initializers below.
     */
    public static LBMManager getInstance() {
        if (_instance == null) {
            _instance = new LBMManager();
        }
        return _instance;
    }

    /**
     * copyFromRealm returns unmanaged copies, so callers get a snapshot that later Realm writes
     * will not change.
     */
    public List<Zone> getZonesCopy() {
        return RealmManager.getInstance().getRealm().copyFromRealm(zones);
    }

    /**
     * Field initializers run at construction even though they appear after the constructor;
     * mainActivity must be non-null by then.
     */
    public LocationManager locationManager = (LocationManager) StateManager.getInstance().mainActivity.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Live RealmResults update as the Realm changes, so proximityCheck and the count logs in
     * fetchData see newly written rows without querying again.
     */
    public RealmResults<Zone> zones = RealmManager.getInstance().getRealm().where(Zone.class).findAll();
    public RealmResults<LBMDate> dates = RealmManager.getInstance().getRealm().where(LBMDate.class).findAll();
    public RealmResults<Time> times = RealmManager.getInstance().getRealm().where(Time.class).findAll();
    public RealmResults<Message> messages = RealmManager.getInstance().getRealm().where(Message.class).findAll();

    /**
     * Wipes the local tables in one transaction, then inserts zones, dates, times and messages
     * each in its own transaction. The order matters, because visited and received flags are taken
     * from the rows that survive the wipe.
     */
    public void fetchData() {
        BackendTask task = new BackendTask(true, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                JSONObject data = (JSONObject) result.data;
                JSONArray zones;
                JSONArray dates;
                JSONArray times;
                JSONArray messages;

                try {
                    Realm realm = RealmManager.getInstance().getRealm();

                    realm.executeTransaction(new Realm.Transaction() {
                        public void execute(Realm realm) {
                            // Delete all non-visited zones
                            realm.where(Zone.class).equalTo("visitedToday", false).findAll().deleteAllFromRealm();
                            // Delete all non-needed data
                            RealmResults<LBMDate> lbmDates = LBMManager.getInstance().dates;
                            // Reuses the cached live results; deleteAllFromRealm has to run inside
                            // this transaction.
                            lbmDates.deleteAllFromRealm();
                            RealmResults<Time> lbmTimes = LBMManager.getInstance().times;
                            lbmTimes.deleteAllFromRealm();
                            // Delete messages
                            RealmResults<Message> lbmMessages = realm.where(Message.class).equalTo("received", false).equalTo("isStored", false).findAll();
                            // Keeps received messages and stored copies, so re-imported messages
                            // can be matched against them below.
                            lbmMessages.deleteAllFromRealm();
                        }
                    });

                    // A missing key throws JSONException, which ends the import at that list;
                    // lists committed earlier remain.
                    zones = data.getJSONArray("zones");
                    realm.beginTransaction();
                    for (int i = 0; i < zones.length(); i++) {
                        JSONObject cZone = (JSONObject) zones.get(i);
                        Zone currentZone = new Zone(cZone);
                        // After the wipe only visited zones remain, so any match means the zone
                        // was visited today. The new row takes over that flag before it replaces
                        // the old one with the same id.
                        Zone matchedZone = realm.where(Zone.class).equalTo("id", currentZone.getId()).findFirst();

                        if (matchedZone != null) {
                            Logger.Log("Zone: " + currentZone.getName() + " already exists as visited");
                            currentZone.setVisitedToday(true);
                        }
                        realm.copyToRealmOrUpdate(currentZone);
                    }
                    realm.commitTransaction();

                    Log.d(logTag, "Count zones: " + LBMManager.this.zones.size());

                    dates = data.getJSONArray("dates");
                    realm.beginTransaction();
                    for (int i = 0; i < dates.length(); i++) {
                        JSONObject cDate = (JSONObject) dates.get(i);
                        realm.copyToRealmOrUpdate(new LBMDate(cDate));
                    }
                    realm.commitTransaction();

                    Log.d(logTag, "Count LBMDate: " + LBMManager.this.dates.size());

                    times = data.getJSONArray("times");
                    realm.beginTransaction();
                    for (int i = 0; i < times.length(); i++) {
                        JSONObject cTime = (JSONObject) times.get(i);
                        realm.copyToRealmOrUpdate(new Time(cTime));
                    }
                    realm.commitTransaction();

                    Log.d(logTag, "Count Time: " + LBMManager.this.times.size());

                    // The server sends messages under the key "texts".
                    messages = data.getJSONArray("texts");
                    realm.beginTransaction();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject cMessage = (JSONObject) messages.get(i);
                        Message currentMessage = new Message(cMessage);

                        // Has the message already been received?
                        RealmResults<Message> rMessage = realm.where(Message.class).equalTo("id", currentMessage.getId()).equalTo("received", true).findAll();

                        // Yes
                        if (rMessage.size() == 1) {
                            currentMessage.setReceived(true); // this line makes it unable to receive same messages
                        }
                        realm.copyToRealmOrUpdate(currentMessage);
                    }
                    realm.commitTransaction();

                    Log.d(logTag, "Count Message: " + LBMManager.this.messages.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(APIResult result) {

            }
        });
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", "lbm_data.php");
        params.put("app", "fidyguide");
        params.put("type", "flat");
        // Runs on the shared thread pool instead of the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void onLocationChanged(Location location) {
        // update the lastLocation
        lastLocation = location;
        // Every fix triggers a full scan; lastLocation is also read later by delayed time-based
        // checks.
        proximityCheck(location);
    }

    public void proximityCheck(Location location) {
        // Loop al zones to see if we are in a lbm zone
        for (final Zone zone : zones) {

            // The zone named "OutOfArea" is skipped completely: no distance check, no flags, no
            // messages.
            if (zone.getName().equals("OutOfArea")) {
                continue;
            }

            // distanceTo gives meters and is compared directly with radius. For example, with
            // radius 100, a distance of 80 continues and a distance of 120 skips the zone.
            final double distance = location.distanceTo(zone.getLocation());
            final double radius = zone.realmGet$radius();

            if (distance > radius) {
                // We are not in the lbm zone
                continue;
            }

            // Being inside "AppArea" only triggers the daily coin check; that zone is never marked
            // visited and shows no messages.
            if (zone.getName().equals("AppArea")) {
                // Check if we have to give daily coins
                CoinManager.getInstance().checkDailyFreeInsideCoins();
                continue;
            }

            final Realm realm = RealmManager.getInstance().getRealm();
            // Set visited today for the zone
            if (!zone.realmGet$visitedToday()) {
                realm.executeTransaction(new Realm.Transaction() {
                    public void execute(Realm realm) {
                        zone.setVisitedToday(true);
                    }
                });
            }

            // The zone is marked visited even when this check then skips it, because the flag is
            // written first.
            if (!zone.isDependenciesFulfilled()) continue;
            // Loop all the dates
            for (final LBMDate date : zone.getDates()) {

                if (!date.isInDateRange()) continue;

                // Loop all the times
                for (final Time time : date.getTimes()) {

                    if (!time.isInTimeRange()) continue;

                    // Here basically means: in zone, correct time, in date range

                    // Loop all the messages
                    for (final Message message : time.getMessages()) {
                        // Set by showMessage or the lottery branch and cleared by
                        // initializeNewDay, so a message passes this point at most once between
                        // resets.
                        if (message.realmGet$received()) {
                            Logger.Log("Already showed message id: " + message.realmGet$id());
                            continue;
                        }

                        // Lottery is checked first, so a lottery message with a non-zero afterTime
                        // goes through the lottery path; isNormal and isTimeBased are exact
                        // opposites.
                        boolean isLottery = (message.realmGet$lottery() == 1);
                        boolean isTimeBased = message.realmGet$afterTime() != 0;
                        boolean isNormal = message.realmGet$afterTime() == 0;

                        if (isLottery) {
                            Logger.Log("Showing lottery message: " + message.realmGet$id());

                            // show the message with new the txt text from callback
                            message.setReceived(true);
                            message.setHeadline(zone.realmGet$name());

                            // The message is persisted as received before the request, so later
                            // fixes skip it even if the lottery call fails.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(message);
                                }
                            });

                            BackendTask task = new BackendTask(false, new BackendTask.TaskListener() {
                                @Override
                                public void onFailed(APIResult result) {
                                    Logger.Log("cannot receive message: " + message.realmGet$id());
                                }

                                @Override
                                public void onFinished(APIResult result) {
                                    if(result.isSuccess()) {
                                        JSONObject data = (JSONObject) result.data;
                                        try {
                                            // The server's text replaces the local text;
                                            // showMessage then writes received and headline again
                                            // and asks whether the message may be received.
                                            message.setText(data.getString("text"));

                                            showMessage(message, zone);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Logger.Log("Lottery failed: "+message.realmGet$id());
                                    }
                                }
                            });
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("file", "lottery.php");
                            params.put("app", "fidyguide");
                            params.put("message_id", message.realmGet$id());
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

                        } else if (isNormal) {
                            Logger.Log("Showing normal message: " + message.realmGet$id());
                            showMessage(message, zone);
                        } else if (isTimeBased) {
                            Logger.Log("Showing timebased message: " + message.realmGet$id());
                            // Is this a timebased message. If yes we wait and then re-check

                            Logger.Log("Scheduling time based message: " + message.realmGet$id());
                            // Only the first fix inside the zone schedules a check; later fixes
                            // log "already scheduled" until the runnable fires.
                            if (!scheduledTimebasedMessaggeIds.contains(message.realmGet$id())) {

                                scheduledTimebasedMessaggeIds.add(message.realmGet$id());

                                Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // Boxing to Integer makes remove(Object) drop the id
                                        // value; remove(int) would treat the id as a list index.
                                        scheduledTimebasedMessaggeIds.remove(new Integer(message.realmGet$id()));

                                        boolean distanceMatches = false;
                                        // New distance check
                                        if (lastLocation != null) {
                                            double distance = lastLocation.distanceTo(zone.getLocation());
                                            // Uses the radius captured at scheduling time and the
                                            // latest fix at firing time; the check is skipped if
                                            // no fix exists.
                                            if (distance <= radius) {
                                                distanceMatches = true;
                                            }
                                        }

                                        // The message is shown only if StateManager's isInApp flag
                                        // is also true when the timer fires.
                                        boolean isInApp = StateManager.getInstance().isInApp;

                                        if (distanceMatches && isInApp) { // still within app and distance!?
                                            // show that message
                                            Logger.Log("show time based message! " + message.realmGet$id());
                                            showMessage(message, zone);

                                        } else {
                                            Logger.Log("NOT showing time based message! " + message.realmGet$id());
                                        }
                                    }
                                }, message.realmGet$afterTime() * 1000 * 60);

                            } else {
                                Logger.Log("already scheduled: " + message.realmGet$id());
                            }
                        }
                    } // end of messages
                } // end of times
            } // end of dates
        } // end of zones
    }

    /**
     * Marks the message received and persists it before asking the server, so a refused or failed
     * request still leaves it received until initializeNewDay.
     */
    public void showMessage(final Message message, final Zone zone) {

        Logger.Log(logTag, "Showing message for "+zone.realmGet$name()+" (message.id:"+message.realmGet$id()+"): " + message.realmGet$text()+" lottery: "+ message.realmGet$lottery());
        final Realm realm = RealmManager.getInstance().getRealm();
        // show the message
        message.setReceived(true);
        message.setHeadline(zone.realmGet$name());

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(message);
            }
        });

        // check if we can receive the message:
        BackendTask task = new BackendTask(false, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                if (result.isSuccess()) {
                    // Builds a new unmanaged Message field by field and links it back through
                    // originalId. Its received and stored flags protect it from fetchData's
                    // delete.
                    final Message storedMessage = new Message();
                    storedMessage.setHeadline(message.realmGet$headline());
                    storedMessage.setText(message.realmGet$text());
                    storedMessage.setCategory(message.realmGet$category());
                    storedMessage.setAudioLink(message.realmGet$audioLink());
                    storedMessage.setHomepageLink(message.realmGet$homepageLink());
                    storedMessage.setVideoLink(message.realmGet$videoLink());
                    storedMessage.setImageLink(message.realmGet$imageLink());
                    storedMessage.setOriginalId(message.realmGet$id());
                    storedMessage.setReceived(true);
                    storedMessage.setStored(true);
                    storedMessage.setReceivedDate(Calendar.getInstance().getTimeInMillis());
                    storedMessage.setImageUrl(message.realmGet$imageUrl());
                    // Stored copies get negative ids below the current minimum
                    int id = realm.where(Message.class).min("id").intValue();
                    // Stored copies get ids below every existing id. A minimum of 42 gives -1, and
                    // a minimum of -3 gives -4, so they never clash with positive server ids.
                    id = id > 0 ? -1 : id - 1;
                    storedMessage.setId(id);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealm(storedMessage);
                        }
                    });

                    // The notification id argument is the original message id plus
                    // NotificationHelper.MessageIdConstant.
                    NotificationHelper.ShowNotification(message.realmGet$headline(), message.realmGet$text(), message.realmGet$id() + NotificationHelper.MessageIdConstant, true);
                    // Refresh the message list
                    MainActivity mainActivity = StateManager.getInstance().mainActivity;

                    if (mainActivity.currentMessageFragment != null
                            && mainActivity.currentMessageFragment instanceof MessageListFragment) {
                        ((MessageListFragment) mainActivity.currentMessageFragment).refresh();
                    }
                    // A delivered message restarts the 30-minute GPS inactivity window.
                    lastGPSActivity = Calendar.getInstance();

                    StateManager.getInstance().mainActivity.refreshMessageBadge();

                    // Reports the original server id, not the negative id of the stored copy.
                    logMessageReceived(message.realmGet$id());
                } else {
                    Logger.Log("cannot receive message: " + message.realmGet$id());
                }
            }

            @Override
            public void onFailed(APIResult result) {
                Logger.Log("cannot receive message: " + message.realmGet$id());
            }
        });
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", "can_receive_message.php");
        params.put("app", "fidyguide");
        params.put("message_id", message.realmGet$id());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Sends the device UUID, the message id and the platform; the result is only logged and
     * nothing is retried.
     */
    public void logMessageReceived(int id) {
        // Report to the server that the message was received
        BackendTask task = new BackendTask(false, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {
                if (result.isSuccess()) {
                    Logger.Log("Message received logged successfully!");
                } else {
                    Logger.Log("Message received logging FAILED!");
                }
            }

            @Override
            public void onFailed(APIResult result) {

            }
        });
        final HashMap<String, Object> params = new HashMap<>();
        params.put("file", "message_received.php");
        params.put("uuid", Helper.GetUUID());
        params.put("message_id", id);
        params.put("platform", "Android");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d(logTag, "Provider enabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d(logTag, "Provider disabled: " + s);
    }
}
