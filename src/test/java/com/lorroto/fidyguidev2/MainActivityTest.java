/*
 * Launches MainActivity through Robo and drives it with taps, scroll releases, swipes and back
 * presses. It checks the fragment in the content container, carousel offsets, dialogs and the
 * message panel's translation. Robolectric draws no frames, so each action is followed by
 * Robo.idle long enough for the delays the app posts. A shadow subclass of the location manager
 * rejects updates without the permission, and one test enables it through @Config.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.api.nbox.SocketClient;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.managers.LBMManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.managers.StateManager;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.models.Zone;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.customs.MyHorizontalScrollView;
import com.lorroto.fidyguidev2.navigation.fragments.info.OpeningHoursFragment;
import com.lorroto.fidyguidev2.navigation.fragments.info.WeatherFragment;
import com.lorroto.fidyguidev2.navigation.fragments.map.MyMapFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.BuyNuggetsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.DiamondsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.NuggetsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.TeleremoteFragment;

import dk.mobilepay.sdk.MobilePay;
import dk.mobilepay.sdk.model.Payment;

import io.realm.Realm;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 1 to 5: launch, the carousels, back and exit, the location permission, the message panel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /** Launches and lets the start's selections (Info after 500 ms, Åbningstider 200 ms later) happen. */
    private void start(boolean locationGranted) {
        activity = Robo.launch(locationGranted);
        Robo.idle(1000);
    }

    private Fragment content() {
        // The fragment currently in the content container, which is null before the first sub
        // selection.
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    private ViewGroup menu(int id) {
        return activity.findViewById(id);
    }

    /** Taps the carousel item at the 1-based index (child 0 is the start padding). */
    private void tap(int menuId, int index) {
        menu(menuId).getChildAt(index).performClick();
        // A whole second covers fragment switches, menu rebuilds and preselections.
        Robo.idle(1000);
    }

    /** Scrolls the carousel by finger to x and lets go: the release starts the scroller task. */
    private void scrollAndRelease(int carouselId, int x) {
        MyHorizontalScrollView carousel = activity.findViewById(carouselId);
        carousel.scrollTo(x, 0);
        // scrollTo sets the offset directly, so the UP event serves only as the release and its
        // coordinates do not matter.
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Robo.idle(1000);
    }

    /** MobilSjov preselects Teleremote, which lists the units when they arrive: the user waits for them. */
    private void waitForUnits() {
        Robo.waitFor("units", () -> ((ViewGroup) activity.findViewById(R.id.list_content)).getChildCount() > 0);
    }

    /** Robolectric draws no frames; the frame a device draws after the smooth scroll ends it. */
    private int scrollX(int carouselId) {
        View carousel = activity.findViewById(carouselId);
        // computeScroll advances the pending smooth scroll as a drawn frame would.
        carousel.computeScroll();
        return carousel.getScrollX();
    }

    private void swipe(int viewId, float fromY, float toY) {
        View view = activity.findViewById(viewId);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        // DOWN, then UP 50 ms later at toY. The 600 ms idle covers the panel's animation.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, toY, 0));
        Robo.idle(600);
    }

    private float panelY() {
        return activity.findViewById(R.id.message_view_container).getTranslationY();
    }

    private float dp(float dp) {
        // Converts dp to px so the checks hold at any density: at density 2, dp(120) is 240 px.
        return dp * activity.getResources().getDisplayMetrics().density;
    }

    private void assertPanel(boolean shown) {
        assertEquals(shown, activity.isMessageViewShown);
        // Shown means translationY 0, hidden means 500 dp up. The 0.5 px tolerance absorbs float
        // rounding.
        assertEquals(shown ? 0 : dp(-500), panelY(), 0.5f);
    }

    private void storeMessage(int id, boolean stored, boolean viewed) {
        Message message = new Message();
        message.setId(id);
        message.setHeadline("Besked " + id);
        message.setStored(stored);
        message.realmSet$viewed(viewed);
        Realm realm = RealmManager.getInstance().getRealm();
        realm.executeTransaction(r -> r.copyToRealm(message));
    }

    @Test
    public void launchConnectsFetchesAndShowsOpeningHours() {
        // MyApplication's didFinishLaunching has set up MobilePay (seen in the payment it would hand over).
        Payment payment = new Payment();
        payment.setProductPrice(BigDecimal.TEN);
        Intent pay = MobilePay.getInstance().createPaymentIntent(payment);
        assertEquals(AppConstants.merchantId, pay.getStringExtra("merchantId"));
        assertEquals("RESERVE", pay.getStringExtra("captureType"));

        activity = Robo.launch(true);
        // Both waits cover real asynchronous work, the socket connection and the first data store,
        // before the menu checks.
        Robo.waitFor("socket.io connected", () -> SocketClient.getInstance().isConnected());
        Robo.waitFor("lbm data stored", () -> RealmManager.getInstance().getRealm().where(Zone.class).findAll().size() > 0);
        assertEquals(List.of("MobilSjov", "Info", "Kort"), Robo.texts(menu(R.id.menu_content)));
        // Five children for three labelled items, the padding views at the ends accounting for the
        // other two.
        assertEquals(5, menu(R.id.menu_content).getChildCount());
        assertTrue(StateManager.getInstance().isInApp);
        assertTrue(LBMManager.getInstance().isUpdatingLocation());
        // 20 + 6 is the fresh-install free nuggets plus the daily amount, the same 26 the nuggets
        // screen shows.
        assertEquals(20 + 6, CoinManager.getInstance().getCoins());
        assertEquals(View.GONE, activity.findViewById(R.id.sub_carousel).getVisibility());

        // Launching takes under 200 ms of app time: 500 ms on, Info is selected, Åbningstider (200 ms later) not yet.
        Robo.idle(500);
        assertPanel(false);
        assertEquals("0", ((TextView) activity.findViewById(R.id.badge_text_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sub_carousel).getVisibility());
        assertEquals(List.of("Vejret", "Åbningstider", "Hjemmeside", "Køb billet"), Robo.texts(menu(R.id.sub_menu_content)));
        // Still null at 500 ms, because no sub item has been selected yet.
        assertEquals(null, content());
        Robo.idle(200);
        assertTrue(content() instanceof OpeningHoursFragment);
        // The stack holds one fragment, so a menu selection replaces rather than pushes.
        assertEquals(1, activity.fragments.size());

        // Every shown fragment draws a new background out of nine.
        Set<Integer> backgrounds = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            // Alternating between sub items 1 and 2 makes every tap show a new fragment. Tapping
            // the current item again would not.
            tap(R.id.sub_menu_content, 1 + i % 2);
            backgrounds.add(shadowOf(((ImageView) activity.findViewById(R.id.main_background)).getDrawable()).getCreatedFromResId());
        }
        // More than one distinct resource among 12 draws is enough, since the same background may
        // come up twice.
        assertTrue(backgrounds.toString(), backgrounds.size() > 1);
    }

    @Test
    public void carouselsSnapToTheNearestItemAndSwitchOnce() {
        // Without the location permission the map builds no GoogleApiClient, whose thread outlives the test.
        start(false);
        // Info sits one item in at 120 dp, so items are 120 dp apart: MobilSjov at 0, Info at 120,
        // Kort at 240.
        assertEquals(dp(120), scrollX(R.id.main_carousel), 0);
        tap(R.id.sub_menu_content, 1);
        assertTrue(content() instanceof WeatherFragment);
        Fragment weather = content();
        // Tapping the selected item again keeps the same fragment instance.
        tap(R.id.sub_menu_content, 1);
        assertSame(weather, content());

        // Released near the start: MobilSjov, whose menu preselects Teleremote.
        scrollAndRelease(R.id.main_carousel, (int) dp(10));
        waitForUnits();
        assertEquals(0, scrollX(R.id.main_carousel));
        assertEquals(List.of("Guld Nuggets", "Teleremote", "Diamanter", "Scorecard"), Robo.texts(menu(R.id.sub_menu_content)));
        assertTrue(content() instanceof TeleremoteFragment);

        // 250 dp is nearest to the item at 240 dp, which is Diamanter, the third.
        scrollAndRelease(R.id.sub_carousel, (int) dp(250));
        assertEquals(dp(240), scrollX(R.id.sub_carousel), 0);
        assertTrue(content() instanceof DiamondsFragment);
        Fragment diamonds = content();
        // Kept to show that the sub menu is not rebuilt.
        View nuggetsItem = menu(R.id.sub_menu_content).getChildAt(1);

        // Released on the current item again: it snaps back, nothing is rebuilt or switched.
        scrollAndRelease(R.id.main_carousel, (int) dp(40));
        assertEquals(0, scrollX(R.id.main_carousel));
        assertSame(diamonds, content());
        assertSame(nuggetsItem, menu(R.id.sub_menu_content).getChildAt(1));

        // 250 dp snaps to Kort at 240 dp, the map, which has no sub carousel.
        scrollAndRelease(R.id.main_carousel, (int) dp(250));
        assertEquals(dp(240), scrollX(R.id.main_carousel), 0);
        assertTrue(content() instanceof MyMapFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.sub_carousel).getVisibility());
        assertEquals(1, activity.fragments.size());
    }

    @Test
    public void backPopsThenAsksBeforeExit() {
        start(true);
        tap(R.id.menu_content, 1);
        waitForUnits();
        tap(R.id.sub_menu_content, 1);
        // The button is looked up inside the content container, where NuggetsFragment placed it.
        activity.findViewById(R.id.content).findViewById(R.id.buy_nuggets_button).performClick();
        Robo.idle(100);
        assertTrue(content() instanceof BuyNuggetsFragment);

        activity.onBackPressed();
        Robo.idle(100);
        assertTrue(content() instanceof NuggetsFragment);
        // Back popped BuyNuggetsFragment, leaving one fragment on the stack.
        assertEquals(1, activity.fragments.size());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // With one fragment left, back asks before exiting instead of popping.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getTitle().toString());
        // The negative button keeps the app running on the same fragment.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Robo.idle(100);
        assertFalse(activity.isFinishing());
        assertTrue(content() instanceof NuggetsFragment);

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle(100);
        assertTrue(activity.isFinishing());
    }

    /** A device refuses location updates to an app without the permission; Robolectric's shadow does not. */
    @Implements(LocationManager.class)
    public static class DeviceLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = DeviceLocationManager.class)
    public void locationPermissionIsExplainedAskedAndStartsUpdatesOnlyWhenGranted() {
        // Without the permission, the app shows an explanation first and requests nothing until
        // the user accepts it.
        start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sommerland mangler din position", shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle(100);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric never answers the request, so onRequestPermissionsResult is called by hand
        // below with the same code.
        assertEquals(99, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A denial and an empty result both leave updates off. Android sends an empty result when
        // the request is interrupted.
        activity.onRequestPermissionsResult(99, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(99, permissions, new int[0]);
        assertFalse(LBMManager.getInstance().isUpdatingLocation());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Granted first, so the shadow above lets the registration through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(99, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(LBMManager.getInstance().isUpdatingLocation());
        // LBMManager is itself the registered LocationListener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(LBMManager.getInstance()));
    }

    @Test
    public void messagePanelTogglesSwipesAndCountsUnviewed() {
        // Only stored, unviewed messages count for the badge: -1 and -2 count, while -3 (viewed)
        // and 7 (not stored) do not.
        storeMessage(-1, true, false);
        storeMessage(-2, true, false);
        storeMessage(-3, true, true);
        storeMessage(7, false, false);
        start(true);
        assertEquals("2", ((TextView) activity.findViewById(R.id.badge_text_view)).getText().toString());
        assertPanel(false);

        activity.findViewById(R.id.scrub).performClick();
        Robo.idle(600);
        assertPanel(true);
        activity.findViewById(R.id.scrub).performClick();
        Robo.idle(600);
        assertPanel(false);

        // A downward swipe on the badge opens the panel, and a second one keeps it open, so swipes
        // set the state rather than toggle it.
        swipe(R.id.badge_wrapper, 0, dp(100));
        assertPanel(true);
        swipe(R.id.badge_wrapper, 0, dp(100));
        assertPanel(true);
        swipe(R.id.message_view_decoration, dp(100), 0);
        assertPanel(false);
        swipe(R.id.scrub, 0, dp(100));
        assertPanel(true);
        swipe(R.id.scrub, dp(100), 0);
        assertPanel(false);
        // Moves of only 10 dp act as taps whatever their direction: the closed panel opens on an
        // upward one and the open panel closes on a downward one.
        swipe(R.id.badge_wrapper, dp(10), 0);
        assertPanel(true);
        swipe(R.id.message_view_decoration, 0, dp(10));
        assertPanel(false);
    }
}
