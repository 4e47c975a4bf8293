/*
 * Factory where every hook does nothing: the list and adapter methods return null, and scanning
 * and reading have no effect. With it set as IMPL, getBluetoothDevices and getDefaultAdapter
 * return null.
 */
package net.dorroria.ccps.bluetooth;

import java.util.List;

import net.dorroria.ccps.ogc.sensorthings.drivers.SensorDriver;

public class JavaGuiBluetoothFactory extends BluetoothFactory {

    @Override
    protected List<BluetoothDevice> _getBluetoothDevices() {
        return null;
    }

    @Override
    protected BluetoothAdapter _getDefaultAdapter() {
        return null;
    }

    @Override
    protected void _scanDevices(SensorDriver driver, DeviceCallback deviceCallback) {

    }

    @Override
    protected void _readBluetoothDeviceAsSensor(BluetoothDevice device) {

    }
}
