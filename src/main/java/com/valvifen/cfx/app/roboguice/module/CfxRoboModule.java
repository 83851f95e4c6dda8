/*
 * A Guice module that makes every injection of ICfxCommunication receive a
 * CfxTcpCommunicationWrapper.
 */
package com.valvifen.cfx.app.roboguice.module;

import com.google.inject.Binder;
import com.valvifen.alberio.cfx.communication.CfxTcpCommunicationWrapper;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;

/**
 * Guice module for configuring injectable items.
 */
public class CfxRoboModule implements com.google.inject.Module {

    /**
     * The binding has no scope of its own, so Guice creates a new wrapper per injection unless the
     * wrapper class declares a scope itself.
     */
    @Override
    public void configure(Binder binder) {
        // Bind CfxTcpCommunicationWrapper as ICfxCommunication
        binder.bind(ICfxCommunication.class).to(CfxTcpCommunicationWrapper.class);
    }


}
