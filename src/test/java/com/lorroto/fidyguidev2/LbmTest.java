/*
 * Feeds GPS fixes through Robolectric's location manager shadow into the running app. It checks
 * what the zone logic stores in Realm, posts as notifications and reports to BackendServer. start
 * waits until the nine messages are stored, so every fix meets the full zone data. fix then runs
 * the tasks already due on the main looper, so the app's handling is done before the asserts.
 * Time-based rules are checked by advancing the clock with Robo.idle between fixes.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;

import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.helpers.NotificationHelper;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.DaySwitcher;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.models.Zone;
import com.lorroto.fidyguidev2.navigation.MainActivity;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.BackendServer;

/** Jobs 7 and 8: GPS fixes through the location manager show the zones' messages; a new day resets. */
@RunWith(RobolectricTestRunner.class)
public class LbmTest {
    /**
     * Coordinate pairs as {latitude, longitude}. Each named point falls in the zone of that name,
     * and FAR is used as a point away from them.
     */
    private static final double[] APP_AREA = {55.8960, 11.6078}, FAR = {55.9050, 11.6078};
    private static final double[] KAPERSKIBET = {55.8968, 11.6065}, VANDRUTSJEBANEN = {55.8951, 11.6092};
    private static final double[] FIDY_POSTEN = {55.8963, 11.6089}, SLIKAUTOMATEN = {55.8955, 11.6060};
    private static final double[] TOILETTERNE = {55.8972, 11.6080}, SKATTEJAGTEN = {55.8946, 11.6079};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void normalMessageIsStoredNotifiedListedAndLoggedOnce() {
        start();
        // The scrub click opens the message panel, whose list then shows the stored copy.
        activity.scrubView.performClick();
        // An unrelated notification is posted first, so the lookup under the message's own id has
        // to find the right one.
        NotificationHelper.ShowNotification("Fidy", "Velkommen", NotificationHelper.PushIdConstant);
        // The report count may already hold entries, so it is read as a baseline.
        int logged = BackendServer.received.getOrDefault(301, 0);
        fix(KAPERSKIBET);
        Message copy = waitForCopy(301);
        // The stored copy gets a negative id (-1 for the first) and keeps the source id in
        // originalId, which copies() queries.
        assertEquals(-1, copy.id);
        assertEquals("Kaperskibet", copy.headline);
        assertEquals("Vidste du", copy.category);
        assertEquals("https://www.park.example/billeder/kaperskibet.jpg", copy.imageLink);
        Notification notification = notification(301);
        assertEquals("Kaperskibet", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(copy.text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the app with goto_inbox set to true, read from the
        // PendingIntent's saved intent.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("goto_inbox", false));
        assertEquals(1, ((ListView) activity.findViewById(R.id.message_list_view)).getAdapter().getCount());
        assertEquals("1", activity.badgeTextView.getText().toString());
        Robo.waitFor("message_received.php", () -> BackendServer.received.getOrDefault(301, 0) == logged + 1);

        // Again in the same zone, then a refused message (Slikautomaten is full), then one more to wait for.
        fix(KAPERSKIBET);
        fix(SLIKAUTOMATEN);
        // The refused message leaves no row and no notification, so its log line is the only thing
        // to wait on. start sets Logger.DEBUG before launching.
        Robo.waitFor("refusal", () -> ShadowLog.getLogs().stream().anyMatch(l -> "cannot receive message: 305".equals(l.msg)));
        // Message 306 is a later marker: once its copy exists, the fixes before it have been
        // handled.
        fix(TOILETTERNE);
        waitForCopy(306);
        assertEquals(1, copies(301).size());
        assertEquals(0, copies(305).size());
        assertNull(notification(305));
        // A badge of 2 counts the copies of 301 and 306, and nothing for the repeated Kaperskibet
        // fix or for 305.
        assertEquals("2", activity.badgeTextView.getText().toString());
        Robo.waitFor("message_received.php", () -> BackendServer.received.getOrDefault(306, 0) > 0);
        // Still one report for 301, so the second Kaperskibet fix sent none.
        assertEquals(logged + 1, (int) BackendServer.received.get(301));
    }

    @Test
    public void lotteryAndTimeBasedMessages() {
        start();
        fix(FIDY_POSTEN);
        // Message 304 draws one of three texts, and whichever was drawn must be both stored and
        // notified.
        String drawn = waitForCopy(304).text;
        assertTrue(drawn, List.of("Du har vundet 5 Guld Nuggets! Vis beskeden i Informationen.",
                "Du har vundet en gratis sodavand i Pizzabaren!",
                "Desværre ingen gevinst i dag - prøv igen i morgen.").contains(drawn));
        assertEquals(drawn, notification(304).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Time-based (after 2 minutes): not shown when the user left the zone or the app, shown when still there.
        fix(VANDRUTSJEBANEN);
        // 60 s in Vandrutsjebanen, then FAR and 61 s more: the two-minute mark passes while the
        // user is outside the zone.
        Robo.idle(60_000);
        fix(FAR);
        Robo.idle(61_000);
        assertFalse(message(302).received);
        fix(VANDRUTSJEBANEN);
        // Re-entering and then pausing for 121 s lets the mark pass while the app is paused.
        controller.pause();
        Robo.idle(121_000);
        assertFalse(message(302).received);
        controller.resume();
        // After resume, a fresh fix restarts the count: nothing at 119 s, received at 120 s.
        fix(VANDRUTSJEBANEN);
        Robo.idle(119_000);
        assertFalse(message(302).received);
        Robo.idle(1_000);
        assertTrue(message(302).received);
        assertEquals("Vandrutsjebanen", waitForCopy(302).headline);
    }

    @Test
    public void appAreaOutOfAreaAndDependencies() throws Exception {
        start();
        // Zeroed so that the 20 coins for entering the app area can be seen on their own.
        CoinManager.getInstance().freeCoins = 0;
        fix(FAR);
        assertFalse(zone("OutOfArea").visitedToday);
        assertEquals(0, CoinManager.getInstance().freeCoins);
        fix(APP_AREA);
        assertEquals(20, CoinManager.getInstance().freeCoins);
        // A second fix inside adds nothing, so the 20 coins are given once.
        fix(APP_AREA);
        assertEquals(20, CoinManager.getInstance().freeCoins);

        // Skattejagten alone marks its zone visited but withholds message 309. After Kaperskibet
        // and Vandrutsjebanen are visited, a return delivers it.
        fix(SKATTEJAGTEN);
        assertTrue(zone("Skattejagten").visitedToday);
        assertFalse(message(309).received);
        fix(KAPERSKIBET);
        waitForCopy(301);
        fix(VANDRUTSJEBANEN);
        fix(SKATTEJAGTEN);
        assertTrue(message(309).received);
        assertEquals("Skattejagten", waitForCopy(309).headline);

        // a zone sent without its "dependencies" has none
        Zone plain = new Zone(new JSONObject("{\"id\": 99, \"name\": \"Legepladsen\", \"description\": \"\", \"category\": \"Forlystelse\","
                + " \"latitude\": 55.8980, \"longitude\": 11.6070, \"radius\": 20, \"unit_counter\": 0}"));
        // copyToRealmOrUpdate inserts the zone with id 99, or replaces one already stored with
        // that id.
        RealmManager.getInstance().getRealm().executeTransaction(r -> r.copyToRealmOrUpdate(plain));
        fix(new double[] {55.8980, 11.6070});
        assertTrue(zone("Legepladsen").visitedToday);
    }

    @Test
    public void firstResumeOfNewDayResetsDailyState() {
        start();
        fix(KAPERSKIBET);
        waitForCopy(301);
        // Zeroed to show whether a resume pays the daily coins again.
        CoinManager.getInstance().freeCoins = 0;
        controller.pause().resume();
        assertEquals(0, CoinManager.getInstance().freeCoins);
        assertTrue(insideCoinsGiven());
        assertTrue(zone("Kaperskibet").visitedToday);
        assertTrue(message(301).received);

        Realm realm = RealmManager.getInstance().getRealm();
        // Moving the DaySwitcher date back a day inside a transaction makes the next resume count
        // as the first of a new day.
        realm.executeTransaction(r -> DaySwitcher.GetDaySwitcher().date = new Date(System.currentTimeMillis() - 86_400_000L));
        controller.pause().resume();
        // 6 is the daily amount, also seen as 20 + 6 at first launch.
        assertEquals(6, CoinManager.getInstance().freeCoins);
        assertFalse(insideCoinsGiven());
        assertTrue(realm.where(Zone.class).equalTo("visitedToday", true).findAll().isEmpty());
        assertTrue(realm.where(Message.class).equalTo("received", true).findAll().isEmpty());
    }

    /** Starts the app with the location permission and waits for the zones' data. */
    private void start() {
        Logger.DEBUG = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Nine stored messages mean the backend data is in place before any fix is sent.
        Robo.waitFor("lbm data", () -> RealmManager.getInstance().getRealm().where(Message.class).findAll().size() == 9);
    }

    private void fix(double[] latLng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        // Accuracy and timestamps are filled in as a real GPS fix carries them.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation delivers the fix to the listeners registered with the shadow.
        // MainActivityTest shows LBMManager among them.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling with zero time runs only the tasks already due, so the fix is handled without
        // moving the clock.
        Robo.idle(0);
    }

    private static Message message(int id) {
        return RealmManager.getInstance().getRealm().where(Message.class).equalTo("id", id).findFirst();
    }

    private static Zone zone(String name) {
        return RealmManager.getInstance().getRealm().where(Zone.class).equalTo("name", name).findFirst();
    }

    private static List<Message> copies(int originalId) {
        return RealmManager.getInstance().getRealm().where(Message.class).equalTo("originalId", originalId).findAll();
    }

    private static Message waitForCopy(int originalId) {
        // Exactly one copy is required, so a duplicate store makes the wait fail instead of pass.
        Robo.waitFor("stored copy of " + originalId, () -> copies(originalId).size() == 1);
        return copies(originalId).get(0);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int messageId) {
        // Message notifications are posted under the message id plus 20000. The lookup gives null
        // when none was posted, as checked for 305.
        return shadowOf(notificationManager()).getNotification(messageId + 20000);
    }

    private static boolean insideCoinsGiven() {
        // The test shows the flag true after a same-day resume and false right after a new day's
        // resume.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fidy_preferences", Context.MODE_PRIVATE)
                .getBoolean("has_received_daily_inside", false);
    }
}
