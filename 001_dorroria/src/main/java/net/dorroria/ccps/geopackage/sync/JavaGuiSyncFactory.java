package net.dorroria.ccps.geopackage.sync;

import net.dorroria.ccps.bluetooth.BluetoothAdapter;
import net.dorroria.ccps.bluetooth.BluetoothFactory;

/**
 * Stand-in for the desktop: peer-to-peer GeoPackage sync runs over Bluetooth, which the desktop
 * program has no adapter for, so a started server or client reports that it is enabling
 * Bluetooth and then that the sync failed.
 */
public class JavaGuiSyncFactory extends SyncFactory {

    @Override
    protected BluetoothAdapter _getDefaultAdapter() {
        return BluetoothFactory.IMPL == null ? null : BluetoothFactory.getDefaultAdapter();
    }

    @Override
    protected SyncServer _createSyncServer() {
        return this::fail;
    }

    @Override
    protected SyncClient _createSyncClient() {
        return this::fail;
    }

    private void fail(SyncCallback callback) {
        callback.updateStatus(SyncCallback.Status.ENABLING_BLUETOOTH);
        callback.updateStatus(SyncCallback.Status.FAILURE);
    }
}
