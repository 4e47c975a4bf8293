/*
 * Identifies a revision by its own UUID and its parent's UUID, with an audit record that can be
 * attached later. Equality and hashing use only the two UUIDs. Revisions that differ only in audit
 * therefore compare equal and merge in a Set. asJSON and fromJSON convert to and from JSON under
 * the keys revision and parent_revision.
 */
package net.dorroria.ccps.geopackage.sync;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Revision 
{
	private UUID revision;
	
	/**
	 * May be null; asJSON and fromJSON both handle a missing parent.
	 */
	private UUID parent_revision;
	
	private RevisionAudit revisionAudit = null;
	
	private static final String REVISION_KEY = "revision";
	
	private static final String PARENT_REVISION_KEY = "parent_revision";
	
	public Revision(UUID revision, UUID parent_revision)
	{
		this.revision = revision;
		this.parent_revision = parent_revision;
	}

	public UUID getRevision() {
		return revision;
	}

	public UUID getParent_revision() {
		return parent_revision;
	}

	public RevisionAudit getRevisionAudit() {
		return revisionAudit;
	}

	public void setRevisionAudit(RevisionAudit revisionAudit) {
		this.revisionAudit = revisionAudit;
	}	
	
	/**
	 * Folds parent and then revision into the hash with multiplier 31, counting a null UUID as 0,
	 * consistent with equals.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((parent_revision == null) ? 0 : parent_revision.hashCode());
		result = prime * result
				+ ((revision == null) ? 0 : revision.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(this == obj)
		{
			return true;
		}
		if(obj == null)
		{
			return false;
		}
		if(getClass() != obj.getClass())
		{
			return false;
		}
		Revision other = (Revision) obj;
		if(parent_revision == null)
		{
			if(other.parent_revision != null)
			{
				return false;
			}
		}
		else if(!parent_revision.equals(other.parent_revision))
		{
			return false;
		}
		if(revision == null)
		{
			if(other.revision != null)
			{
				return false;
			}
		}
		else if(!revision.equals(other.revision))
		{
			return false;
		}
		return true;
	}

	public JSONObject asJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(REVISION_KEY, revision.toString());
		
		// org.json drops a key whose value is null, so a revision without a parent is written
		// without parent_revision.
		jsonObject.put(PARENT_REVISION_KEY, parent_revision != null ? parent_revision.toString() : null);
		
		return jsonObject;
	}
	
	public static Revision fromJSON(JSONObject jsonObject) throws JSONException
	{
		String revisionIdStr = jsonObject.getString(REVISION_KEY);
		
		// The null default turns a missing parent key into a null parent UUID. A missing revision
		// key makes getString throw JSONException.
		String parentRevisionIdStr = jsonObject.optString(PARENT_REVISION_KEY, null);
		
		UUID revisionUUID = UUID.fromString(revisionIdStr);
		
		UUID parentRevisionUUID = parentRevisionIdStr != null ? UUID.fromString(parentRevisionIdStr) : null;
		
		return new Revision(revisionUUID,parentRevisionUUID);
	}
	
}
