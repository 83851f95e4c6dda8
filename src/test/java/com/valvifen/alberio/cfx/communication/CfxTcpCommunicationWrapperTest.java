/*
 * Runs CfxTcpCommunicationWrapper directly, without Robolectric, against a CfxBoxStandIn that each
 * test starts and closes in finally. One test checks how the abs values 0, 1 and 2 map to and from
 * BatteryProtectionMode. The other checks that a call failing with IOException after the box drops
 * the socket leaves the wrapper disconnected, and that the next calls reconnect.
 */
package com.valvifen.alberio.cfx.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.valvifen.alberio.cfx.constants.Constants.BatteryProtectionMode;
import com.valvifen.cfx.app.AppTestSupport;

import org.junit.Test;

import java.io.IOException;

import standin.CfxBoxStandIn;

/**
 * Rules of CfxTcpCommunicationWrapper the box commands rest on, against the box stand-in.
 */
public class CfxTcpCommunicationWrapperTest {

    @Test
    public void batteryProtectionMapsLowMediumHigh() throws Exception {
        CfxBoxStandIn box = AppTestSupport.startBox("abs=0");
        try {
            CfxTcpCommunicationWrapper wrapper = new CfxTcpCommunicationWrapper();
            // abs=0 reads as Low; after set("abs=2") the next read gives High, so each get asks
            // the box again rather than returning an earlier value.
            assertEquals(BatteryProtectionMode.Low, wrapper.getBatteryProtectionMode());
            box.set("abs=2");
            assertEquals(BatteryProtectionMode.High, wrapper.getBatteryProtectionMode());

            wrapper.setBatteryProtectionMode(BatteryProtectionMode.Medium);
            assertEquals("1", box.get("abs"));
            assertEquals(BatteryProtectionMode.Medium, wrapper.getBatteryProtectionMode());
            wrapper.setBatteryProtectionMode(BatteryProtectionMode.Low);
            assertEquals("0", box.get("abs"));
            wrapper.setBatteryProtectionMode(BatteryProtectionMode.High);
            assertEquals("2", box.get("abs"));
            // A null mode sends nothing: abs keeps the 2 written just before.
            wrapper.setBatteryProtectionMode(null);
            assertEquals("2", box.get("abs"));
        } finally {
            box.close();
        }
    }

    @Test
    public void nextCallReconnectsAfterTheBoxClosedTheSocket() throws Exception {
        CfxBoxStandIn box = AppTestSupport.startBox("actual1=5");
        try {
            CfxTcpCommunicationWrapper wrapper = new CfxTcpCommunicationWrapper();
            assertEquals(5, wrapper.getTempOfCompartment(1));

            // answer=0 makes the box close the socket instead of replying.
            box.set("answer=0");
            try {
                wrapper.getTempOfCompartment(1);
                fail("a box that closed the socket answered");
            } catch (IOException expected) {
                // The box closed the connection.
            }
            // After the failed read the wrapper reports that it is disconnected.
            assertFalse(wrapper.isConnected());

            // With answers back on, the next get and set reconnect by themselves, with no connect
            // call in between.
            box.set("answer=1", "target2=-7");
            assertEquals(-7, wrapper.getSetTempOfCompartment(2));
            wrapper.setTempCompartment(2, -9);
            assertEquals("-9", box.get("target2"));
        } finally {
            box.close();
        }
    }
}
