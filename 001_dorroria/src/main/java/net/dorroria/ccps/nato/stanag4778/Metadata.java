package net.dorroria.ccps.nato.stanag4778;

import net.dorroria.ccps.wc3.xmlenc.EncryptedData;

public class Metadata {
	private EncryptedData encryptedData;

	/**
	 * @return the encryptedData
	 */
	public EncryptedData getEncryptedData() {
		return encryptedData;
	}

	/**
	 * @param encryptedData the encryptedData to set
	 */
	public void setEncryptedData(EncryptedData encryptedData) {
		this.encryptedData = encryptedData;
	}
}
