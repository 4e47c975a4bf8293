package net.dorroria.ccps.nato.stanag4778;

import net.dorroria.ccps.wc3.dsig.Signature;

public class BindingInformation {
	private MetadataBindingContainer container;
	private Signature signature;
	/**
	 * @return the container
	 */
	public MetadataBindingContainer getContainer() {
		return container;
	}
	/**
	 * @param container the container to set
	 */
	public void setContainer(MetadataBindingContainer container) {
		this.container = container;
	}
	/**
	 * @return the signature
	 */
	public Signature getSignature() {
		return signature;
	}
	/**
	 * @param signature the signature to set
	 */
	public void setSignature(Signature signature) {
		this.signature = signature;
	}
}
