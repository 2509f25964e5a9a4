/*
 * Lists stored messages in a ListView, filtered by four category buttons whose selected state is
 * kept in PreferenceManager under each button's label. A selected button hides its category:
 * refresh queries the shared Realm for stored messages whose category is one of the unselected
 * labels, copies them into the list the MessageAdapter shows, and toggles the empty-state text.
 * Tapping a row opens a MessageFragment for that message's id. refresh runs on every resume and
 * after every filter toggle, and relies on onCreateView having built the views first.
 */
package com.lorroto.fidyguidev2.navigation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.PreferenceManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.Message;
import com.lorroto.fidyguidev2.navigation.adapters.MessageAdapter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class MessageListFragment extends BaseFragment {

    /**
     * Filled in onCreateView; refresh reads each button's selected state and label from here.
     */
    public ArrayList<Button> filterButtons = new ArrayList<Button>();

    TextView noMessagesTextView;
    /**
     * Backing list shared with the adapter; refresh clears and refills it, and the click handler
     * indexes it by row position, so its order must match the adapter's rows.
     */
    ArrayList<Message> messages;
    ListView listView;
    MessageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);

        messages = new ArrayList<Message>();
        listView = rootView.findViewById(R.id.message_list_view);
        // The resource id 0 does not choose a layout because MessageAdapter inflates its own row.
        adapter = new MessageAdapter(thisActivity, 0, messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = messages.get(position);
                Bundle bundle = new Bundle();
                // Only the id is passed, because this list holds detached copies and
                // MessageFragment loads the managed message from Realm again.
                bundle.putInt("message_id", message.realmGet$id());
                MessageFragment fragment = new MessageFragment();
                fragment.setArguments(bundle);
                thisActivity.switchMessageFragment(fragment);
            }
        });

        noMessagesTextView = rootView.findViewById(R.id.no_messages_view);

        Button mobilsjovButton = rootView.findViewById(R.id.mobilsjov_filter_button);
        mobilsjovButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterButtonPressed((Button) view);
            }
        });
        filterButtons.add(mobilsjovButton);

        // Toggle the selected state by our recorded shared preferences
        boolean isMobilsjovOn = PreferenceManager.getInstance().getBooleanForKey(mobilsjovButton.getText().toString());
        mobilsjovButton.setSelected(isMobilsjovOn);

        Button infoButton = rootView.findViewById(R.id.info_filter_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterButtonPressed((Button) view);
            }
        });
        filterButtons.add(infoButton);

        // The preference key is the button's visible text, so changing a label changes the key and
        // stops reading the state stored under the old one.
        boolean isInfoOn = PreferenceManager.getInstance().getBooleanForKey(infoButton.getText().toString());
        infoButton.setSelected(isInfoOn);

        Button offerButton = rootView.findViewById(R.id.offer_filter_button);
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterButtonPressed((Button) view);
            }
        });
        filterButtons.add(offerButton);

        boolean isOfferOn = PreferenceManager.getInstance().getBooleanForKey(offerButton.getText().toString());
        offerButton.setSelected(isOfferOn);

        Button vidstedButton = rootView.findViewById(R.id.vidstedu_filter_button);
        vidstedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterButtonPressed((Button) view);
            }
        });
        filterButtons.add(vidstedButton);

        boolean isVidstedOn = PreferenceManager.getInstance().getBooleanForKey(vidstedButton.getText().toString());
        vidstedButton.setSelected(isVidstedOn);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Flips the tapped button, saves the new state under its label and queries again; for example,
     * selecting the info button stores true under its label and drops that category from the next
     * results.
     */
    public void filterButtonPressed(Button button) {
        Logger.Log("Filter button: " + button.getText());
        button.setSelected(!button.isSelected());
        PreferenceManager.getInstance().setBooleanForKey(button.isSelected(), button.getText().toString());
        refresh();
    }

    /**
     * Rebuilds the shown list from Realm using the current button states.
     */
    public void refresh() {
        Realm realm = RealmManager.getInstance().getRealm();

        // Clear all messages currently in the (runtime messages)
        messages.clear();

        // Query database for all categories whose filter button is not selected
        ArrayList<String> categoryFilter = new ArrayList<>();
        for (Button button: filterButtons) {
            if (!button.isSelected()) {
                categoryFilter.add(button.getText().toString());
            }
        }

        // Keeps only messages with isStored set whose category is one of the unselected labels,
        // sorted by id ascending; for example, with two of the four buttons selected, only
        // messages in the other two categories remain.
        RealmResults<Message> selectedMessages = realm.where(Message.class)
                .equalTo("isStored", true)
                .in("category", categoryFilter.toArray(new String[0]))
                .sort("id", Sort.ASCENDING).findAll();
        // copyFromRealm detaches the results, so the adapter's list doesn't change when the
        // database does; new data appears only on the next refresh.
        messages.addAll(realm.copyFromRealm(selectedMessages));

        // If we don't have any messages to show, we inform the user as such
        if (messages.size() == 0) {
            noMessagesTextView.setVisibility(View.VISIBLE);
        } else {
            noMessagesTextView.setVisibility(View.INVISIBLE);
        }

        // Notify adapter that data has changed to ensure UI is updated
        adapter.notifyDataSetChanged();
    }
}
