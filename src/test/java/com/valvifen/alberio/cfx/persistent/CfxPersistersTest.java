/*
 * Runs under Robolectric, so CfxSettingsPersister writes to the shadowed application storage and
 * CfxDevicesPersister reads the app's real assets through an AssetManager. One case stores two
 * boxes, looks one up with other letter cases, stores a changed copy and removes it. The other
 * cases check which models createDevices keeps, and that readDevice parses a device object from
 * any JsonReader and keeps its feature names.
 */
package com.valvifen.alberio.cfx.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.JsonReader;

import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.AlarmType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stored box settings (per Wi-Fi name) and the device list from assets/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class CfxPersistersTest {

    @Test
    public void boxSettingsLookupIgnoresCaseChangedItemReplacesOldAndRemove() {
        Context context = RuntimeEnvironment.getApplication();
        CfxBoxSettingsItem item = new CfxBoxSettingsItem("Box-A");
        item.setAlarmType(AlarmType.PlusMinus3);
        CfxSettingsPersister.setBoxSettings(context, item);
        // A second box is stored so the removal below can show that only the matching entry goes.
        CfxSettingsPersister.setBoxSettings(context, new CfxBoxSettingsItem("Box-B"));
        assertEquals(AlarmType.PlusMinus3, CfxSettingsPersister.getBoxSettings(context, "BOX-a").getAlarmType());

        // The same object, changed and stored again under the same name, must replace the earlier
        // entry rather than add one, as the lookup and the later count show.
        item.setAlarmType(AlarmType.PlusMinus9);
        CfxSettingsPersister.setBoxSettings(context, item);
        assertEquals(AlarmType.PlusMinus9, CfxSettingsPersister.getBoxSettings(context, "box-a").getAlarmType());

        // One entry per box: a single remove leaves only Box-B.
        assertEquals(1, CfxSettingsPersister.removeBoxSettings(context, "box-A").size());
        // After removal, a lookup with yet another spelling finds nothing, while Box-B is
        // untouched.
        assertNull(CfxSettingsPersister.getBoxSettings(context, "Box-A"));
        assertNotNull(CfxSettingsPersister.getBoxSettings(context, "Box-B"));
    }

    @Test
    public void devicesFromAssetsLeaveOutUnsupportedModels() {
        List<Refrigerator> devices = new CfxDevicesPersister(RuntimeEnvironment.getApplication().getAssets()).createDevices();
        List<String> models = new ArrayList<>();
        for (Refrigerator device : devices) {
            models.add(device.getModel());
        }
        assertEquals(Arrays.asList("CFX-95DZ1", "CFX-95DZ2"), models); // not CFX-40
        assertEquals(2, devices.get(0).getCompartments().size());
        // Compartments are indexed from zero here, so this is the second compartment of the first
        // device, with target -18.
        assertEquals(-18, devices.get(0).getCompartments().get(1).getTargetTemperature());
    }

    @Test
    public void deviceKeepsItsFeatures() throws Exception {
        // readDevice works on a reader over any JSON text, not only the asset file. Each feature
        // entry is an object whose feature key gives the name, and an entry without extra keys
        // such as since is still kept.
        Refrigerator device = new CfxDevicesPersister(RuntimeEnvironment.getApplication().getAssets())
                .readDevice(new JsonReader(new StringReader(
                        "{\"model\": \"CFX-95DZ1\", \"features\": [{\"feature\": \"Dual zone\", \"since\": 1}, {\"feature\": \"ABS\"}]}")));
        // Names come back as plain strings in their given order.
        assertEquals(Arrays.asList("Dual zone", "ABS"), device.getFeatures());
    }
}
