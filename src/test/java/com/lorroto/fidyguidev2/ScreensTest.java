/*
 * Each test starts MainActivity under Robolectric, moves around by clicking carousel children and
 * checks what the reached fragment shows or stores: WebView addresses, Google Map markers and
 * camera, scorecard fields and preferences, and the intents fired by the SMS chain. Data from
 * requests is awaited with Robo.waitFor, while the app's timers are driven with Robo.idle, so
 * timer ticks can be counted exactly. The map test turns Logger.DEBUG on to count the train polls
 * in the log, and quietLog turns it off after every test. The helpers at the end find views by
 * text, tag or id name and project markers to check the camera.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.PreferenceManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.Zone;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.fragments.info.BuyTicketFragment;
import com.lorroto.fidyguidev2.navigation.fragments.info.HomepageFragment;
import com.lorroto.fidyguidev2.navigation.fragments.map.MyMapFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.MFCategoryFragment;

import io.realm.Realm;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Info's opening hours and web pages, the map, the scorecard and the SMS chain, each reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void quietLog() {
        // Logger.DEBUG is static and outlives a test, so it is reset after each test, whether the
        // test passed or failed.
        Logger.DEBUG = false;
    }

    /** Job 13: Info › Hjemmeside loads the park's homepage. */
    @Test
    public void homepageLoadsItsAddress() {
        MainActivity a = Robo.launch(true);
        Robo.idle(1000);
        tap(a, R.id.sub_menu_content, MainActivity.HOMEPAGE_INDEX);
        // fragments.peek() is the fragment on top of MainActivity's stack, the one the tap has
        // just shown.
        assertTrue(a.fragments.peek() instanceof HomepageFragment);
        // getLastLoadedUrl returns the address last passed to the WebView's loadUrl.
        assertEquals(AppConstants.homepageURL, shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Job 14: Info › Køb billet loads the ticket shop. */
    @Test
    public void buyTicketLoadsItsAddress() {
        MainActivity a = Robo.launch(true);
        Robo.idle(1000);
        tap(a, R.id.sub_menu_content, MainActivity.BUY_TICKET_INDEX);
        // The ticket shop is a different fragment class from the homepage, but it loads into a
        // view with the same web_view id.
        assertTrue(a.fragments.peek() instanceof BuyTicketFragment);
        assertEquals(AppConstants.buyTicketURL, shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * Job 15: Kort shows a marker with its category's icon for every stored zone but AppArea/OutOfArea and
     * zooms to fit them, my-location on; the train appears, is polled every 5 s and glides to its next
     * position; a filter button hides its category, also when the map is opened again; pause stops polling.
     */
    @Test
    public void mapShowsZonesTrainAndFilters() {
        Logger.DEBUG = true; // each poll of the train logs "Timer!!"
        // The permission is granted inline, not through Robo.launch, because the controller is
        // needed later to pause the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        Robo.idle(1000);
        Realm realm = RealmManager.getInstance().getRealm();
        // The marker checks below expect all ten zones to be in the Realm before the map opens.
        Robo.waitFor("zones stored", () -> realm.where(Zone.class).findAll().size() == 10);
        // AppArea in a shown category must still get no marker
        realm.executeTransaction(r -> r.where(Zone.class).equalTo("name", "AppArea").findFirst().realmSet$category("Info"));

        ((ViewGroup) a.findViewById(R.id.menu_content)).getChildAt(MainActivity.MAP_INDEX).performClick();
        // waitFor rather than idle, because the map fragment appears only after work that is not
        // driven by app time alone.
        Robo.waitFor("map", () -> a.fragments.peek() instanceof MyMapFragment);
        MyMapFragment fragment = (MyMapFragment) a.fragments.peek();
        // fragment.map stays null until the fragment has received its GoogleMap.
        Robo.waitFor("map ready", () -> fragment.map != null);
        GoogleMap map = fragment.map;
        Robo.waitFor("train marker", () -> train(map) != null); // first poll, no app time passed
        // Ten zones minus AppArea and OutOfArea leave these eight titles.
        assertEquals(Set.of("Kaperskibet", "Vandrutsjebanen", "Pizzabaren", "Fidy-posten", "Slikautomaten",
                "Toiletterne", "Informationen", "Skattejagten"), titles(map));
        Map<String, Integer> icons = Map.of("Forlystelse", R.drawable.button_forlystelse_map,
                "Mad/Drikke", R.drawable.button_madogdrikke_map, "MobilSjov", R.drawable.button_mobilsjov_map,
                "Automat", R.drawable.button_rygezone_map, "Toilet", R.drawable.button_toilet_map,
                "Info", R.drawable.button_info_map);
        // Each zone marker's snippet is its category, and its icon must be that category's
        // drawable in the table; zoneMarkers leaves the train out.
        for (Marker m : zoneMarkers(map)) {
            assertEquals(m.getTitle(), (int) icons.get(m.getSnippet()), m.getIcon().getResourceId());
        }
        assertCentred(map);
        // The map fragment's view gives the width and height that the markers are projected into.
        assertZoomedToFit(map, fragment.mapFragment.getView());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(R.drawable.button_train_map, train(map).getIcon().getResourceId());

        // the next poll comes 5 s after the first and moves the marker step by step
        LatLng start = train(map).getPosition();
        // The log is cleared so that polls() counts only the polls from here on.
        ShadowLog.clear();
        // 4990 ms gives no poll and 10 ms more gives exactly one, which pins the period at 5 s
        // after the first poll.
        Robo.idle(4990);
        assertEquals(0, polls());
        Robo.idle(10);
        assertEquals(1, polls());
        // Each round moves app time on by 16 ms until the train has moved more than 1e-9 degrees;
        // waitFor is needed because the new position comes from a request.
        Robo.waitFor("train moving", () -> {
            Robo.idle(16);
            return distance(start, train(map).getPosition()) > 1e-9;
        });
        LatLng between = train(map).getPosition();
        Robo.idle(1000);
        LatLng end = train(map).getPosition();
        // The position taken mid-way is closer to the start than the position a second later, and
        // short of it, so the marker glides in steps rather than jumping.
        assertTrue(distance(start, between) < distance(start, end) && distance(between, end) > 1e-9);

        // a filter button hides its category and is remembered
        a.findViewById(R.id.filter_button_forlystelse).performClick();
        // Selecting a filter button hides its category and saves true under the category's name.
        assertTrue(PreferenceManager.getInstance().getBooleanForKey("Forlystelse"));
        // Kaperskibet, Vandrutsjebanen and Skattejagten disappear, five markers remain, the train
        // stays, and the camera centres on what is left.
        assertEquals(Set.of("Pizzabaren", "Fidy-posten", "Slikautomaten", "Toiletterne", "Informationen"), titles(map));
        assertNotNull(train(map));
        assertCentred(map);
        // Going to Info and back builds a new MyMapFragment, so the selected button and the hidden
        // markers must come from the saved preference.
        tap(a, R.id.menu_content, MainActivity.INFO_INDEX);
        tap(a, R.id.menu_content, MainActivity.MAP_INDEX);
        MyMapFragment reopenedFragment = (MyMapFragment) a.fragments.peek();
        Robo.waitFor("reopened map ready", () -> reopenedFragment.map != null);
        GoogleMap reopened = reopenedFragment.map;
        assertTrue(a.findViewById(R.id.filter_button_forlystelse).isSelected());
        assertEquals(Set.of("Pizzabaren", "Fidy-posten", "Slikautomaten", "Toiletterne", "Informationen"), titles(reopened));

        // Paused, the activity must not poll: 15 s of app time is three periods, yet no poll is
        // logged.
        controller.pause();
        ShadowLog.clear();
        Robo.idle(15000);
        assertEquals(0, polls());

        // a train position answered before a map is ready is left for a later poll
        MyMapFragment early = new MyMapFragment();
        // The fragment is never attached, so its map stays null while its timer runs.
        early.startTimer();
        long answered = System.currentTimeMillis() + 1000;
        // A second of real time lets the background answer come back before the timer is stopped.
        Robo.waitFor("train answer", () -> System.currentTimeMillis() > answered);
        early.stopTimer();
        // The answer came back while map was null and left it null, without failing the test.
        assertNull(early.map);
    }

    /**
     * Job 22: MobilSjov › Scorecard adds up each player's column on every edit (empty or non-numeric counts 0),
     * keeps the sheet when it is left and shows it again, and resets it only after Ja.
     */
    @Test
    public void scorecardTotalsAreKeptAndReset() {
        MainActivity a = Robo.launch(true);
        Robo.idle(1000);
        openMobilSjov(a);
        tap(a, R.id.sub_menu_content, MainActivity.SCORECARD_INDEX);
        View sheet = a.findViewById(R.id.content);
        // The fields' tags are player times 1000 plus the hole, so 1001 and 1002 are player 1's
        // holes 1 and 2, and 2018 is player 2's hole 18.
        type(sheet, "1001", "4");
        type(sheet, "1002", "5");
        type(sheet, "2018", "3");
        // Player 1 has 4 + 5 = 9, player 2 has 3, and player 3 has 0.
        assertEquals(List.of("9", "3", "0"), sums(sheet, 3));
        type(sheet, "1003", "x");
        type(sheet, "1002", "");
        // "x" on hole 3 and an emptied hole 2 both count 0, so player 1's total drops to 4, from
        // hole 1 alone.
        assertEquals(List.of("4", "3", "0"), sums(sheet, 3));
        type(sheet, "name1", "Anna");

        // leaving the scorecard pauses it; a new one restores the sheet
        tap(a, R.id.sub_menu_content, MainActivity.NUGGETS_INDEX);
        tap(a, R.id.sub_menu_content, MainActivity.SCORECARD_INDEX);
        // The sheet is looked up again because the old views belonged to the scorecard that was
        // left.
        sheet = a.findViewById(R.id.content);
        assertEquals("Anna", text(sheet, "name1"));
        assertEquals("x", text(sheet, "1003"));
        assertEquals(List.of("4", "3", "0"), sums(sheet, 3));

        sheet.findViewById(R.id.reset_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Er du sikker på at du vil starte forfra?", shadowOf(ask).getMessage().toString());
        // The negative answer leaves the sheet untouched; only the positive answer resets it.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Robo.idle(100);
        assertEquals("Anna", text(sheet, "name1"));
        sheet.findViewById(R.id.reset_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle(100);
        // After the reset each of the six players is named "Navn" plus their number, and all 18
        // holes hold "0".
        for (int p = 1; p <= 6; p++) {
            assertEquals("Navn " + p, text(sheet, "name" + p));
            for (int hole = 1; hole <= 18; hole++) {
                assertEquals("0", text(sheet, String.valueOf(p * 1000 + hole)));
            }
        }
        assertEquals(List.of("0", "0", "0", "0", "0", "0"), sums(sheet, 6));
        // The reset is saved too, under "scorecard_" plus the field's tag: 1000 holds player 1's
        // name and 1003 player 1's hole 3.
        SharedPreferences saved = a.getSharedPreferences("fidy_preferences", Context.MODE_PRIVATE);
        assertEquals("Navn 1", saved.getString("scorecard_1000", null));
        assertEquals("0", saved.getString("scorecard_1003", null));
    }

    /**
     * Job 23: SMS_INDEX under MobilSjov lists the categories of get_mobile_fun.php; a category opens its zones,
     * a zone its actions, and an action dials or writes an SMS with its number and text.
     */
    @Test
    public void smsChainCallsAndTexts() {
        MainActivity a = Robo.launch(true);
        Robo.idle(1000);
        openMobilSjov(a);
        // The SMS list is first left before its answer arrives, then opened again, so a late
        // answer to the left fragment must not disturb the new one.
        Robo.leaveBeforeAnswer(a, MainActivity.SMS_INDEX);
        a.switchToIndex(MainActivity.SMS_INDEX, a.findViewById(R.id.sub_carousel));
        Robo.idle(100);
        assertTrue(a.fragments.peek() instanceof MFCategoryFragment);
        View content = a.findViewById(R.id.content);
        // waitFor, because the categories arrive from a request.
        Robo.waitFor("categories", () -> find(content, "Hilsner") != null);
        // texts returns only visible, non-empty texts, so this is the whole screen: the two
        // categories.
        assertEquals(List.of("Konkurrencer", "Hilsner"), Robo.texts(content));

        find(content, "Hilsner").performClick();
        Robo.idle(100);
        assertEquals(List.of("Scenen"), Robo.texts(content));
        find(content, "Scenen").performClick();
        Robo.idle(100);
        // The zone's two actions, each shown with its title followed by its price.
        assertEquals(List.of("Send en hilsen til scenen", "Koster 5 kr. + alm. SMS-takst",
                "Ring og ønsk en sang", "Koster alm. takst"), Robo.texts(content));

        find(content, "Send en hilsen til scenen").performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The SMS action opens an ACTION_SENDTO intent with an smsto: address and the message in
        // the sms_body extra.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:1231", sms.getDataString());
        assertEquals("HILSEN Fra os på række 3", sms.getStringExtra("sms_body"));
        find(content, "Ring og ønsk en sang").performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        // The call action uses ACTION_DIAL, which opens the dialer with the number filled in
        // rather than calling.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:70201235", call.getDataString());
    }

    // ---- helpers

    /** Taps the carousel item at the 1-based index (child 0 is the padding) and lets the switch happen. */
    private static void tap(MainActivity a, int carouselContent, int index) {
        ((ViewGroup) a.findViewById(carouselContent)).getChildAt(index).performClick();
        // 300 ms of app time lets the switch's posted work run.
        Robo.idle(300);
    }

    /** MobilSjov opens on Teleremote; wait for its units. */
    private static void openMobilSjov(MainActivity a) {
        tap(a, R.id.menu_content, MainActivity.MOBILSJOV_INDEX);
        // MobilSjov is ready once a view with the text "Vandkanonen" appears under content.
        Robo.waitFor("units", () -> find(a.findViewById(R.id.content), "Vandkanonen") != null);
    }

    private static View find(View root, String text) {
        // Depth first, returning the first view whose whole text equals text exactly, or null when
        // none does.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A scorecard field by its tag, or a name field by its id name. */
    private static EditText field(View sheet, String key) {
        // Keys starting with "name" are looked up as id names, so "name1" becomes the id name1;
        // every other key is a tag such as "1003".
        return key.startsWith("name") ? sheet.findViewById(sheet.getResources().getIdentifier(key, "id",
                sheet.getContext().getPackageName())) : sheet.findViewWithTag(key);
    }

    private static void type(View sheet, String key, String value) {
        // setText runs the field's change listeners at once, so the totals are current without
        // idling.
        field(sheet, key).setText(value);
    }

    private static String text(View sheet, String key) {
        return field(sheet, key).getText().toString();
    }

    private static List<String> sums(View sheet, int players) {
        // Reads the ids sum1 to sumN in player order, so index 0 is player 1's total.
        return java.util.stream.IntStream.rangeClosed(1, players).mapToObj(p -> ((TextView) sheet.findViewById(
                sheet.getResources().getIdentifier("sum" + p, "id", sheet.getContext().getPackageName()))).getText().toString())
                .collect(Collectors.toList());
    }

    private static Marker train(GoogleMap map) {
        // The train is the marker titled "Toget"; the result is null until a poll has placed it.
        return map.getMarkers().stream().filter(m -> "Toget".equals(m.getTitle())).findFirst().orElse(null);
    }

    private static List<Marker> zoneMarkers(GoogleMap map) {
        return map.getMarkers().stream().filter(m -> !"Toget".equals(m.getTitle())).collect(Collectors.toList());
    }

    private static Set<String> titles(GoogleMap map) {
        // A set, so the comparisons ignore the order of the markers.
        return zoneMarkers(map).stream().map(Marker::getTitle).collect(Collectors.toCollection(HashSet::new));
    }

    /** The camera looks at the middle of the zone markers. */
    private static void assertCentred(GoogleMap map) {
        List<Marker> zones = zoneMarkers(map);
        // The expected centre is the middle of the markers' bounding box in degrees, compared to
        // within 1e-9.
        double minLat = zones.stream().mapToDouble(m -> m.getPosition().latitude).min().getAsDouble();
        double maxLat = zones.stream().mapToDouble(m -> m.getPosition().latitude).max().getAsDouble();
        double minLng = zones.stream().mapToDouble(m -> m.getPosition().longitude).min().getAsDouble();
        double maxLng = zones.stream().mapToDouble(m -> m.getPosition().longitude).max().getAsDouble();
        LatLng target = map.getCameraPosition().target;
        assertEquals((minLat + maxLat) / 2, target.latitude, 1e-9);
        assertEquals((minLng + maxLng) / 2, target.longitude, 1e-9);
    }

    // Every zone marker lies inside the map's view at the camera's zoom (Web Mercator, 256 dp
    // world at zoom 0), and these markers let the camera come closer than the park-wide 16.
    private static void assertZoomedToFit(GoogleMap map, View view) {
        CameraPosition camera = map.getCameraPosition();
        assertTrue("zoom " + camera.zoom, camera.zoom > 16);
        // The world's width in pixels at this zoom; at zoom 17 and density 2 that is 256 × 2 ×
        // 131072 = 67,108,864 px.
        double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        for (Marker m : zoneMarkers(map)) {
            // The longitude offset from the camera, as a share of 360 degrees of that width,
            // measured from the view's centre.
            double x = view.getWidth() / 2.0 + (m.getPosition().longitude - camera.target.longitude) / 360 * world;
            double y = view.getHeight() / 2.0
                    - (mercator(m.getPosition().latitude) - mercator(camera.target.latitude)) / (2 * Math.PI) * world;
            assertTrue(m.getTitle() + " at " + x + "," + y,
                    x >= 0 && x <= view.getWidth() && y >= 0 && y <= view.getHeight());
        }
    }

    private static double mercator(double latitude) {
        // ln(tan(π/4 + φ/2)), which is 0 at the equator and grows towards the poles.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static long polls() {
        // Each train poll logs "Timer!!" while Logger.DEBUG is on, so counting those lines counts
        // the polls.
        return ShadowLog.getLogs().stream().filter(l -> "Timer!!".equals(l.msg)).count();
    }

    private static double distance(LatLng a, LatLng b) {
        // A plain distance in degrees, enough to tell whether and how far the marker has moved.
        return Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude);
    }
}
