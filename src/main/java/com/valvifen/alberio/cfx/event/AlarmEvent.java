/*
 * Holds a list of CfxComInterface.CFXError values and the Context they came with in final fields;
 * the constructor stores the list as passed and the getters return both unchanged.
 */
package com.valvifen.alberio.cfx.event;

import android.content.Context;

import com.valvifen.alberio.cfx.tcp.CfxComInterface;

import java.util.List;

public class AlarmEvent {

    private final Context mContext;
    private final List<CfxComInterface.CFXError> mErrors;

    public AlarmEvent(List<CfxComInterface.CFXError> errors, Context context) {
        this.mErrors = errors;
        this.mContext = context;
    }

    public List<CfxComInterface.CFXError> getErrors() {
        return mErrors;
    }

    public Context getContext() {
        return mContext;
    }
}
