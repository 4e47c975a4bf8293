/*
 * Server side of a sync, started with a callback to report through.
 */
package net.dorroria.ccps.geopackage.sync;

public interface SyncServer 
{
	void start(SyncServerCallback callback);
}
