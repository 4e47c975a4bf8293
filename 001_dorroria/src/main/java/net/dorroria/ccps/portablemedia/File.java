/*
 * Immutable pair of a device object's ID and its parent's ID, as returned by the PortableMedia
 * lookup calls.
 */
package net.dorroria.ccps.portablemedia;

public class File {

	private String fileId;
	private String parentFileId;

	public File(String fileId, String parentFileId) {
		this.fileId = fileId;
		this.parentFileId = parentFileId;
	}

	public String getFileId() {
		return fileId;
	}

	public String getParentFileId() {
		return parentFileId;
	}

	@Override
	public String toString() {
		return "ID: " + getFileId() + " ParentID: " + getParentFileId();
	}
}
