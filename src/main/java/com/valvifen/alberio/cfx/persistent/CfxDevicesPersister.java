package com.valvifen.alberio.cfx.persistent;

import android.content.res.AssetManager;
import android.util.JsonReader;
import android.util.Log;

import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.data.Compartment;
import com.valvifen.alberio.cfx.data.Door;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.data.WiFiModule;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to get the Devices read from the assets file, keeping only those
 * with a supported model.
 */
public class CfxDevicesPersister {

    private AssetManager mAssetManager;
    /**
     * deviceTemps is replaced on every createDevices call. devicesInTheSystem is never cleared, so
     * each call appends the supported devices again.
     */
    List<Refrigerator> deviceTemps = new ArrayList<Refrigerator>();
    List<Refrigerator> devicesInTheSystem = new ArrayList<Refrigerator>();
    private List<CfxComInterface.CFXError> mCurrentErrorCodes = new ArrayList<CfxComInterface.CFXError>();

    /**
     * Constructor to set the Asset manager
     */
    public CfxDevicesPersister(
            AssetManager mAssetManager) {
        this.mAssetManager = mAssetManager;
    }

    /**
     * To set the Asset manager, to acces the file written within the assets folder.
     * @param mAssetManager
     */
    public void setAssetManager(AssetManager mAssetManager) {
        this.mAssetManager = mAssetManager;
    }

    /**
     * Set the JsonReader object and it reads the content of the file and assign the values to
     * its corresponding Wi-Fi module's variable.
     * @param reader
     * @return
     * @throws IOException
     */
    public WiFiModule readerWiFiModule(JsonReader reader) throws IOException {

        //Setting reader's BeginObject method to read the required value
        reader.beginObject();
        // Any field missing from the object keeps its null or 0 default here.
        String cType = null;
        String cAddress = null;
        String cPort = null;
        String cUserName = null;
        String cPassword = null;
        int cIs_on = 0;
        int cProtocolVersion = 0;

        // The reader must sit at the start of an object. This method consumes exactly that one
        // object.
        while (reader.hasNext()) { //to read value from each wifi module
            String name = reader.nextName();
            if (name.equals("type")) {
                cType = reader.nextString();
            } else if (name.equals("is_on")) {
                cIs_on = reader.nextInt();
            } else if (name.equals("protocol_version")) {
                cProtocolVersion = reader.nextInt();
            } else if (name.equals("address")) {
                cAddress = reader.nextString();
            } else if (name.equals("port")) {
                cPort = reader.nextString();
            } else if (name.equals("username")) {
                cUserName = reader.nextString();
            } else if (name.equals("password")) {
                cPassword = reader.nextString();
            } else {
                // Unknown keys are skipped, so the reader stays on the next name.
                reader.skipValue();
            }

        }
        reader.endObject();
        return new WiFiModule(cType, cIs_on, cProtocolVersion, cAddress, cPort,
                cUserName, cPassword);
    }

