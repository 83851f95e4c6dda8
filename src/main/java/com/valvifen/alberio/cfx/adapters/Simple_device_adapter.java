/*
 * Adapts a caller's list of DeviceTemp objects to a list view, one row per item, showing its
 * device name in R.layout.device_simple_layout. The list is held by reference, not copied, so
 * later changes to the caller's list reach the rows once the view refreshes.
 */
package com.valvifen.alberio.cfx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.data.DeviceTemp;

import java.util.List;

/**
 * List adapter showing one row per DeviceTemp: its device name.
 */
public class Simple_device_adapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<DeviceTemp> data;

    public Simple_device_adapter(Context context, List<DeviceTemp> devices) {
        data = devices;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public DeviceTemp getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids are not stable when items move.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // Inflates a row only when no recycled view is handed in; a recycled row keeps its layout
        // and only gets new text.
        if (v == null) {
            v = mInflater.inflate(R.layout.device_simple_layout, viewGroup, false);
        }
        ((TextView) v.findViewById(R.id.device_name)).setText(data.get(i).getDevice_name());
        return v;
    }
}
