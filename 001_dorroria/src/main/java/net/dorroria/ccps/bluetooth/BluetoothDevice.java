/*
 * A Bluetooth device with a name, description and pairing state, which can be read as a sensor.
 */
package net.dorroria.ccps.bluetooth;

public interface BluetoothDevice {

    public String getName();

    public String getDescription();

    public void readBluetoothDeviceAsSensor();

    public boolean isPaired();
}