    /**
     * Set the JsonReader object and it reads the content of the file and assign the values to
     * its corresponding compartment variable.
     * @param reader
     * @return
     * @throws IOException
     */
    public Compartment readerCompartment(JsonReader reader) throws IOException {
        //Setting reader's BeginObject method to read the required value
        reader.beginObject();
        // A missing field stays 0 or null. The door is null when the object has no "door" key.
        int cAcualTemperature = 0;
        int cTargetTemperature = 0;
        String cIdentifier = null;
        String cName = null;
        int cIs_on = 0;
        int cIs_compressor_on = 0;
        Door door = null;

        while (reader.hasNext()) {//to read value from each compartment
            String name = reader.nextName();

            if (name.equals("identifier")) {
                cIdentifier = reader.nextString();
            } else if (name.equals("name")) {
                cName = reader.nextString();
            } else if (name.equals("is_compressor_on")) {
                cIs_compressor_on = reader.nextInt();
            } else if (name.equals("is_on")) {
                cIs_on = reader.nextInt();
            } else if (name.equals("target_temp")) {
                cTargetTemperature = reader.nextInt();
            } else if (name.equals("actual_temp")) {
                cAcualTemperature = reader.nextInt();
            } else if (name.equals("door")) {
                // The nested door object is read in place, which leaves the reader on the next
                // compartment key.
                door = readDoor(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new Compartment(cIs_on,cIs_compressor_on, cAcualTemperature
                , cTargetTemperature, cIdentifier, cName, door );
    }

    /**
     * Set the JsonReader object and it reads the content of the file and assign the values to
     * its corresponding Door variable.
     * @param reader
     * @return
     * @throws IOException
     */
    public Door readDoor(JsonReader reader) throws IOException {
        //Setting reader's BeginObject method to read the required value
        reader.beginObject();
        // Missing flags default to 0.
        int cIsOpen = 0;
        int cIsAlarmOn = 0;

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("is_open")) {
                cIsOpen = reader.nextInt();
            } else if (name.equals("is_alarm_on")) {
                cIsAlarmOn = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new Door(cIsOpen, cIsAlarmOn);
    }

    /**
     * Set the JsonReader object and it reads the content of the file and assign the values to
     * its corresponding Refrigerator variable.
     * @param reader
     * @return
     * @throws IOException
     */
    public Refrigerator readDevice(JsonReader reader) throws IOException {
        // Voltage is never read from the file and stays 0.0. The error list also stays empty.
        String cModel = null;
        List<Compartment> cCompartmentDetails = new ArrayList<Compartment>();
        int cIsOn = 0;
        int cIsAcOn = 0;
        // Stays null when the device has no "temperature_unit" key.
        Constants.TemperatureUnit cTemperatureUnit = null;
        Constants.BatteryProtectionMode cBatterProtection = null;
        int cTemperatureAlarmValues = 0;
        double cVDC = 0.0;
        List<WiFiModule> cWiFiModuleList = new ArrayList<WiFiModule>();
        List<CfxComInterface.CFXError> mErrorCodes = new ArrayList<CfxComInterface.CFXError>();
        List<String> mFeatures = new ArrayList<String>();

        //Setting reader's BeginObject method to read the required value
        reader.beginObject();

        //Searching the file for the names below to read the value separately for each box.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("model")) {
                cModel = reader.nextString();
            } else if (name.equals("compartments")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    cCompartmentDetails.add(readerCompartment(reader));
                }
                reader.endArray();
            } else if (name.equals("is_on")) {
                cIsOn = reader.nextInt();
            } else if (name.equals("is_ac_on")) {
                cIsAcOn = reader.nextInt();
            } else if (name.equals("abs_level")) {
                // Only 0, 1 and 2 are mapped. Any other value leaves the battery protection mode
                // null.
                int cBatterymode = reader.nextInt();
                switch (cBatterymode) {
                    case 0:
                        cBatterProtection = Constants.BatteryProtectionMode.Low;
                        break;
                    case 1:
                        cBatterProtection = Constants.BatteryProtectionMode.Medium;
                        break;
                    case 2:
                        cBatterProtection = Constants.BatteryProtectionMode.High;
                        break;
                }
            } else if (name.equals("temperature_unit")) {
                String cCTemperatureUnit = reader.nextString();
                // The match is exact and case-sensitive. Anything other than "C", lowercase "c"
                // included, is treated as Fahrenheit.
                if ("C".equals(cCTemperatureUnit)) {
                    cTemperatureUnit = Constants.TemperatureUnit.Celsius;
                } else {
                    cTemperatureUnit = Constants.TemperatureUnit.Fahrenheit;
                }
            } else if (name.equals("temp_alarm_level")) {
                cTemperatureAlarmValues = reader.nextInt();
            } else if (name.equals("communication")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Log.i("Json", "Running the loop");
                    WiFiModule currentModule = readerWiFiModule(reader);
                    // Every communication entry needs a "type". Without one the type is null and
                    // this call throws. Only "WIFI", matched exactly, is kept.
                    if ((currentModule.getType()).equals("WIFI")) {
                        cWiFiModuleList.add(currentModule);
                    }

                }
                reader.endArray();
            } else if (name.equals("errors")) {
                // The error entries in the file are skipped
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
            } else if (name.equals("features")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("feature")) {
                            mFeatures.add(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Create the refrigerator from the fields read
        return new Refrigerator(cModel, cCompartmentDetails, cIsOn, cIsAcOn, cTemperatureUnit,
                cTemperatureAlarmValues, cVDC, cBatterProtection, cWiFiModuleList, mErrorCodes, mFeatures);
    }

    /**
     * To read the entire boxes from the file.
     * @param reader
     * @return
     * @throws IOException
     */
    public List<Refrigerator> readDevicesArray(JsonReader reader) throws IOException {
        // Expects a top-level object whose "boxes" key holds an array of device objects.
        List<Refrigerator> devices = new ArrayList<Refrigerator>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("boxes")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    devices.add(readDevice(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        return devices;
    }

    /**
     * To get error codes.
     * @return
     */
    public ArrayList<CfxComInterface.CFXError> getErrorCodes() {

        Log.i("Call","Calling the Error codes");
        // Always the same six codes, in this order, whatever the file contains.
        ArrayList<CfxComInterface.CFXError> errorCodes = new ArrayList<CfxComInterface.CFXError>();
        errorCodes.add(CfxComInterface.CFXError.ABS_ERROR);
        errorCodes.add(CfxComInterface.CFXError.COMPRESSOR_FAULTY);
        errorCodes.add(CfxComInterface.CFXError.THERMOSTAT_FAULTY);
        errorCodes.add(CfxComInterface.CFXError.SOLENOID_VALVE_FAULTY);
        errorCodes.add(CfxComInterface.CFXError.DOOR_OPEN);
        errorCodes.add(CfxComInterface.CFXError.COMPRESSOR_WORKED_FOR_ONE_CYCLE);
        // get(1) needs at least two entries, which the fixed list above guarantees.
        Log.i("Call", "Before returning the error codes" +errorCodes.size() + " " + errorCodes.get(1));
        return errorCodes;
    }

    /**
     * To create device objects from the file read, keeping the supported models.
     */
    public List<Refrigerator> createDevices() {
        // Models are matched exactly and case-sensitively against this list.
        List<String> supportedModels = new ArrayList<String>(){{
            add("CFX-95DZ1");add("CFX-95DZ2");}};
        mCurrentErrorCodes = getErrorCodes();
        try {
            // Reads devices.json from the assets folder as UTF-8.
            InputStream inputStream = mAssetManager.open("devices.json");
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream,
                    "UTF-8"));

            try {
                deviceTemps = readDevicesArray(reader);
                for (Refrigerator refrigerator: deviceTemps) {
                    Log.i("Call","this is the input file" + refrigerator.getModel());
                    // Every device needs a "model". A null model throws here.
                    if (supportedModels.contains(refrigerator.getModel().toString())) {
                        // Copies the device, replacing its error list with the fixed codes from
                        // getErrorCodes.
                        Refrigerator dcfx = new Refrigerator(refrigerator.getModel(), refrigerator.getCompartments(), refrigerator.isOn(), refrigerator.isAcOn(),
                                refrigerator.getTemperatureUnit(), refrigerator.getTempAlarmLevel(), refrigerator.getDcVoltage(),refrigerator.getBatteryProtectionMode(), refrigerator.getWiFiModuleList(),
                                mCurrentErrorCodes,refrigerator.getFeatures());
                        if (devicesInTheSystem != null) {
                            devicesInTheSystem.add(dcfx);
                        }
                    }
                }
            } finally {
                // Closed in finally, so the stream is released even when parsing throws.
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null on an I/O error. Devices added before the error stay in
            // devicesInTheSystem. A JSON token of the wrong type throws IllegalStateException,
            // which is not caught here.
            return null;
        }
        return devicesInTheSystem;
    }
}
