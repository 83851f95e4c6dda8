/*
 * Pairs a Refrigerator reading with a Context in final fields; the constructor takes the Context
 * first, and the getters return both unchanged.
 */
package com.valvifen.alberio.cfx.event;

import android.content.Context;

import com.valvifen.alberio.cfx.data.Refrigerator;

public class OnNewCfxInfo {

    private final Refrigerator mRefrigerator;
    private final Context mContext;

    public OnNewCfxInfo(Context context, Refrigerator refrigerator) {
        this.mRefrigerator = refrigerator;
        this.mContext = context;
    }

    public Refrigerator getRefrigerator() {
        return mRefrigerator;
    }

    public Context getContext() {
        return mContext;
    }
}
