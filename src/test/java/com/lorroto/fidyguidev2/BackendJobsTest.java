/*
 * Drives MainActivity under Robolectric against BackendServer and checks the data fetch, the
 * weather, nugget and diamond balances, payments and codes. Every test calls start first, because
 * the helpers read the activity and controller it sets. open, click and tap move through the
 * carousels and screens with short idles after each action. buy waits for the payment id the app
 * stores in the "fidy_preferences" file. expectAlert uses the shownAlert field to tell a new
 * dialog from one already checked, so alerts must be expected in the order they appear.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.managers.DataManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.DiamondLog;
import com.lorroto.fidyguidev2.models.LBMDate;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.models.Time;
import com.lorroto.fidyguidev2.models.Zone;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.BuyDiamondsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.BuyNuggetsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.CodeForCoinsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.DiamondLogFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.DiamondsFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.TeleremoteFragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/** Jobs 6, 11, 16-19 and 24 against the backend stand-in (its data: stubs/data/backend.json). */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * Kept so tests can call pause().resume(). The tests show that this is when the app refetches
     * data and checks pending payments.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    /**
     * Last dialog already checked by expectAlert. It is null before the first check, so the first
     * wait only needs any dialog to appear.
     */
    private AlertDialog shownAlert;

    @Test
    public void lbmDataIsFetchedAndStoredAtMostOnceAMinute() throws Exception {
        start();
        Realm realm = RealmManager.getInstance().getRealm();
        // Nine messages mark the fetch as stored. The other tables are read after that without a
        // wait of their own.
        Robo.waitFor("lbm data", () -> realm.where(Message.class).findAll().size() == 9);
        assertEquals(10, realm.where(Zone.class).findAll().size());
        assertEquals(8, realm.where(LBMDate.class).findAll().size());
        assertEquals(9, realm.where(Time.class).findAll().size());

        // Today the user visited one zone and received one message; another zone is gone from the store.
        RealmResults<Zone> zones = realm.where(Zone.class).findAll();
        // Indexes 1 and 2 are just two distinct zones. The ids are read now because the dropped
        // object is no longer usable once deleted.
        Zone visited = zones.get(1);
        Zone dropped = zones.get(2);
        int visitedId = visited.getId();
        int droppedId = dropped.getId();
        Message received = realm.where(Message.class).findFirst();
        int receivedId = received.getId();
        realm.executeTransaction(r -> {
            visited.setVisitedToday(true);
            received.setReceived(true);
            dropped.deleteFromRealm();
        });

        // A resume within the minute fetches nothing: once a request sent after it is answered, the zone is still gone.
        app.pause().resume();
        open(MainActivity.INFO_INDEX, MainActivity.WEATHER_INDEX);
        // The check relies on the temperature showing "-" until the weather response has been
        // applied.
        Robo.waitFor("weather", () -> !text(R.id.weather_temp).equals("-"));
        assertNull(realm.where(Zone.class).equalTo("id", droppedId).findFirst());

        // A minute after the last fetch the next resume fetches again, keeping the visit and the received message.
        Field lastFetch = DataManager.class.getDeclaredField("lastDataFetch");
        lastFetch.setAccessible(true);
        ((Calendar) lastFetch.get(DataManager.getInstance())).add(Calendar.SECOND, -61);
        app.pause().resume();
        Robo.waitFor("second fetch", () -> realm.where(Zone.class).equalTo("id", droppedId).findFirst() != null);
        assertEquals(10, realm.where(Zone.class).findAll().size());
        assertEquals(1, realm.where(Zone.class).equalTo("visitedToday", true).findAll().size());
        assertEquals(visitedId, realm.where(Zone.class).equalTo("visitedToday", true).findFirst().getId());
        // All nine messages are still there, so the refetch neither duplicated nor lost rows while
        // merging the received flag.
        assertEquals(9, realm.where(Message.class).findAll().size());
        assertTrue(realm.where(Message.class).equalTo("id", receivedId).findFirst().received);
        assertEquals(1, realm.where(Message.class).equalTo("received", true).findAll().size());
    }

    @Test
    public void weatherShowsCelsiusAndTheIconOfTheReportedCode() {
        start();
        open(MainActivity.INFO_INDEX, MainActivity.WEATHER_INDEX);
        Robo.waitFor("weather", () -> !text(R.id.weather_temp).equals("-"));
        // the data's 21.4, 16.2 and 23.8 °C travel as kelvin and are cut to whole degrees
        assertEquals("21°", text(R.id.weather_temp));
        assertEquals("Min: 16°", text(R.id.weather_temp_min));
        assertEquals("Max: 23°", text(R.id.weather_temp_max));
        // code "03" (day or night) is cloudy
        ImageView icon = activity.findViewById(R.id.weather_icon);
        // getCreatedFromResId checks which drawable resource the ImageView was given, not what it
        // draws.
        assertEquals(R.drawable.weather_cloudy, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nuggetsShowBalancesAndBuyingOpensTheReturnedMobilePayAddress() {
        start();
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.NUGGETS_INDEX);
        assertEquals("26", text(R.id.free_nuggets_text_view)); // 20 on a fresh install + 6 daily outside coins
        assertEquals("0", text(R.id.paid_nuggets_text_view));
        click(R.id.buy_nuggets_button);
        // fragments is the activity's own stack, and peek returns the fragment on top of it.
        assertTrue(activity.fragments.peek() instanceof BuyNuggetsFragment);

        // buy returns the id the app stored after the backend created the payment.
        String paymentId = buy(R.id.button_nuggets_30);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The checkout token in the MobilePay link must be exactly the id stored under
        // LAST_PAYMENT_ID_KEY.
        assertEquals("mobilepay://merchant_payments?version=1&checkout_token=" + paymentId, intent.getDataString());
        // The pending purchase is remembered as amount 30 with type 1. A diamond bundle stores
        // type 2 instead, as the payment test checks.
        assertEquals(30, prefs().getInt("LAST_PAYMENT_AMOUNT_KEY", 0));
        assertEquals(1, prefs().getInt("LAST_PAYMENT_AMOUNT_TYPE_KEY", 0));
    }

    @Test
    public void diamondsShowBalanceLogBundlesAndCodeForCoins() {
        // Seeded before start so the launch reads 7 paid diamonds. commit writes synchronously, so
        // the value is on disk before the activity is built.
        prefs().edit().putInt("paid_diamonds_key", 7).commit();
        start();
        RealmManager.getInstance().getRealm().executeTransaction(r -> {
            // One purchase a day ago (direction 1, 25 for 20 DKK) and one spend now (direction 0,
            // 2 on Vandkanonen). The log lists the newer first, as rows 0 and 1 show.
            r.copyToRealm(log(1, 1, 25, 20, "", System.currentTimeMillis() - 86400000L));
            r.copyToRealm(log(2, 0, 2, 0, "Vandkanonen", System.currentTimeMillis()));
        });
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.DIAMONDS_INDEX);
        assertEquals("7", text(R.id.diamonds_text_view));

        // Four taps leave DiamondsFragment on top, and the fifth opens the log. The same five-tap
        // rule applies to the buy-diamonds header further down.
        tap(R.id.header, 4);
        assertTrue(activity.fragments.peek() instanceof DiamondsFragment);
        tap(R.id.header, 1);
        assertTrue(activity.fragments.peek() instanceof DiamondLogFragment);
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The shown ID is a name-based UUID of the ANDROID_ID's UTF-8 bytes, so it stays the same
        // across runs on one device.
        assertEquals("ID: " + UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)), text(R.id.uuid_text_view));
        // Only the endings of the rows are compared, so whatever comes before ":\n" is left free.
        var rows = Robo.texts(activity.findViewById(R.id.list_content));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith(":\nBrugt 2 diamanter på Vandkanonen"));
        assertTrue(rows.get(1), rows.get(1).endsWith(":\nKøbte 25 diamanter for 20 DKK"));

        // Back pops the log and returns to DiamondsFragment, where the buy button lives.
        activity.onBackPressed();
        Robo.idle(100);
        click(R.id.buy_diamonds_button);
        assertTrue(activity.fragments.peek() instanceof BuyDiamondsFragment);
        // The bundle buttons are awaited until the third is enabled, which happens only after the
        // backend's bundles arrive. The labels of all three are then checked.
        Robo.waitFor("bundles", () -> activity.findViewById(R.id.bundle_button_3).isEnabled());
        assertEquals("10 Diamanter for 10 DKK", text(R.id.bundle_button_1));
        assertEquals("25 Diamanter for 20 DKK", text(R.id.bundle_button_2));
        assertEquals("60 Diamanter for 40 DKK", text(R.id.bundle_button_3));

        tap(R.id.buy_diamonds_header, 4);
        assertTrue(activity.fragments.peek() instanceof BuyDiamondsFragment);
        tap(R.id.buy_diamonds_header, 1);
        assertTrue(activity.fragments.peek() instanceof CodeForCoinsFragment);
    }

    @Test
    public void paymentCheckCreditsOnlyPaymentsMarkedPaid() {
        start();
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.NUGGETS_INDEX);
        click(R.id.buy_nuggets_button);
        CoinManager coins = CoinManager.getInstance();

        // This payment is never marked paid, so the resume's check must alert and credit nothing.
        buy(R.id.button_nuggets_10);
        app.pause().resume();
        expectAlert("OBS!: Betalingen er ikke gennemført");
        // The pending id is cleared after a refusal as well as after a success.
        assertEquals("", lastPaymentId());
        assertEquals(0, coins.paidCoins);

        // markPaid flags on the server the id that buy returned, before the resume asks about it.
        BackendServer.markPaid(buy(R.id.button_nuggets_50));
        app.pause().resume();
        expectAlert("Tillykke!: Du har nu købt 50 Nuggets!");
        assertEquals(50, coins.paidCoins);
        assertEquals("", lastPaymentId());

        open(MainActivity.MOBILSJOV_INDEX, MainActivity.DIAMONDS_INDEX);
        click(R.id.buy_diamonds_button);
        Robo.waitFor("bundles", () -> activity.findViewById(R.id.bundle_button_3).isEnabled());
        // The diamond bundle goes through the same pending-payment keys as nuggets and is told
        // apart only by type 2.
        String paymentId = buy(R.id.bundle_button_3);
        assertEquals(2, prefs().getInt("LAST_PAYMENT_AMOUNT_TYPE_KEY", 0));
        BackendServer.markPaid(paymentId);
        app.pause().resume();
        expectAlert("Tillykke!: Du har nu købt 60 Diamanter!");
        assertEquals(60, coins.paidDiamonds);
        // paidCoins staying at 50 shows the diamond credit reached only the diamond balance.
        assertEquals(50, coins.paidCoins);
        assertEquals("", lastPaymentId());
        // This is the only DiamondLog row the test creates: direction 1, 60 diamonds for 40 DKK,
        // matching the third bundle.
        DiamondLog log = RealmManager.getInstance().getRealm().where(DiamondLog.class).findFirst();
        assertEquals(1, log.direction);
        assertEquals(60, log.amount);
        assertEquals(40, log.price);
    }

    @Test
    public void codeForCoinsCreditsValidCodesAndShowsErrors() {
        start();
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.DIAMONDS_INDEX);
        click(R.id.buy_diamonds_button);
        // Five taps on the buy-diamonds header open CodeForCoinsFragment.
        tap(R.id.buy_diamonds_header, 5);

        // a code with spaces, an ampersand and a non-ASCII letter, typed with blanks around it
        tryCode(" SKATTEØEN & CO 25 ", "OBS!: Du fandt skatten: 25 Guld Nuggets!");
        // An accepted code clears the field, while the rejected NOPE below stays in it for
        // editing.
        assertEquals("", text(R.id.code_text_field));
        tryCode("DIAMANT5", "OBS!: Du har fået 5 Diamanter!");
        tryCode("NOPE", "OBS!: Koden \"NOPE\" findes ikke");
        assertEquals("NOPE", text(R.id.code_text_field));
        // An empty field gets its own message rather than the not-found one.
        tryCode("", "OBS!: Du skal skrive en kode");
        // After all four attempts only the two accepted codes have counted: 25 nuggets and 5
        // diamonds.
        assertEquals(25, CoinManager.getInstance().paidCoins);
        assertEquals(5, CoinManager.getInstance().paidDiamonds);

        // Reopening the screens shows the credits reached the displayed balances, not only
        // CoinManager.
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.NUGGETS_INDEX);
        assertEquals("25", text(R.id.paid_nuggets_text_view));
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.DIAMONDS_INDEX);
        assertEquals("5", text(R.id.diamonds_text_view));
    }

    @Test
    public void sdkPaymentOpensDownloadPageAndCaptureIsRefused() {
        start();
        open(MainActivity.MOBILSJOV_INDEX, MainActivity.NUGGETS_INDEX);
        click(R.id.buy_nuggets_button);
        BuyNuggetsFragment nuggets = (BuyNuggetsFragment) activity.fragments.peek();
        // buyCoins is called directly with a product, a price and a request code, bypassing the
        // bundle buttons. With no MobilePay app installed under Robolectric, this route opens the
        // download page.
        nuggets.buyCoins("10-nuggets", 8, CoinManager.MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_10);
        assertDownloadPageOpened();
        // capture() without an order is refused, and the alert reports the order id as null.
        nuggets.capture();
        expectAlert("OBS!: Capture afvist: ordren null kan ikke hæves.");

        open(MainActivity.MOBILSJOV_INDEX, MainActivity.DIAMONDS_INDEX);
        click(R.id.buy_diamonds_button);
        BuyDiamondsFragment diamonds = (BuyDiamondsFragment) activity.fragments.peek();
        // Diamonds pass their own request code, given here as the literal 2002.
        diamonds.buyCoins("25-diamonds", 20, 2002);
        assertDownloadPageOpened();
        diamonds.capture();
        expectAlert("OBS!: Capture afvist: ordren null kan ikke hæves.");
    }

    /** Launches as Robo.launch(true) does, keeping the controller to pause and resume. */
    private void start() {
        // Location is granted before the activity is built, so it starts without the permission
        // explanation dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume, so launch work is already
        // posted when this returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        Robo.idle(1000); // Info, then its Åbningstider, are selected
    }

    /** Taps the main carousel item, then (after the menu's own preselection) the sub carousel item. */
    private void open(int main, int sub) {
        ((ViewGroup) activity.findViewById(R.id.menu_content)).getChildAt(main).performClick();
        // 300 ms covers the menu's delayed preselection. MainActivityTest shows the sub selection
        // landing 200 ms after the main one.
        Robo.idle(300);
        if (activity.fragments.peek() instanceof TeleremoteFragment) {
            // MobilSjov preselects Teleremote; a user who leaves before its units arrive crashes the app
            Robo.waitFor("units", () -> ((ViewGroup) activity.findViewById(R.id.list_content)).getChildCount() > 0);
        }
        ((ViewGroup) activity.findViewById(R.id.sub_menu_content)).getChildAt(sub).performClick();
        Robo.idle(100);
    }

    private void click(int id) {
        // Every click is followed by 100 ms of idling, so posted fragment switches run before the
        // next assertion.
        activity.findViewById(id).performClick();
        Robo.idle(100);
    }

    private void tap(int id, int times) {
        for (int i = 0; i < times; i++) {
            click(id);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The file name must match the one the app writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fidy_preferences", 0);
    }

    private String lastPaymentId() {
        return prefs().getString("LAST_PAYMENT_ID_KEY", "");
    }

    /** Taps a bundle and waits until the payment the backend created is recorded; returns its id. */
    private String buy(int button) {
        click(button);
        // Callers expect the key to be empty beforehand. A leftover id would end this wait at once
        // and return the old payment.
        Robo.waitFor("payment", () -> !lastPaymentId().isEmpty());
        return lastPaymentId();
    }

    private void tryCode(String code, String alert) {
        ((EditText) activity.findViewById(R.id.code_text_field)).setText(code);
        click(R.id.try_code_button);
        expectAlert(alert);
    }

    /** Waits for the next alert and checks its "title: message". */
    private void expectAlert(String expected) {
        AlertDialog before = shownAlert;
        // The comparison is by identity, so two alerts with the same text still count as two.
        Robo.waitFor(expected, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        shownAlert = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined as "title: message" through string concatenation, which
        // turns both into plain text.
        assertEquals(expected, shadowOf(shownAlert).getTitle() + ": " + shadowOf(shownAlert).getMessage());
    }

    private void assertDownloadPageOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://mobilepay.dk/download", intent.getDataString());
    }

    private static DiamondLog log(int id, int direction, int amount, int price, String unitName, long time) {
        // Builds an unmanaged DiamondLog. It reaches Realm only through copyToRealm inside a
        // transaction.
        DiamondLog log = new DiamondLog();
        log.id = id;
        log.direction = direction;
        log.amount = amount;
        log.price = price;
        log.unitName = unitName;
        log.logDate = new Date(time);
        return log;
    }
}
