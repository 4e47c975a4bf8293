/*
 * Contract for listing sync targets and starting a sync with one of them.
 */
package net.dorroria.ccps.sync;

import java.util.List;

public interface SyncModule
{
	public List<SyncTarget> getSyncTargets();
	public void start(SyncTarget syncTarget);
}
