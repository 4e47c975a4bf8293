/*
 * Makes SyncFactory.createSyncModule return a new JavaGuiSyncModule on each call when set as IMPL.
 */
package net.dorroria.ccps.sync;

public class JavaGuiSyncFactory extends SyncFactory
{
	@Override protected SyncModule _createSyncModule()
	{
		return new JavaGuiSyncModule();
	}
}
