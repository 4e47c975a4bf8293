/*
 * Static entry points, callable from scripts, that pass Bluetooth work to the platform subclass
 * stored in IMPL. Each static call forwards to the matching protected abstract method on IMPL, so
 * IMPL must be assigned before any of them runs. The default adapter is fetched once and then kept
 * in a shared static field.
 */
package net.dorroria.ccps.bluetooth;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ogc.sensorthings.drivers.GarminWatchDriver;
import net.dorroria.ccps.ogc.sensorthings.drivers.HexoskinDriver;
import net.dorroria.ccps.ogc.sensorthings.drivers.SensorDriver;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Provides Bluetooth functionality through the implementation set in IMPL.
 *
 */
public abstract class BluetoothFactory implements CCPSLoadable {

    /**
     * Must be set to a concrete factory before any static method except getBluetoothSensorDrivers
     * is called. Otherwise those calls throw NullPointerException.
     */
    public static BluetoothFactory IMPL = null;

    protected static BluetoothAdapter adapter;


    @ScriptCallable
    public static List<BluetoothDevice> getBluetoothDevices() {
        return IMPL._getBluetoothDevices();
    }

    protected abstract List<BluetoothDevice> _getBluetoothDevices();

    public static BluetoothAdapter getDefaultAdapter() {
        // The adapter is kept only once IMPL returns a non-null value; a null result means IMPL is
        // asked again on the next call.
        if (adapter == null) {
            adapter = IMPL._getDefaultAdapter();
        }
        return adapter;
    }

    protected abstract BluetoothAdapter _getDefaultAdapter();

    @ScriptCallable
    public static void scanDevices(SensorDriver driver, DeviceCallback deviceCallback) {
        IMPL._scanDevices(driver, deviceCallback);
    }

    @ScriptCallable
    protected abstract void _scanDevices(SensorDriver driver, DeviceCallback deviceCallback);


    @ScriptCallable
    public static void readBluetoothDeviceAsSensor(BluetoothDevice device) {
        IMPL._readBluetoothDeviceAsSensor(device);

    }

    protected abstract void _readBluetoothDeviceAsSensor(BluetoothDevice device);

    /**
     * Does not use IMPL. Each call builds a new list holding a Hexoskin driver and a Garmin watch
     * driver, in that order.
     */
    @ScriptCallable
    public static List<SensorDriver> getBluetoothSensorDrivers() {
        List<SensorDriver> drivers = new ArrayList<>();
        drivers.add(new HexoskinDriver());
        drivers.add(new GarminWatchDriver());
        return drivers;
    }
}
