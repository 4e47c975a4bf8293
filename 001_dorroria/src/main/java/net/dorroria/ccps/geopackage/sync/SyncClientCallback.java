/*
 * Client callback that also returns the client's set of revisions.
 */
package net.dorroria.ccps.geopackage.sync;

import java.util.Set;

public interface SyncClientCallback extends SyncCallback 
{
	Set<Revision> getRevisions();
}
