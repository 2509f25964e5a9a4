/*
 * Keeps free coins, paid coins and paid diamonds in memory and writes all three to
 * SharedPreferences after every change. Free coins are capped at 40 and are topped up by two daily
 * grants, each guarded by a flag that initializeNewDay clears. Diamond log entries are stored in
 * Realm and also posted to the backend.
 */
package com.lorroto.fidyguidev2.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.models.DiamondLog;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;

public class CoinManager {

    private static CoinManager _instance;
    private static final String logTag = "CoinManager";
    /**
     * GetAmountForRequestCode maps these payment request codes to 10, 30 and 50 coins.
     */
    public static final int MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_10 = 10010;
    public static final int MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_30 = 10030;
    public static final int MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_50 = 10050;

    public static final String nuggets10 = "nuggets_10";
    public static final String nuggets30 = "nuggets_30";
    public static final String nuggets50 = "nuggets_50";


    private Context context;

    /**
     * These are the daily outside and inside grants, and the cap that addFreeCoins enforces unless
     * told to override it.
     */
    private final int dailyFreeOutside = 6;
    private final int dailyFreeInside = 20;
    private final int maxFreeCoins = 40;
    public int freeCoins = 0;
    public int paidCoins = 0;
    public int paidDiamonds = 0;

    private static final String FREE_NUGGETS_KEY = "free_nuggets_key";
    private static final String PAID_NUGGETS_KEY = "paid_nuggets_key";
    private static final String PAID_DIAMONDS_KEY = "paid_diamonds_key";

    private static final String DAILY_OUTSIDE_KEY = "has_received_daily_outside";
    private static final String DAILY_INSIDE_KEY = "has_received_daily_inside";

    /**
     * StateManager's mainActivity must be set first, because preferences are read through it. On a
     * first run with nothing stored, the user starts with 20 free coins, zero paid coins and zero
     * diamonds.
     */
    private CoinManager() {


        this.context = StateManager.getInstance().mainActivity;

        this.freeCoins = getPreferences().getInt(FREE_NUGGETS_KEY,20);
        this.paidCoins = getPreferences().getInt(PAID_NUGGETS_KEY,0);
        this.paidDiamonds = getPreferences().getInt(PAID_DIAMONDS_KEY,0);
    }

    /**
     * The instance is built on the first call, so the balances are read from preferences only
     * once.
     */
    public static CoinManager getInstance() {
        if (_instance == null) {
            _instance = new CoinManager();
        }

        return _instance;

    }



    /**
     * Clears both daily flags so the next outside and inside checks grant coins again.
     */
    public void initializeNewDay() {
        Log.d(logTag, "Initializing new day for coins (outside)");
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DAILY_OUTSIDE_KEY, false);
        editor.putBoolean(DAILY_INSIDE_KEY, false);
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("fidy_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The flag is set even when the cap lets nothing through, so a user already at 40 gets nothing
     * for that day.
     */
    public void checkDailyFreeOutsideCoins() {
        SharedPreferences prefs = getPreferences();
        if (prefs.getBoolean(DAILY_OUTSIDE_KEY, false) == false) {
            addFreeCoins(dailyFreeOutside);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(DAILY_OUTSIDE_KEY, true);
            editor.commit();

            Log.d(logTag, "Did receive daily coins outside!");
        } else {
            Log.d(logTag, "Already received daily outside coins today :(");
        }
    }

    /**
     * The cap still applies here, so 30 free coins become 40, not 50.
     */
    public void checkDailyFreeInsideCoins() {
        SharedPreferences prefs = getPreferences();
        if (prefs.getBoolean(DAILY_INSIDE_KEY, false) == false) {
            addFreeCoins(dailyFreeInside);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(DAILY_INSIDE_KEY, true);
            editor.commit();
        }
    }

    /**
     * commit writes synchronously, so the new balances are stored before the caller continues.
     */
    private void save() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(FREE_NUGGETS_KEY, this.freeCoins);
        editor.putInt(PAID_NUGGETS_KEY, this.paidCoins);
        editor.putInt(PAID_DIAMONDS_KEY, this.paidDiamonds);
        editor.commit();
    }


