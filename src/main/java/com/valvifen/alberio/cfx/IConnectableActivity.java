/*
 * Lets an activity report, as a Class object, the activity class returned by
 * getConnectingActivityClass.
 */
package com.valvifen.alberio.cfx;

public interface IConnectableActivity {

    public Class<?> getConnectingActivityClass();

}
