package net.dorroria.ccps.nato.stanag4778;

import java.util.List;

/**
 * A STANAG 4778 MetadataBinding: the metadata elements and the data elements they are bound to.
 */
public class MetadataBinding {
	private List<Metadata> metadata;
	private List<Data> data;

	public void setMetadata(List<Metadata> metadata) {
		this.metadata = metadata;
	}

	public void setData(List<Data> data) {
		this.data = data;
	}
}
