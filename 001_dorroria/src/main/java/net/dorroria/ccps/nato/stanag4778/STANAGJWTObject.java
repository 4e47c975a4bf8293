package net.dorroria.ccps.nato.stanag4778;

import com.nimbusds.jose.JWSHeader;

import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTPayload;

/**
 * A STANAG 4778 binding carried as a JWS: its header and its parsed payload.
 */
public class STANAGJWTObject {
	private JWSHeader header;
	private JWTPayload payload;

	public JWSHeader getHeader() {
		return header;
	}

	public void setHeader(JWSHeader header) {
		this.header = header;
	}

	public JWTPayload getPayload() {
		return payload;
	}

	public void setPayload(JWTPayload payload) {
		this.payload = payload;
	}
}
