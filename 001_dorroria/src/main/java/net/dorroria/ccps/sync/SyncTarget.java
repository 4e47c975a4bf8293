/*
 * A destination for a sync, described by a title and a description.
 */
package net.dorroria.ccps.sync;

public interface SyncTarget
{
	public String getTitle();
	public String getDescription();
}
