/*
 * List adapter for TeleremoteItem rows that inflates a fresh row_teleremote_item layout for each
 * position and returns it unchanged; the item at that position is never read, so every row looks
 * the same.
 */
package com.lorroto.fidyguidev2.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.models.TeleremoteItem;

import java.util.List;

public class TeleremoteAdapter extends ArrayAdapter<TeleremoteItem> {

    Context context;

    public TeleremoteAdapter(Context context, int resourceId, List<TeleremoteItem> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_teleremote_item, parent, false);
        return rowView;
    }

}
