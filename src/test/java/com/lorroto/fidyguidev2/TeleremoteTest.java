/*
 * Drives the Teleremote screen under Robolectric. Each test starts MainActivity through
 * openTeleremote and taps a unit row, which pushes an InputFragment. It then presses that
 * fragment's numbered InputButtons and checks three things: what NboxServer recorded under a
 * "unit/input" key, what Locks.byUnit holds, and how CoinManager's nuggets and diamonds change.
 * The fields controller, activity and content are shared between helpers, so openTeleremote must
 * run first, and content is only valid after openUnit or waitForRemote. In this data the input id
 * is the unit id times ten plus the button number; for example, unit 2's button 3 is recorded as
 * "2/23".
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.niqdev.mjpeg.MjpegSurfaceView;
import com.lorroto.fidyguidev2.api.nbox.InputButton;
import com.lorroto.fidyguidev2.api.nbox.ReactWrapper;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.managers.CoinManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.DiamondLog;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.InputFragment;
import com.lorroto.fidyguidev2.navigation.fragments.mobile_fun.TeleremoteFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import standin.BackendServer;
import standin.Locks;
import standin.NboxServer;

/** Jobs 20 and 21: MobilSjov › Teleremote, its units and their remote control against the nbox stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TeleremoteTest {
    /**
     * Compared word for word with the message of the latest AlertDialog after a paid press that
     * the balance cannot cover.
     */
    private static final String NOT_ENOUGH = "Du har desværre ikke nok nuggets/diamanter til at prøve denne forlystelse.";

    /**
     * Kept so tests can pause and resume the activity; every openTeleremote call replaces it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The content_layout of the remote opened most recently; button, badgeIcon and the layout
     * assertions all search it, so after back() it is stale until the next openUnit.
     */
    private ViewGroup content;

    @Test
    public void listsUnitsAndTappingOneLocksItAndOpensItsRemote() {
        openTeleremote();
        Robo.leaveBeforeAnswer(activity, MainActivity.TELEREMOTE_INDEX);
        // Returns to the Teleremote index after leaving it; the wait below still demands exactly
        // five rows, so each unit must appear once.
        activity.switchToIndex(MainActivity.TELEREMOTE_INDEX, activity.findViewById(R.id.sub_carousel));
        Robo.waitFor("units", () -> top() instanceof TeleremoteFragment && rows() != null && rows().getChildCount() == 5);
        // Each row gives its unit name followed by its Styr text, so five units yield ten texts in
        // row order.
        assertEquals(List.of("Vandkanonen", "Styr", "Sæbeboblerne", "Styr", "Robotarmen", "Styr", "Lysshowet", "Styr",
                "Telesplash", "Styr"), Robo.texts(rows()));

        InputFragment input = openUnit("Vandkanonen");
        // Opening a unit takes its lock for this device: unit 1 now maps to Helper.GetUUID().
        assertEquals(Helper.GetUUID(), Locks.byUnit.get(1));
        assertEquals(1, input.unit_id);
        // A cost badge shows as " : n" right after its button; here button 2 costs 2 and button 3
        // costs 1.
        assertEquals(List.of("Vand", "Sprøjt i 10 sek.", " : 2", "Hold nede 3", " : 1", "Lys (slukket)"), Robo.texts(content));
        // This device holds the lock, so all four inputs can be pressed.
        for (int i = 1; i <= 4; i++) {
            assertTrue(button(i).isEnabled());
        }
    }

    @Test
    public void unitLockedByAnotherDeviceOpensForWatchingWithButtonsDisabled() {
        // Unit 2's lock is given to another owner before the list opens, so a tap offers watching
        // instead of taking the lock.
        Locks.byUnit.put(2, "another-device");
        openTeleremote();
        tapUnit("Sæbeboblerne");
        AlertDialog offer = waitForDialog("Enheden bliver styret af en anden lige nu. Vil du se med?");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRemote("Sæbeboblerne");

        // Watching leaves the other owner's lock in place.
        assertEquals("another-device", Locks.byUnit.get(2));
        assertEquals(List.of("Bobler", "Kæmpebobler", " : 1", "Blæser", "Skumregn", " : 3"), Robo.texts(content));
        for (int i = 1; i <= 4; i++) {
            assertFalse(button(i).isEnabled());
        }
    }

    @Test
    public void buttonsArePlacedForEveryLayoutWithTitlesAndCostBadges() {
        openTeleremote();
        // layout 0: one long button under the other; an unnamed button is titled by its kind and number
        openUnit("Vandkanonen");
        assertEquals(List.of("Vand", "Sprøjt i 10 sek.", " : 2", "Hold nede 3", " : 1", "Lys (slukket)"), Robo.texts(content));
        // Equal left edges plus tops that strictly increase mean a single column.
        assertEquals(button(1).getLeft(), button(4).getLeft());
        assertTrue(button(2).getTop() > button(1).getBottom() && button(3).getTop() > button(2).getBottom());
        // Compares resource ids: this button is priced in nuggets, while Sæbeboblerne's button 2
        // below is priced in diamonds.
        assertEquals(R.drawable.button_nugget, badgeIcon(2));
        // Only Telesplash shows the webcam view; this unit keeps it GONE.
        assertEquals(View.GONE, content.getRootView().findViewById(R.id.mjpeg_view).getVisibility());
        back();
        // layout 1: two a row
        openUnit("Sæbeboblerne");
        assertEquals(List.of("Bobler", "Kæmpebobler", " : 1", "Blæser", "Skumregn", " : 3"), Robo.texts(content));
        assertSameRow(1, 2);
        assertBelow(3, 1);
        assertEquals(R.drawable.button_diamant_menu, badgeIcon(2));
        back();
        // layout 2: a direction pad without titles, then two titled buttons; inputs above 6 left out
        openUnit("Robotarmen");
        assertEquals(List.of("Grib", " : 1", "Lys"), Robo.texts(content));
        assertDirectionPad();
        // The titled buttons come after the pad: 5 sits to the right of the pad's right button,
        // and 6 sits lower than 5.
        assertTrue(button(5).getLeft() > button(2).getLeft() && button(6).getTop() > button(5).getTop());
        // No view has id 7, because inputs numbered above six get no button.
        assertNull(content.findViewById(7));
        back();
        // layout 3: three a row
        openUnit("Lysshowet");
        assertEquals(List.of("Rød", "Grøn", "Blå", "Disko 30 sek.", " : 5", "Strobe", "Finale", " : 2"), Robo.texts(content));
        assertSameRow(1, 2);
        assertSameRow(2, 3);
        assertBelow(4, 1);
        back();
        // type Telesplash: a direction pad and one titled button beside it
        openUnit("Telesplash");
        assertEquals(List.of("Sprøjt!", " : 1"), Robo.texts(content));
        assertDirectionPad();
        assertTrue(button(5).getLeft() > button(2).getLeft());
    }

    @Test
    public void version3ButtonsSendOverSocketIoAndSpendTheirCost() {
        openTeleremote();
        openUnit("Sæbeboblerne");
        CoinManager coins = CoinManager.getInstance();
        // One diamond so the diamond-priced button 2 can be paid at the end; the nugget count is
        // noted so the spend can be checked exactly.
        coins.addPaidDiamonds(1);
        int nuggets = coins.getCoins();

        // a toggle that is on sends 0, the ack sets the state
        InputButton bubbles = button(1);
        bubbles.performClick();
        // The button stays disabled from the click until the acknowledgement arrives.
        assertFalse(bubbles.isEnabled());
        Robo.waitFor("toggle ack", () -> bubbles.isEnabled());
        assertEquals(0, bubbles.status);
        assertEquals(0, (int) NboxServer.values.get("2/21"));

        hold(button(3), "2/23");

        // ON_FOR_X: 3 nuggets spent, off for 20 s
        InputButton foam = button(4);
        foam.performClick();
        // Waits for exactly three fewer nuggets; with 10 before the press it must read 7.
        Robo.waitFor("nuggets spent", () -> coins.getCoins() == nuggets - 3);
        assertOffFor(foam, 20);

        // Runs last because it uses the single diamond added above; input 22 is button 2 of unit
        // 2.
        assertDiamondAskedSpentAndLogged(button(2), "Sæbeboblerne", 22);
    }

    @Test
    public void holdButtonChargesItsPressOnlyAndAlwaysReleases() {
        openTeleremote();
        openUnit("Vandkanonen");
        CoinManager coins = CoinManager.getInstance();
        // Leaves exactly two nuggets, enough for two presses of the one-nugget hold button.
        while (coins.getCoins() > 2) {
            coins.useCoin();
        }
        hold(button(3), "1/13");
        Robo.idle(500);
        // Two minus one press leaves one, so the release was not charged.
        assertEquals(1, coins.getCoins());
        // the last nugget pays the press, and the release still switches the input off
        hold(button(3), "1/13");
        Robo.idle(500);
        // The balance stops at zero, and the value check inside hold shows the release still went
        // through.
        assertEquals(0, coins.getCoins());
    }

    @Test
    public void version4ButtonsSendOverTheReactClientAndLockExpiredLeaves() throws Exception {
        openTeleremote();
        openUnit("Robotarmen");
        // The client counts as connected only once its private mBufferOut exists; field returns
        // null at any broken link of the chain, so the condition stays false until then.
        Robo.waitFor("React client connected", () -> field(field(ReactWrapper.getInstance(), "reactClient"), "mBufferOut") != null);
        // One diamond for the grab button 5 below.
        CoinManager.getInstance().addPaidDiamonds(1);

        InputButton light = button(6);
        light.performClick();
        assertFalse(light.isEnabled());
        Robo.waitFor("toggle reply", () -> light.isEnabled());
        assertEquals(1, light.status);
        assertEquals(1, (int) NboxServer.values.get("3/36"));

        hold(button(1), "3/31");

        InputButton grab = button(5);
        // Grab costs one diamond and afterwards stays disabled for 3 seconds.
        assertDiamondAskedSpentAndLogged(grab, "Robotarmen", 35);
        assertOffFor(grab, 3);

        // With unit 3's lock removed, the light's next command is refused, and "3/36" keeps the 1
        // it got earlier.
        Locks.byUnit.remove(3);
        light.performClick();
        assertLockExpiredLeaves("3/36", 1);

        // the server closes the connection: the client's read loop ends
        TestMyApplication.react.dropConnections();
        Robo.waitFor("client loop ended", TeleremoteTest::noReactClientRunning);
        // the next foreground connects again, and the background after it stops that client;
        // the stop of the first background lands before that foreground, as it does on a device
        controller.pause();
        Robo.waitFor("client stopped", () -> field(ReactWrapper.getInstance(), "reactClient") == null);
        controller.resume();
        Robo.waitFor("React client connected", () -> field(field(ReactWrapper.getInstance(), "reactClient"), "mBufferOut") != null);
        controller.pause();
        // Both must hold: the wrapper has dropped its client, and no thread is still inside
        // ReactSocketClient.run.
        Robo.waitFor("client stopped", () -> field(ReactWrapper.getInstance(), "reactClient") == null && noReactClientRunning());
    }

    private static boolean noReactClientRunning() {
        // A thread counts as running the client while any frame of its stack is a run method on a
        // class whose name ends in ReactSocketClient, so nested calls inside run still count.
        return Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().endsWith(".ReactSocketClient") && f.getMethodName().equals("run")));
    }

    @Test
    public void tooFewCoinsSendNothingAndLockExpiredLeavesTheRemote() {
        openTeleremote();
        openUnit("Lysshowet");
        CoinManager coins = CoinManager.getInstance();
        // Four nuggets against button 4's cost of 5, and one diamond against button 6's cost of 2,
        // so both presses must be refused.
        while (coins.getCoins() > 4) {
            coins.useCoin();
        }
        coins.addPaidDiamonds(1);

        button(4).performClick();
        assertEquals(NOT_ENOUGH, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        button(6).performClick();
        assertEquals(NOT_ENOUGH, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Robo.idle(1000);
        // Refused presses neither disable the buttons nor spend anything, even after a second of
        // idle time.
        assertTrue(button(4).isEnabled() && button(6).isEnabled());
        assertEquals(4, coins.getCoins());
        assertEquals(1, coins.getDiamonds());

        Locks.byUnit.remove(4);
        button(1).performClick();
        // Button 1's command is refused once unit 4's lock is gone, and "4/41" never received a
        // value, hence null.
        assertLockExpiredLeaves("4/41", null);
    }

    @Test
    public void webcamStreamOpensWithTheLoginTakenOutStopsOnPauseAndPlaysAgainOnResume() {
        openTeleremote();
        // Counters are read before opening, so only this test's connections are compared.
        int connections = TestMyApplication.webcam.connections.get();
        int refused = TestMyApplication.webcam.refused.get();
        openUnit("Telesplash");
        MjpegSurfaceView view = activity.findViewById(R.id.mjpeg_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        Robo.waitFor("frames", () -> view.getFrameCount() >= 3);
        assertTrue(TestMyApplication.webcam.connections.get() > connections);
        // An unchanged refused count shows that the credentials carried in the webcam URL were
        // accepted.
        assertEquals(refused, TestMyApplication.webcam.refused.get());

        controller.pause();
        Robo.waitFor("playback stopped", () -> !view.isStreaming());
        int frames = view.getFrameCount();
        Robo.idle(1000);
        // While paused, the frame count must not move during a second of idle time.
        assertEquals(frames, view.getFrameCount());
        controller.resume();
        Robo.waitFor("playback again", () -> view.getFrameCount() > frames);

        // leaving before the stream has connected: it never plays on the screen left behind
        back();
        TestScheduler io = new TestScheduler(); // holds the connection until the screen is left
        // Every request for the io scheduler now gets the TestScheduler, so the queued connection
        // work runs only at triggerActions.
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        MjpegSurfaceView left = openUnit("Telesplash").getView().findViewById(R.id.mjpeg_view);
        activity.onBackPressed();
        // The fragment is popped before the held work is released, so the connection finishes for
        // a view that is already off screen.
        activity.getFragmentManager().executePendingTransactions();
        io.triggerActions();
        // Restores the normal io scheduler so later tests are not held.
        RxJavaHooks.reset();
        Robo.idle(1000);
        assertFalse(left.isStreaming());
    }

    // ---- helpers

    private void openTeleremote() {
        // Robo.start(true) returns the controller, which is kept so tests can pause and resume.
        controller = Robo.start(true);
        activity = controller.get();
        Robo.idle(1000);
        ((ViewGroup) activity.findViewById(R.id.menu_content)).getChildAt(1).performClick();
        Robo.idle(300);
        // Done when TeleremoteFragment is on top and shows all five unit rows.
        Robo.waitFor("units", () -> top() instanceof TeleremoteFragment && rows() != null && rows().getChildCount() == 5);
    }

    private ViewGroup rows() {
        // Null while the top fragment has no view yet, so the waitFor conditions can call this
        // before the layout exists.
        return top().getView() == null ? null : (ViewGroup) top().getView().findViewById(R.id.list_content);
    }

    private Fragment top() {
        // The top element of the activity's fragments collection, which is the screen shown last.
        return activity.fragments.peek();
    }

    private void tapUnit(String name) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            // Matches rows by the exact button_text and clicks that row's unit_button; if no row
            // matches, the test fails.
            if (((TextView) row.findViewById(R.id.button_text)).getText().toString().equals(name)) {
                row.findViewById(R.id.unit_button).performClick();
                return;
            }
        }
        throw new AssertionError("no unit " + name);
    }

    private InputFragment openUnit(String name) {
        tapUnit(name);
        return waitForRemote(name);
    }

    private InputFragment waitForRemote(String name) {
        // Waits until the remote has at least one child in content_layout, not just until the
        // fragment has a view.
        Robo.waitFor("remote of " + name, () -> top() instanceof InputFragment && top().getView() != null
                && ((ViewGroup) top().getView().findViewById(R.id.content_layout)).getChildCount() > 0);
        // content is set here, so every later button lookup searches this remote.
        content = top().getView().findViewById(R.id.content_layout);
        Robo.idle(100);
        return (InputFragment) top();
    }

    private void back() {
        activity.onBackPressed();
        // Waits for all five rows again, so the next openUnit finds its row.
        Robo.waitFor("units", () -> top() instanceof TeleremoteFragment && rows() != null && rows().getChildCount() == 5);
    }

    private InputButton button(int i) {
        // View ids are the button numbers starting at 1; the result is null for an input the
        // layout left out, such as id 7 in Robotarmen.
        return content.findViewById(i);
    }

    /** The icon of the cost badge that sits on button i. */
    private int badgeIcon(int i) {
        for (int c = 0; c < content.getChildCount(); c++) {
            if (content.getChildAt(c) == button(i)) {
                // The badge is the sibling just after its button in content, and its first child
                // is the icon; the resource it was created from is returned, for example
                // R.drawable.button_nugget.
                ImageView icon = (ImageView) ((ViewGroup) content.getChildAt(c + 1)).getChildAt(0);
                return shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no button " + i);
    }

    private void assertSameRow(int left, int right) {
        assertEquals(button(left).getTop(), button(right).getTop());
        // Same top edge, and the right button starts at or after the left one's right edge.
        assertTrue(button(right).getLeft() >= button(left).getRight());
    }

    private void assertBelow(int lower, int upper) {
        assertEquals(button(upper).getLeft(), button(lower).getLeft());
        // Same left edge, with the lower button starting below the upper one's bottom.
        assertTrue(button(lower).getTop() > button(upper).getBottom());
    }

    /** Up on top, right and left under it on either side, down below them. */
    private void assertDirectionPad() {
        assertTrue(button(2).getTop() > button(1).getTop() && button(4).getTop() == button(2).getTop());
        // The +1 tolerates a one-pixel overlap between the left button and the up button.
        assertTrue(button(4).getRight() <= button(1).getLeft() + 1 && button(2).getLeft() >= button(1).getRight());
        assertTrue(button(3).getTop() > button(2).getTop() && button(3).getLeft() == button(1).getLeft());
    }

    /** A hold button sends 1 on press and 0 on release; the value is what the unit's input got. */
    private void hold(InputButton button, String input) {
        // Touches down at (1,1) inside the button, then waits for status 1 before reading the
        // value NboxServer holds for the input.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Robo.waitFor("press ack", () -> button.status == 1);
        assertEquals(1, (int) NboxServer.values.get(input));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Robo.waitFor("release ack", () -> button.status == 0);
        assertEquals(0, (int) NboxServer.values.get(input));
    }

    private void assertOffFor(InputButton button, int seconds) {
        // Checks on either side of the off period: still disabled half a second before it ends,
        // enabled half a second after; for 20 seconds that is 19.5 s, then 20.5 s.
        Robo.idle(seconds * 1000L - 500);
        assertFalse(button.isEnabled());
        Robo.idle(1000);
        assertTrue(button.isEnabled());
    }

    private void assertDiamondAskedSpentAndLogged(InputButton button, String unit, int inputId) {
        CoinManager coins = CoinManager.getInstance();
        // The log size is noted so the wait can spot a new entry.
        int logged = BackendServer.costLog.size();
        button.performClick();
        AlertDialog ask = waitForDialog("Du skal til at bruge Diamanter. Er du sikker på at du vil forsætte?");
        // Before confirming, the button is still enabled and nothing has been charged.
        assertTrue(button.isEnabled());
        assertEquals(1, coins.getDiamonds());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor("diamond spent and logged", () -> coins.getDiamonds() == 0 && BackendServer.costLog.size() > logged);
        // The newest cost entry posted to BackendServer carries the unit name, amount 1, the input
        // id and this device's id.
        Map<String, String> cost = BackendServer.costLog.get(BackendServer.costLog.size() - 1);
        assertEquals(List.of(unit, "1", String.valueOf(inputId), Helper.GetUUID()),
                List.of(cost.get("unit_name"), cost.get("amount"), cost.get("input_id"), cost.get("uuid")));
        // Reads the first DiamondLog row; the Realm store is emptied for each application
        // instance, so within a test the one diamond spent produces it.
        DiamondLog row = RealmManager.getInstance().getRealm().where(DiamondLog.class).findFirst();
        assertEquals(List.of(unit, 1, inputId), List.of(row.unitName, row.amount, row.inputId));
    }

    /** The refusal shows the server's message, the input keeps its value, and Ok returns to the units. */
    private void assertLockExpiredLeaves(String input, Integer value) {
        AlertDialog refusal = waitForDialog("Lock expired");
        // The value is null when the input never received one, as with Lysshowet.
        assertEquals(value, NboxServer.values.get(input));
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor("back at the units", () -> top() instanceof TeleremoteFragment && rows() != null && rows().getChildCount() == 5);
    }

    private AlertDialog waitForDialog(String message) {
        // Accepts the latest dialog only while it is showing and its message equals the text;
        // String.valueOf turns a null message into "null" instead of throwing.
        Robo.waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Object field(Object owner, String name) {
        try {
            // Finds only fields declared on the owner's own class; a null owner or a missing field
            // yields null, which lets calls be chained as field(field(...)).
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }
}
