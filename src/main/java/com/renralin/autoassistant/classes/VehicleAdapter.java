/*
 * Lists Vehicle objects as vehicle_cell rows: the first text joins brand and model with a space
 * and the second shows the plate. A holder in the row tag lets recycled rows skip inflation and
 * view lookups, and row IDs are simply positions.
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

public final class VehicleAdapter extends BaseAdapter{
    private Context context;
    private List<Vehicle> data;

    public VehicleAdapter(Context context, List<Vehicle> data) {
        this.data = data;
        this.context = context;
    }

    public final int getCount() {
        return this.data.size();
    }

    public final Vehicle getItem(int position) {
        return this.data.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        VehicleViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.vehicle_cell, null);
            holder = new VehicleViewHolder();
            holder.name = (TextView) row.findViewById(R.id.vehicle_name);
            holder.plate = (TextView) row.findViewById(R.id.vehicle_plate);
            row.setTag(holder);
        } else {
            holder = (VehicleViewHolder) row.getTag();
        }
        Vehicle vehicleItem = getItem(position);
        // String concatenation turns a null brand or model into the word null; a brand of Fiat
        // with a null model shows "Fiat null".
        holder.name.setText(vehicleItem.getBrand() + " " + vehicleItem.getModel());
        holder.plate.setText(vehicleItem.getPlate());
        return row;
    }

    private final class VehicleViewHolder {
        TextView name;
        TextView plate;

        private VehicleViewHolder() {
        }
    }
}
