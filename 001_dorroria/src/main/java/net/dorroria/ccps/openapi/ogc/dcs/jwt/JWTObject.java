package net.dorroria.ccps.openapi.ogc.dcs.jwt;

/**
 * One object of a DCS response: its STANAG 4778 metadata and its data as a compact JWE.
 */
public class JWTObject {
    private JWTMetadata metadata;
    private String data;

    public JWTObject() {
    }

    public JWTMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(JWTMetadata metadata) {
        this.metadata = metadata;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
