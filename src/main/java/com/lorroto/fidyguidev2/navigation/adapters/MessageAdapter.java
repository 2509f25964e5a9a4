/*
 * Renders each Message as a row of the message list: it inflates row_message_item, fills in the
 * headline, the formatted received time and the text, and shows or hides the unread marker and one
 * icon per kind of link. ArrayAdapter works on the caller's list itself, so changes to that list
 * appear after notifyDataSetChanged.
 */
package com.lorroto.fidyguidev2.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.models.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MessageAdapter extends ArrayAdapter<Message> {

    /**
     * Used to look up the layout inflater for each row.
     */
    Context context;

    /**
     * resourceId is handed to ArrayAdapter, but getView inflates row_message_item itself, so the
     * value does not choose the row layout.
     */
    public MessageAdapter(Context context, int resourceId, List<Message> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_message_item, parent, false);

        Message message = getItem(position);

        // The seen marker is hidden once the message's viewed flag is set, which MessageFragment
        // does when a message is opened.
        ImageView seenView = rowView.findViewById(R.id.seen_view);
        if (message.realmGet$viewed()) {
            seenView.setVisibility(View.INVISIBLE);
        }

        TextView nameView = rowView.findViewById(R.id.name_view);
        nameView.setText(message.realmGet$headline());

        // Formats receivedDate as milliseconds since the epoch in the device's locale and time
        // zone; for example, 1 March at 14:05:09 prints as "1. March 14:05:09" in an English
        // locale.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("d. MMMM HH:mm:ss", Locale.getDefault());
        timeFormatter.setTimeZone(TimeZone.getDefault());
        String dateString = timeFormatter.format(new Date(message.realmGet$receivedDate()));

        TextView dateView = rowView.findViewById(R.id.date_view);
        dateView.setText(dateString);

        TextView descriptionTextView = rowView.findViewById(R.id.desc_view);
        descriptionTextView.setText(message.realmGet$text());

        // Each link icon is visible only when its link string is non-empty; INVISIBLE keeps the
        // icon's space in the row layout.
        ImageView imageView = rowView.findViewById(R.id.message_image_view);
        if (message.realmGet$imageLink().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        ImageView webIcon = rowView.findViewById(R.id.message_web_view);
        if (message.realmGet$homepageLink().length() > 0) {
            webIcon.setVisibility(View.VISIBLE);
        } else {
            webIcon.setVisibility(View.INVISIBLE);
        }

        ImageView soundIcon = rowView.findViewById(R.id.message_sound_view);
        if (message.realmGet$audioLink().length() > 0) {
            soundIcon.setVisibility(View.VISIBLE);
        } else {
            soundIcon.setVisibility(View.INVISIBLE);
        }

        ImageView videoIcon = rowView.findViewById(R.id.message_video_view);
        if (message.realmGet$videoLink().length() > 0) {
            videoIcon.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
