/*
 * Mutable holder for one signature reference. Each part is set on its own and nothing is checked
 * or defaulted, so any part left unset stays null.
 */
package net.dorroria.ccps.wc3.dsig;

/**
 * XML Signature Reference: the signed URI with its transforms and digest.
 */
public class Reference {
    private String id;
    /**
     * Stored exactly as given; nothing here resolves the URI or checks it against the digest.
     */
    private String uri;
    private DigestMethod digestMethod;
    private DigestValue digestValue;
    private Transforms transforms;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setDigestMethod(DigestMethod digestMethod) {
        this.digestMethod = digestMethod;
    }

    public void setDigestValue(DigestValue digestValue) {
        this.digestValue = digestValue;
    }

    public void setTransforms(Transforms transforms) {
        this.transforms = transforms;
    }
}
