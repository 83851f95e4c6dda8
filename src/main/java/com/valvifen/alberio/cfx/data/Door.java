/*
 * Holds a door's open and alarm flags as ints; the fields are public, so callers can change them
 * directly despite the read-only getters.
 */
package com.valvifen.alberio.cfx.data;

public class Door {
    public int mIsOpen, mIsAlarmOn;

    public int isOpen() {
        return mIsOpen;
    }

    public int isAlarmOn() {
        return mIsAlarmOn;
    }

    public Door(int isOpen, int isAlarmOn) {
        this.mIsOpen = isOpen;
        this.mIsAlarmOn = isAlarmOn;
    }
}
