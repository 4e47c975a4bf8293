/*
 * Client side of a sync, started with a callback to report through.
 */
package net.dorroria.ccps.geopackage.sync;

public interface SyncClient 
{
	void start(SyncClientCallback callback);
}
