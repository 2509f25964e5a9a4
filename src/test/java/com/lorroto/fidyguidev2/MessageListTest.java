/*
 * Exercises the message panel through MainActivity under Robolectric. Messages are written
 * straight into the Realm the app reads, and buttons are pressed through tap, answer and open,
 * each of which runs the main looper so the screen has reacted before the next assertion. rows
 * asks the list's adapter to build every row and reads its headline, so assertions see what the
 * list would draw. The activity field is set by launch and must be reassigned after a recreate.
 * Both tests rely on launch having waited for the app's own fetched messages, which have isStored
 * false and never appear among the rows.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.managers.PreferenceManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.navigation.MainActivity;
import com.lorroto.fidyguidev2.navigation.fragments.MessageFragment;
import com.lorroto.fidyguidev2.navigation.fragments.MessageListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9 and 10: the message panel's list with its category filters, and one message's screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    /**
     * The activity every helper acts on; after controller.recreate() it must be read again from
     * the controller, because the old instance is destroyed.
     */
    private MainActivity activity;

    @Test
    public void listShowsStoredMessagesOfUnselectedCategories() {
        ActivityController<MainActivity> controller = launch();
        // With nothing stored yet, opening the panel shows the empty-state view and the adapter
        // has no rows.
        activity.scrubView.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_messages_view).getVisibility());
        assertEquals(List.of(), rows());

        // Four stored messages in four categories; the rows below come out in the reverse of the
        // order they are stored here.
        store(-1, "MobilSjov", "Fidy-posten", "", "");
        store(-2, "Info", "Informationen", "", "");
        store(-3, "Tilbud", "Pizzabaren", "", "");
        store(-4, "Vidste du", "Kaperskibet", "", "");
        // An Info message with isStored false: it stays out of the list even after the Info filter
        // is switched off at the end, so the list filters on isStored as well as on category.
        Message unstored = message(-5, "Info", "Toiletterne", "", "");
        unstored.isStored = false;
        RealmManager.getInstance().getRealm().executeTransaction(r -> r.copyToRealm(unstored));

        // Selecting the Info filter hides that category and saves true under the key "Info"; three
        // of the four stored messages remain and the empty view is hidden.
        tap(R.id.info_filter_button);
        assertEquals(List.of("Kaperskibet", "Pizzabaren", "Fidy-posten"), rows());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_messages_view).getVisibility());
        assertTrue(PreferenceManager.getInstance().getBooleanForKey("Info"));

        // recreate destroys and rebuilds the activity, so the selected filter and the filtered
        // list must come back from the saved preference rather than from the old views.
        controller.recreate();
        activity = controller.get();
        // Runs the new activity's posted work so its list is filled before it is read.
        Robo.idle(0);
        assertTrue(activity.findViewById(R.id.info_filter_button).isSelected());
        assertFalse(activity.findViewById(R.id.offer_filter_button).isSelected());
        assertEquals(List.of("Kaperskibet", "Pizzabaren", "Fidy-posten"), rows());

        // A second tap deselects the filter and saves false, and Informationen returns in its
        // place among the other rows.
        tap(R.id.info_filter_button);
        assertFalse(PreferenceManager.getInstance().getBooleanForKey("Info"));
        assertEquals(List.of("Kaperskibet", "Pizzabaren", "Informationen", "Fidy-posten"), rows());
    }

    @Test
    public void messageScreenShowsLinksDeletesAndGoesBack() {
        // Message -1 has only an image link and -2 only a homepage link, so each message screen
        // should show exactly one link button.
        store(-1, "Vidste du", "Kaperskibet", "https://www.park.example/billeder/kaperskibet.jpg", "");
        store(-2, "Tilbud", "Pizzabaren", "", "https://www.park.example/mad");
        launch();
        activity.scrubView.performClick();
        // The badge counts the two unviewed messages; it drops by one for each message opened
        // below.
        assertEquals("2", activity.badgeTextView.getText().toString());

        // The rows are Pizzabaren then Kaperskibet, so position 1 opens message -1.
        open(1);
        assertTrue(activity.currentMessageFragment instanceof MessageFragment);
        assertEquals("Kaperskibet", text(R.id.headline_text_view));
        assertEquals("Tekst om Kaperskibet", text(R.id.desc_text_view));
        // Opening marks the stored message viewed, which is what brings the badge from 2 to 1.
        assertTrue(stored(-1).viewed);
        assertEquals("1", activity.badgeTextView.getText().toString());
        // Only the button whose link is non-empty is visible; the others are INVISIBLE, not GONE,
        // so they keep their place in the layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_button).getVisibility());
        for (int id : new int[] {R.id.web_button, R.id.video_button, R.id.sound_button}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        tap(R.id.image_button);
        // The image button hands its link to another app through an ACTION_VIEW intent, which
        // Robolectric records instead of starting.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.park.example/billeder/kaperskibet.jpg", intent.getDataString());

        // Cancelling the confirmation must leave both the Realm row and the message screen in
        // place; only the positive button deletes and returns to the list.
        tap(R.id.delete_button);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(stored(-1));
        assertTrue(activity.currentMessageFragment instanceof MessageFragment);
        tap(R.id.delete_button);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(stored(-1));
        assertTrue(activity.currentMessageFragment instanceof MessageListFragment);
        assertEquals(List.of("Pizzabaren"), rows());

        // the deleted message's id opens an empty screen that goes back
        Bundle args = new Bundle();
        // message_id is the argument the screen looks its message up by, and -1 was deleted above.
        args.putInt("message_id", -1);
        MessageFragment gone = new MessageFragment();
        gone.setArguments(args);
        // switchMessageFragment puts the screen in the panel directly, without a click on the
        // list.
        activity.switchMessageFragment(gone);
        Robo.idle(0);
        assertEquals("", text(R.id.headline_text_view));
        tap(R.id.back_button);
        assertTrue(activity.currentMessageFragment instanceof MessageListFragment);

        // After the deletion only Pizzabaren is left, at position 0.
        open(0);
        assertEquals("Pizzabaren", text(R.id.headline_text_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_button).getVisibility());
        // Opening the last unviewed message brings the badge to 0.
        assertEquals("0", activity.badgeTextView.getText().toString());
        tap(R.id.back_button);
        assertTrue(activity.currentMessageFragment instanceof MessageListFragment);
        // Going back leaves the list as it was: viewing a message does not remove it.
        assertEquals(List.of("Pizzabaren"), rows());
    }

    /** Starts the screen and waits for its data fetch, so that no answer arrives after the test. */
    private ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Done once the Realm holds exactly nine messages with isStored false; these never appear
        // in the list, so the rows the tests expect are not disturbed by them.
        Robo.waitFor("lbm data", () -> RealmManager.getInstance().getRealm().where(Message.class).equalTo("isStored", false).findAll().size() == 9);
        return controller;
    }

    /**
     * Builds an unmanaged Message with every field set. text is "Tekst om " plus the headline, so
     * Kaperskibet gives "Tekst om Kaperskibet", as the message screen checks. Audio and video
     * links are empty, and received and isStored are true, so the message is one the list shows.
     */
    private static Message message(int id, String category, String headline, String imageLink, String homepageLink) {
        Message message = new Message();
        message.id = id;
        message.category = category;
        message.headline = headline;
        message.text = "Tekst om " + headline;
        message.imageLink = imageLink;
        message.homepageLink = homepageLink;
        message.audioLink = "";
        message.videoLink = "";
        message.received = true;
        message.isStored = true;
        message.receivedDate = System.currentTimeMillis();
        return message;
    }

    private static void store(int id, String category, String headline, String imageLink, String homepageLink) {
        Message message = message(id, category, headline, imageLink, homepageLink);
        // executeTransaction commits before store returns, so the message is already in the Realm
        // when the next tap or launch refreshes the list.
        RealmManager.getInstance().getRealm().executeTransaction(r -> r.copyToRealm(message));
    }

    private static Message stored(int id) {
        // Returns null once the message has been deleted, which the delete check relies on.
        return RealmManager.getInstance().getRealm().where(Message.class).equalTo("id", id).findFirst();
    }

    private void tap(int buttonId) {
        ((Button) activity.findViewById(buttonId)).performClick();
        Robo.idle(0);
    }

    private void answer(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        Robo.idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The headlines of the list's rows, as its adapter draws them. */
    private List<String> rows() {
        ListView list = activity.findViewById(R.id.message_list_view);
        List<String> headlines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row for each position,
            // so no row view is reused between positions.
            View row = list.getAdapter().getView(i, null, list);
            headlines.add(((TextView) row.findViewById(R.id.name_view)).getText().toString());
        }
        return headlines;
    }

    private void open(int position) {
        ListView list = activity.findViewById(R.id.message_list_view);
        // Fires the list's item-click listener with the built row, using the position as both the
        // position and the id, as a user's tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Robo.idle(0);
    }
}
