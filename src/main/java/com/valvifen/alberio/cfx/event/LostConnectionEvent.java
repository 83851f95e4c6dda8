/*
 * Wraps only a Context, stored once by the constructor in a final field.
 */
package com.valvifen.alberio.cfx.event;

import android.content.Context;

public class LostConnectionEvent {

    private final Context mContext;

    public LostConnectionEvent(Context context) {
        this.mContext = context;
    }
}
