/*
 * Server callback that also chooses a common revision from a given set.
 */
package net.dorroria.ccps.geopackage.sync;

import java.util.Set;
import java.util.UUID;

public interface SyncServerCallback extends SyncCallback 
{
	UUID getCommonRevision(Set<Revision> revisions);
}
