/*
 * Shared sync callback: supplies a change file per revision, applies received ones, and takes
 * progress status updates.
 */
package net.dorroria.ccps.geopackage.sync;

import java.io.File;
import java.util.UUID;

public interface SyncCallback 
{
	enum Status {
		ENABLING_BLUETOOTH,
		DISCOVERING_DEVICES,
		CONNECTING,
		SYNCHRONIZING,
		SUCCESS,
		FAILURE
	}
	File getChangeFile(UUID revision);
	void applyChangeFile(UUID revision, UUID parentVersion, File file);
	void updateStatus(Status status);
}
