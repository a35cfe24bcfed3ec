/*
 * Renders an array of TimetableItem entries as timetable_cell rows, each showing a name, an icon
 * and a detail line built from the item's time and kilometre details. The row count is the array's
 * length, and rows are recycled through a holder kept in the view tag.
 */
package com.renralin.autoassistant.classes;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.autoassistant.R;

public final class TimetableAdapter extends BaseAdapter {
    private Context context;
    private TimetableItem[] data;

    public TimetableAdapter(Context context, TimetableItem[] data) {
        this.data = data;
        this.context = context;
    }

    public final int getCount() {
        return this.data.length;
    }

    public final TimetableItem getItem(int position) {
        return this.data[position];
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        TimetableViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.timetable_cell, null);
            holder = new TimetableViewHolder();
            holder.name = (TextView) row.findViewById(R.id.time_name);
            holder.timeDetail = (TextView) row.findViewById(R.id.time_detail);
            holder.image = (ImageView) row.findViewById(R.id.time_image);
            row.setTag(holder);
        } else {
            holder = (TimetableViewHolder) row.getTag();
        }
        TimetableItem infoItem = getItem(position);
        holder.name.setText(infoItem.getName());

        // The two detail strings are joined with nothing between them, so any spacing or line
        // break must already be inside them. The result is parsed as HTML, so tags such as <br> or
        // <b> become line breaks or bold text, and '<' or '&' are read as markup.
        CharSequence concatenation = TextUtils.concat(infoItem.getTimeDetail(), infoItem.getKmDetail());
        holder.timeDetail.setText(Html.fromHtml((String) concatenation), TextView.BufferType.SPANNABLE);

        // The icon is set on every bind because a recycled row would otherwise keep the previous
        // item's icon.
        holder.image.setImageResource(infoItem.getImageRes());
        return row;
    }

    private final class TimetableViewHolder {
        TextView name, timeDetail;
        ImageView image;

        private TimetableViewHolder() {
        }
    }
}
