/*
 * Backs a list view with a list of Refrigerator objects, one row per entry, showing each device's
 * model name and a connection icon. A new row is inflated from device_simple_layout and its two
 * child views are cached in a ViewHolder stored as the row's tag. Recycled rows reuse that holder,
 * so only the text and icon are set again. Item ids are simply list positions.
 */
package com.valvifen.alberio.cfx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.data.Refrigerator;

import java.util.List;

public class DevicesAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private int counter;

    Context context;
    List<Refrigerator> data;

    public DevicesAdapter(Context context, List<Refrigerator> devices) {
        this.context = context;
        data = devices;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is returned as the id, so an item's id changes if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        try {
            ViewHolder holder;
            // A null view means the list has no recycled row to offer; otherwise the holder saved
            // in the tag on first inflation is reused and findViewById is skipped.
            if (v == null) {
                v = inflater.inflate(R.layout.device_simple_layout, null);
                holder = new ViewHolder();

                holder.device_name = (TextView) v
                        .findViewById(R.id.device_name);
                holder.type_of_connection = (ImageView) v.findViewById(R.id.type_of_connection);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.device_name.setText(data.get(i).getModel());
            // Every row gets the same wifi icon, whatever the device.
            holder.type_of_connection.setImageResource(R.drawable.wifi_icon);

        } catch (Exception e) {
        }
        return v;
    }

    public static class ViewHolder {

        public TextView device_name;
        public ImageView type_of_connection;
    }


}
