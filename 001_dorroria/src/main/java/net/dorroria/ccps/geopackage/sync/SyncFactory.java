/*
 * Each static method forwards to the subclass instance stored in IMPL. IMPL must be assigned
 * before any call, otherwise the call throws NullPointerException.
 */
package net.dorroria.ccps.geopackage.sync;

import net.dorroria.ccps.bluetooth.BluetoothAdapter;

public abstract class SyncFactory
{
	public static SyncFactory IMPL;

	public static BluetoothAdapter getDefaultAdapter() 
	{
		return IMPL._getDefaultAdapter();
	}

	protected abstract BluetoothAdapter _getDefaultAdapter();

	public static SyncServer createSyncServer() 
	{
		return IMPL._createSyncServer();
	}

	protected abstract SyncServer _createSyncServer();
	
	public static SyncClient createSyncClient() 
	{
		return IMPL._createSyncClient();
	}

	protected abstract SyncClient _createSyncClient();
	
	
	
	
}
