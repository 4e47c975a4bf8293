/*
 * Holds the outcome of a sync: a status, two revision UUIDs and nested responses keyed by file
 * UUID, so one sync can report results for several files.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * The result of a revision sync. The latestChangefileRevisionUuid and latestLocalRevisionUuid
 * hold the most recent changefile and local database revision UUIDs respectively.
 */
public class ChangeResponse implements CCPSLoadable {

	private String latestChangefileRevisionUuid;
	private String latestLocalRevisionUuid;
	private SyncStatus status;
	/**
	 * Adding a second response under the same file UUID replaces the first, and looking up an
	 * unknown UUID returns null.
	 */
	private Map<String, ChangeResponse> innerResponses = new HashMap<>();
	
	public String getLatestChangefileRevisionUuid() {
		return latestChangefileRevisionUuid;
	}

	public void setLatestChangefileRevisionUuid(String latestChangefileRevisionUuid) {
		this.latestChangefileRevisionUuid = latestChangefileRevisionUuid;
	}

	public String getLatestLocalRevisionUuid() {
		return latestLocalRevisionUuid;
	}

	public void setLatestLocalRevisionUuid(String latestLocalRevisionUuid) {
		this.latestLocalRevisionUuid = latestLocalRevisionUuid;
	}

	/**
	 * Returns the live map, so changes made through it affect this response.
	 */
	public Map<String, ChangeResponse> getInnerResponses() {
		return innerResponses;
	}
	
	public ChangeResponse getInnerResponse(String fileUuid) {
		return innerResponses.get(fileUuid);
	}
	
	public void addInnerResponse(String fileUuid, ChangeResponse response) {
		innerResponses.put(fileUuid, response);
	}
	
	@ScriptCallable
	public SyncStatus getStatus() {
		return status;
	}
	
	public void setStatus(SyncStatus status) {
		this.status = status;
	}
}
