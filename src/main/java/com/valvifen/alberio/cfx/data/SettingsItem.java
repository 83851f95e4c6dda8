/*
 * A named setting with a list of allowed String values and the index of the chosen one;
 * getSelectedValue looks that index up in the list.
 */
package com.valvifen.alberio.cfx.data;

import java.util.List;

public class SettingsItem {

    private String mName;
    private int mSelectedValueIndex;
    private List<String> mValues;

    public SettingsItem(String name, int selectedValueIndex, List<String> values) {
        this.mName = name;
        this.mSelectedValueIndex = selectedValueIndex;
        this.mValues = values;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getSelectedValueIndex() {
        return mSelectedValueIndex;
    }

    /**
     * No range check is made; a bad index only fails later, when getSelectedValue runs.
     */
    public void setSelectedValueIndex(int mSelectedValueIndex) {
        this.mSelectedValueIndex = mSelectedValueIndex;
    }

    /**
     * A negative index means nothing is chosen and yields an empty String. For example, index -1
     * gives "", while index 1 with values [a, b] gives "b". An index at or beyond the list size
     * throws IndexOutOfBoundsException.
     */
    public String getSelectedValue() {
        return mSelectedValueIndex < 0 ? "" : mValues.get(mSelectedValueIndex);
    }

    public List<String> getValues() {
        return mValues;
    }

    public void setValues(List<String> mValues) {
        this.mValues = mValues;
    }
}
