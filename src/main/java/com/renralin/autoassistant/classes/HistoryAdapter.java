/*
 * Binds a list of HistoryEntry objects to list rows, one history_cell per entry, each showing one
 * Italian sentence with the date and a grouped kilometre count. getView keeps a holder in each
 * row's tag, so a recycled row skips inflation and the view lookup. Every call reads the list
 * passed to the constructor, so later changes to that list show up on the next redraw.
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

public final class HistoryAdapter extends BaseAdapter {
    private List<HistoryEntry> data;
    private Context context;

    public HistoryAdapter(Context context, List<HistoryEntry> data) {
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
        // The position doubles as the ID, so IDs shift whenever entries are inserted or removed.
        return position;
    }
    
    public final View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.history_cell, null);
            holder = new HistoryViewHolder();
            holder.detail = (TextView) row.findViewById(R.id.history_detail);
            row.setTag(holder);
        } else {
            holder = (HistoryViewHolder) row.getTag();
        }
        HistoryEntry entry = getItem(position);
        String km = "";
        try {
        	// The "%,d" pattern groups thousands with the default locale's separator, so 12345
        	// becomes 12.345 under an Italian locale; if a NumberFormatException is caught, km
        	// stays empty and the text reads "a  Km".
        	km = String.format("%,d", entry.getKm());
        } catch(NumberFormatException e) {
        	
        }
        holder.detail.setText("Il " + entry.getDate() + " a " + km + " Km");
        return row;
    }
    
    private final class HistoryViewHolder {
        TextView detail;

        private HistoryViewHolder() {
        }
    }
}
