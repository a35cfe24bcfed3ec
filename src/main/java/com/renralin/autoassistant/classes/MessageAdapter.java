/*
 * Shows messages as rows of date and subject drawn from two parallel lists: data holds one string
 * list per message and read holds one flag per position. getView fills a recycled or freshly
 * inflated message_cell through a cached holder, and unread rows are set in bold italic.
 */
package com.renralin.autoassistant.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renralin.autoassistant.R;

import java.util.List;

public final class MessageAdapter extends BaseAdapter {
    private List<List<String>> data;
    private List<Boolean> read;
    private Context context;

    public MessageAdapter(Context context, List<List<String>> data, List<Boolean> read) {
        this.data = data;
        this.read = read;
        this.context = context;
    }

    public final int getCount() {
        return this.data.size();
    }
    
    public final List<String> getItem(int position) {
        return this.data.get(position);
    }
    
    public final long getItemId(int position) {
        return position;
    }
    
    public final View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.message_cell, null);
            holder = new MessageViewHolder();
            holder.date = (TextView) row.findViewById(R.id.message_date);
            holder.object= (TextView) row.findViewById(R.id.message_object);
            row.setTag(holder);
        } else {
            holder = (MessageViewHolder) row.getTag();
        }
        // Each entry must hold at least two strings: index 0 is shown as the date and index 1 as
        // the object text.
        List<String> entry = getItem(position);
        holder.date.setText(entry.get(0));
        holder.object.setText(entry.get(1));

        // The style is reset first because a recycled row may still carry the bold italic of an
        // earlier unread message.
        holder.date.setTypeface(null, Typeface.NORMAL);
        holder.object.setTypeface(null, Typeface.NORMAL);
        // Positions past the end of read count as read; with read = [true, false], row 1 is bold
        // italic while rows 0 and 2 stay normal.
        if(read.size() > position && !read.get(position)) {
            holder.date.setTypeface(null, Typeface.BOLD_ITALIC);
            holder.object.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        return row;
    }
    
    private final class MessageViewHolder {
        TextView date, object;

        private MessageViewHolder() {
        }
    }
}
