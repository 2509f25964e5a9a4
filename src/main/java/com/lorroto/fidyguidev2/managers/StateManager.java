/*
 * Holds app-wide lifecycle state in a singleton created on first use, and runs the app's startup,
 * foreground and background sequences. didFinishLaunching sets up the MobilePay SDK and registers
 * the Realm schema migration and default configuration. It then opens the realm through
 * RealmManager and creates the SocketClient instance. didEnterForeground and didEnterBackground
 * start and stop ReactWrapper and refresh day, coin, data, location and payment state in a fixed
 * order, while isInApp records which of these sequences ran last.
 */
package com.lorroto.fidyguidev2.managers;

import android.app.Fragment;

import com.lorroto.fidyguidev2.MyApplication;
import com.lorroto.fidyguidev2.api.nbox.ReactWrapper;
import com.lorroto.fidyguidev2.api.nbox.SocketClient;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.fragments.MessageListFragment;

import dk.mobilepay.sdk.CaptureType;
import dk.mobilepay.sdk.Country;
import dk.mobilepay.sdk.MobilePay;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class StateManager {
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static StateManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new StateManager();
        }
        return _instance;
    }

    private static StateManager _instance = null;

    /**
     * Stays null until code outside this class assigns it; getTopFragment dereferences it without
     * a check.
     */
    public MainActivity mainActivity = null;
    public MessageListFragment messageListFragment = null;

    /**
     * Set true at the end of didFinishLaunching and didEnterForeground and false in
     * didEnterBackground, so it reflects the most recent of these calls.
     */
    public boolean isInApp = false;

    /**
     * Private so that instances come only from getInstance.
     */
    private StateManager(){
    }

    /**
     * Reads from mainActivity's fragments collection, so mainActivity must be assigned first or
     * this throws NullPointerException.
     */
    public Fragment getTopFragment(){
        return mainActivity.fragments.peek();
    }

    public void didFinishLaunching() {
        Helper.PrintDimensionsInDP();

        //MobilePay init
        MobilePay.getInstance().init(AppConstants.merchantId, Country.DENMARK);
        MobilePay.getInstance().setCaptureType(CaptureType.RESERVE); // Enforces capture type for payments

        // Realm must be initialised with the application context before the configuration below is
        // built and before any realm is opened.
        Realm.init(MyApplication.getInstance().getApplicationContext());

        // Each step handles one version and then increments oldVer, so the checks fall through in
        // order. For example, a database at version 4 gets Unit.version, then Unit.layout, then
        // Message.lottery, ending at the schemaVersion 7 set below.
        RealmMigration migration = new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVer, long newVer) {
                RealmSchema schema = realm.getSchema();

                // Add the diamond log class
                if (oldVer == 0) {
                    schema.create("DiamondLog")
                            .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                            .addField("direction", int.class)
                            .addField("logDate", Date.class)
                            .addField("amount", int.class)
                            .addField("price", int.class)
                            .addField("unitName", String.class);

                    oldVer++;
                }

                // Add input id to diamond log
                if (oldVer == 1) {
                    schema.get("DiamondLog")
                            .addField("inputId", int.class);
                    oldVer++;
                }

                // Add visitedToday to zone
                if (oldVer ==2) {
                    schema.get("Zone")
                            .addField("visitedToday", boolean.class)
                    ;
                    oldVer++;
                }

                // Add dependencies to zone
                if (oldVer ==3) {
                    schema.get("Zone")
                            .addField("dependencies", String.class)
                    ;
                    oldVer++;
                }

                // Add version to unit
                if (oldVer == 4) {
                    schema.get("Unit")
                            .addField("version", int.class);
                    oldVer++;
                }

                // Add layout to unit
                if (oldVer == 5) {
                    schema.get("Unit")
                            .addField("layout", int.class);
                    oldVer++;
                }

                // Add lottery to message
                if (oldVer == 6) {
                    schema.get("Message")
                            .addField("lottery", int.class);
                }
            }
        };
        // schemaVersion has to move together with a new oldVer step in the migration above.
        // allowWritesOnUiThread permits executeTransaction calls on the main thread.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(migration)
                .allowWritesOnUiThread(true)
                .build();
        // The default configuration, with its migration, is registered before
        // RealmManager.openRealm runs.
        Realm.setDefaultConfiguration(config);

        RealmManager.getInstance().openRealm();

        // Called only to create the SocketClient singleton; the returned instance is not kept.
        SocketClient.getInstance();

        Logger.Log("didFinishLaunching");
        // Set last, after every setup step has returned.
        isInApp = true;
    }

    public void didEnterForeground() {
        Logger.Log("didEnterForeground");

        // The day check runs first, ahead of the coin check and the data fetch.
        DataManager.CheckNewDay();

        CoinManager.getInstance().checkDailyFreeOutsideCoins();

        DataManager.getInstance().getData();

        LBMManager.getInstance().startLocationManager();

        // Restarts the client when returning to foreground
        ReactWrapper.getInstance().start();

        LastPaymentManager.getInstance().checkLastPayment();

        isInApp = true;
    }

    public void didEnterBackground() {
        Logger.Log("didEnterBackground");

        // Stops the client when going to background
        ReactWrapper.getInstance().stop();
        // Cleared after ReactWrapper has been stopped.
        isInApp = false;
    }
}
