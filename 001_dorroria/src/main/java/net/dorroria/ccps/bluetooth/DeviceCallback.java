/*
 * Receives a device reported by a Bluetooth scan.
 */
package net.dorroria.ccps.bluetooth;

public interface DeviceCallback {
    void foundDevice (BluetoothDevice device);
}
