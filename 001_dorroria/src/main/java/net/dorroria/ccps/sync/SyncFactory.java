/*
 * Gives static access to a SyncModule by passing each createSyncModule call to the subclass
 * instance held in IMPL.
 */
package net.dorroria.ccps.sync;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class SyncFactory implements CCPSLoadable
{
	/**
	 * Must be assigned before createSyncModule runs, or that call throws NullPointerException.
	 */
	public static SyncFactory IMPL;

	@ScriptCallable
	public static SyncModule createSyncModule()
	{
		return IMPL._createSyncModule();
	}

	protected abstract SyncModule _createSyncModule();
}
