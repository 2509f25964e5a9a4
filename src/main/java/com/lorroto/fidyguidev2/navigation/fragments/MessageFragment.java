/*
 * Shows one stored Message chosen by the "message_id" argument. It loads the message from the
 * shared Realm, fills in the headline and text, marks the message viewed, refreshes the activity's
 * message badge, and shows buttons that open its image, web, video or audio links. Back and a
 * confirmed delete both return to a new MessageListFragment through
 * MainActivity.switchMessageFragment. If no message has the id, only the back button does anything
 * and nothing is marked.
 */
package com.lorroto.fidyguidev2.navigation.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.Message;

import io.realm.Realm;

public class MessageFragment extends BaseFragment {

    /**
     * Managed Realm object whose values are read live; Realm throws if it is accessed after
     * deleteFromRealm.
     */
    Message message;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);

        // Assign button listeners
        Button backButton = rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                thisActivity.switchMessageFragment(new MessageListFragment());
            }
        });

        // Delete button does nothing until a message has been found
        Button deleteButton = rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });

        // getArguments is null unless a Bundle was set, so callers must attach one as
        // MessageListFragment does; a missing key falls back to id 0.
        Bundle args = getArguments();
        int messageId = args.getInt("message_id", 0);

        Realm realm = RealmManager.getInstance().getRealm();
        // findFirst returns null when no message has this id, and the branches below check for
        // that.
        message = realm.where(Message.class).equalTo("id", messageId).findFirst();
        if (message != null) {
            TextView headlineTextView = rootView.findViewById(R.id.headline_text_view);
            headlineTextView.setText(message.realmGet$headline());

            TextView textTextView = rootView.findViewById(R.id.desc_text_view);
            textTextView.setText(message.realmGet$text());

            // Replaces the empty listener, so the delete confirmation is only offered once a
            // message is loaded.
            deleteButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Yes / No dialog before deleting message from local store
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setMessage("Er du sikker på at du vil slette denne besked?");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "Ja",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete must run inside executeTransaction because Realm
                                    // only allows writes to managed objects there; the list is
                                    // shown afterwards because this message no longer exists.
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            message.deleteFromRealm();
                                            thisActivity.switchMessageFragment(new MessageListFragment());
                                        }
                                    });
                                }
                            });

                    // The "Nej" button has a null listener, so it just closes the dialog;
                    // setCancelable(true) also lets back or a tap outside dismiss it.
                    builder.setNegativeButton("Nej", null);

                    builder.create().show();
                }

            });

        }
        // Nothing more to show or mark without a message; only back works.
        if (message == null) return rootView;

        // Mark message as viewed
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Saves the viewed flag before refreshMessageBadge is called; MessageAdapter hides
                // the seen marker for viewed messages.
                message.realmSet$viewed(true);
            }
        });

        Logger.Log("message: " + message.realmGet$headline());

        thisActivity.refreshMessageBadge();

        // Link buttons are only visible if the message has the matching link
        Button imageButton = rootView.findViewById(R.id.image_button);
        // Each handler reads its link from the managed message at click time, not when the view
        // was built.
        imageButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                linkButtonPressed(message.realmGet$imageLink());
            }
        });

        if (message.realmGet$imageLink().length() > 0) {
            imageButton.setVisibility(View.VISIBLE);
        } else {
            imageButton.setVisibility(View.INVISIBLE);
        }

        Button webButton = rootView.findViewById(R.id.web_button);
        webButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                linkButtonPressed(message.realmGet$homepageLink());
            }
        });

        if (message.realmGet$homepageLink().length() > 0) {
            webButton.setVisibility(View.VISIBLE);
        } else {
            webButton.setVisibility(View.INVISIBLE);
        }

        Button videoButton = rootView.findViewById(R.id.video_button);
        videoButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                linkButtonPressed(message.realmGet$videoLink());
            }
        });

        if (message.realmGet$videoLink().length() > 0) {
            videoButton.setVisibility(View.VISIBLE);
        } else {
            videoButton.setVisibility(View.INVISIBLE);
        }

        Button soundButton = rootView.findViewById(R.id.sound_button);
        soundButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                linkButtonPressed(message.realmGet$audioLink());
            }
        });

        if (message.realmGet$audioLink().length() > 0) {
            soundButton.setVisibility(View.VISIBLE);
        } else {
            soundButton.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    /**
     * Opens url with an ACTION_VIEW intent so the system picks an app for it; startActivity throws
     * ActivityNotFoundException if no app can handle it, and the buttons only call this for
     * non-empty links.
     */
    public void linkButtonPressed(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        thisActivity.startActivity(intent);
    }

}
