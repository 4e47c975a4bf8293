/*
 * Scans for Bluetooth devices with a sensor driver, reporting each found device through a
 * callback, lists devices, and stops scanning.
 */
package net.dorroria.ccps.bluetooth;

import java.util.List;

import net.dorroria.ccps.ogc.sensorthings.drivers.SensorDriver;

public interface BluetoothAdapter {

    public void scanDevices(SensorDriver driver, DeviceCallback deviceCallback);

    public List<BluetoothDevice> getDevices();

    public void stopScan();
}