    public int getCoins() {
        return this.freeCoins + this.paidCoins;
    }

    public int getDiamonds() {
        return paidDiamonds;
    }

    /**
     * Free coins are spent first. With 1 free and 5 paid, one call leaves 0 and 5, the next leaves
     * 0 and 4. A zero total changes nothing.
     */
    public void useCoin() {
        if (getCoins() > 0) {
            if (this.freeCoins > 0) {
                this.freeCoins--;
            } else {
                this.paidCoins--;
            }

            save();
        }
    }

    /**
     * The backend outcome is ignored, because both listener methods are empty.
     */
    public void addToDiamondLog(final int direction, final int amount, final int price, final String unitName, final int inputId) {
        Realm realm = RealmManager.getInstance().getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The largest id is read and the row inserted inside one transaction. An empty
                // table gives null, so numbering starts at 1, and a maximum of 7 gives id 8.
                Number number = realm.where(DiamondLog.class).max("id");
                int nextId;
                if (number == null) {
                    nextId = 1;
                } else {
                    nextId = number.intValue() + 1;
                }
                DiamondLog diamondLog = new DiamondLog();
                diamondLog.id = nextId;
                diamondLog.logDate = new Date();
                diamondLog.direction = direction;
                diamondLog.amount = amount;
                diamondLog.price = price;
                diamondLog.unitName = unitName;
                diamondLog.inputId = inputId;
                realm.copyToRealm(diamondLog);
            }
        });

        BackendTask backendTask = new BackendTask(false, new BackendTask.TaskListener() {
            @Override
            public void onFinished(APIResult result) {

            }

            @Override
            public void onFailed(APIResult result) {

            }
        });

        HashMap<String, Object> hash = new HashMap<>();
        hash.put("file", "nbox/cost_log.php");
        hash.put("user_id", AppConstants.ecUserId);
        hash.put("app",AppConstants.app);
        hash.put("direction", direction);
        hash.put("amount", amount);
        hash.put("price", price);
        hash.put("unit_name", unitName);
        hash.put("input_id", inputId);
        hash.put("uuid", Helper.GetUUID());

        // The thread pool executor runs this request in parallel, instead of queuing it behind
        // other AsyncTasks on the default serial executor.
        backendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hash);
    }

    /**
     * This does nothing at zero diamonds, so the count cannot drop below zero here.
     */
    public void useDiamond() {
        if (getDiamonds() > 0) {
            this.paidDiamonds -= 1;
            save();
        }
    }

    public void addPaidDiamonds(int amount) {
        this.paidDiamonds += amount;
        save();
    }

    public void addFreeCoins(int amount) {
        addFreeCoins(amount, false);
    }

    /**
     * Without the override, a balance already at 40 ignores the grant and a larger sum is clamped,
     * so 35 plus 6 gives 40. With the override the full amount is added, so 38 plus 20 gives 58.
     */
    public void addFreeCoins(int amount, boolean should_override_max) {
        if (this.freeCoins >= this.maxFreeCoins && should_override_max == false) return;

        this.freeCoins += amount;

        if (this.freeCoins > this.maxFreeCoins && should_override_max == false) {
            this.freeCoins = this.maxFreeCoins;
        }
        Log.d(logTag, "After adding free coins: " + this.freeCoins);
        save();

    }

    public void addPaidCoins(int amount) {

        this.paidCoins += amount;
        save();
    }


    public static boolean RequestCodeIsValid(int requestCode) {
        boolean isValid = requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_10 ||
                requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_30 ||
                requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_50;

        return isValid;

    }

    /**
     * Any other code returns 0, and RequestCodeIsValid is false for those same codes.
     */
    public static int GetAmountForRequestCode(int requestCode) {
        if (requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_10) {
            return 10;
        } else if (requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_30) {
            return 30;
        } else if (requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE_NUGGET_50) {
            return 50;
        }
        return 0;
    }
}
