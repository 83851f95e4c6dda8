/*
 * Binds a list of SettingsItem entries to list rows, showing each setting's name beside its
 * currently selected value. Rows follow the holder pattern. A new row is inflated from
 * cfx_layout_single_setting and its two text views are cached in a SettingsItemViewHolder on the
 * row's tag. Recycled rows only have their two texts replaced.
 */
package com.valvifen.alberio.cfx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.data.SettingsItem;

import java.util.List;

public class SettingsAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private int counter;

    Context context;
    List<SettingsItem> data;

    public SettingsAdapter(Context context, List<SettingsItem> list) {
        this.context = context;
        data = list;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Narrows the return type to SettingsItem, so callers can read the chosen setting without a
     * cast.
     */
    @Override
    public SettingsItem getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        try {
            SettingsItemViewHolder holder;
            // With no recycled row, a new one is inflated and its views are looked up once;
            // otherwise the cached holder from the tag is reused.
            if (v == null) {
                v = inflater.inflate(R.layout.cfx_layout_single_setting, null);
                holder = new SettingsItemViewHolder();

                holder.mName = (TextView) v.findViewById(R.id.setting_name);
                holder.mSelectedValue = (TextView) v.findViewById(R.id.setting_selected_value);
                v.setTag(holder);
            } else {
                holder = (SettingsItemViewHolder) v.getTag();
            }

            holder.mName.setText(data.get(i).getName());
            holder.mSelectedValue.setText(data.get(i).getSelectedValue());

        } catch (Exception e) {
            // Any failure while binding is only printed, and the row is still returned, possibly
            // showing text from an earlier position.
            e.printStackTrace();
        }
        return v;
    }

    public static class SettingsItemViewHolder {

        public TextView mName;
        public TextView mSelectedValue;

    }


}
