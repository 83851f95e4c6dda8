/*
 * Builds a CfxBoxSettingsItem with one compartment alarm, serializes it and reads it back. It then
 * gives deserialize absent, empty, cut-off and out-of-range input. Last, it probes the In and Out
 * operators at the edges of a bounds window. The round trip compares a second serialize with the
 * first, so any field lost or changed on the way shows up even without its own getter assertion.
 */
package com.valvifen.alberio.cfx.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.AlarmType;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.CompartmentAlarmInfo;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.CompartmentAlarmInfo.TargetTemperatureBoundsOperator;

import org.junit.Test;

/** The stored form of a box's settings and the alarm bounds rule that CfxPoller.checkAlarm uses. */
public class CfxBoxSettingsItemTest {

    @Test
    public void serializeRoundTrip() {
        // The name carries its own double quotes, so the round trip only passes if serialize
        // escapes them inside the stored text and deserialize restores them.
        CfxBoxSettingsItem item = new CfxBoxSettingsItem("\"BOX-1234\"");
        item.setAlarmType(AlarmType.PlusMinus5);
        item.setTemperatureUnit(Constants.TemperatureUnit.Fahrenheit);
        CompartmentAlarmInfo alarm = new CompartmentAlarmInfo(2, 40, 37);
        alarm.setShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds(true);
        alarm.setOperator(TargetTemperatureBoundsOperator.Out);
        item.setCompartmentAlarms(new CompartmentAlarmInfo[] {alarm});

        CfxBoxSettingsItem back = CfxBoxSettingsItem.deserialize(item.serialize());
        assertEquals("\"BOX-1234\"", back.getWifiName());
        assertEquals(AlarmType.PlusMinus5, back.getAlarmType());
        assertEquals(TargetTemperatureBoundsOperator.Out, back.getCompartmentAlarms()[0].getOperator());
        // Comparing two serialize outputs also requires serialize to write the same text for equal
        // content, with the fields in the same order.
        assertEquals(item.serialize(), back.serialize()); // every field, unit and alarm numbers too
    }

    @Test
    public void deserializeEmptyOrBrokenGivesNull() {
        assertNull(CfxBoxSettingsItem.deserialize(null));
        assertNull(CfxBoxSettingsItem.deserialize(""));
        assertNull(CfxBoxSettingsItem.deserialize("{\"wifi_name\": "));
        // Well-formed JSON is not enough: an alarm_type number with no matching AlarmType also
        // yields null instead of an exception.
        assertNull(CfxBoxSettingsItem.deserialize("{\"wifi_name\": \"B\", \"alarm_type\": 9}"));
    }

    @Test
    public void boundsOperatorCheckAndNext() {
        // Target 4 with +-3: 1 to 7, both ends inside.
        TargetTemperatureBoundsOperator in = TargetTemperatureBoundsOperator.In;
        TargetTemperatureBoundsOperator out = TargetTemperatureBoundsOperator.Out;
        assertTrue(in.check(1, 4, AlarmType.PlusMinus3));
        assertTrue(in.check(7, 4, AlarmType.PlusMinus3));
        assertFalse(in.check(0, 4, AlarmType.PlusMinus3));
        assertFalse(in.check(8, 4, AlarmType.PlusMinus3));
        // At these points Out is the complement of In: 0 and 8 are out, 7 is not.
        assertTrue(out.check(8, 4, AlarmType.PlusMinus3));
        assertTrue(out.check(0, 4, AlarmType.PlusMinus3));
        assertFalse(out.check(7, 4, AlarmType.PlusMinus3));
        // next swaps the two operators, so calling it twice returns to the start.
        assertEquals(out, in.next());
        assertEquals(in, out.next());
    }
}
