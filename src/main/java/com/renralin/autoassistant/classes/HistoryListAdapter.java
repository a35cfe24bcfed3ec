/*
 * Feeds HistoryEntry objects to a list view and turns each one into a history_cell row whose
 * single text reads "Il <date> a <km> Km". A row handed back for recycling keeps its
 * HistoryListViewHolder in the view tag, so only fresh rows pay for inflation and the findViewById
 * lookup.
 */
package com.renralin.autoassistant.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renralin.autoassistant.R;

import java.util.List;

/**
 * Same layout and format as HistoryAdapter; the tyre history list shows its entries with it.
 */
public final class HistoryListAdapter extends BaseAdapter {
    private List<HistoryEntry> data;
    private Context context;

    public HistoryListAdapter(Context context, List<HistoryEntry> data) {
        this.data = data;
        this.context = context;
    }

    public final int getCount() {
        return this.data.size();
    }

    public final HistoryEntry getItem(int position) {
        return this.data.get(position);
    }

    public final long getItemId(int position) {
        // Row IDs are just positions, so they do not stay attached to an entry when the list
        // changes.
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        HistoryListViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.history_cell, null);
            holder = new HistoryListViewHolder();
            holder.detail = (TextView) row.findViewById(R.id.history_detail);
            row.setTag(holder);
        } else {
            holder = (HistoryListViewHolder) row.getTag();
        }
        HistoryEntry entry = getItem(position);
        String km = "";
        try {
            // With "%,d" a value of 1500 is written as 1,500 or 1.500 depending on the default
            // locale; a caught NumberFormatException leaves km as the empty string.
            km = String.format("%,d", entry.getKm());
        } catch(NumberFormatException e) {

        }
        holder.detail.setText("Il " + entry.getDate() + " a " + km + " Km");
        return row;
    }

    private final class HistoryListViewHolder {
        TextView detail;

        private HistoryListViewHolder() {
        }
    }
}
