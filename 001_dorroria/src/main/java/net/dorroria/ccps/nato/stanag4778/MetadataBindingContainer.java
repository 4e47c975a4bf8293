package net.dorroria.ccps.nato.stanag4778;

public class MetadataBindingContainer {
	private String id;
	private MetadataBinding binding;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the binding
	 */
	public MetadataBinding getBinding() {
		return binding;
	}

	/**
	 * @param binding the binding to set
	 */
	public void setBinding(MetadataBinding binding) {
		this.binding = binding;
	}
}
