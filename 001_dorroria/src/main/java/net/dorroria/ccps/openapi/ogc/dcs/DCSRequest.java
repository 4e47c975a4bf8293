/*
 * Carries what a key-service call needs: a bearer token, an optional key challenge and its method,
 * a media type and the client key ID. Fields a constructor does not set stay null until a setter
 * fills them.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

public class DCSRequest {
    private String authorizationBearer;
    private String keyChallenge;
    private String keyChallengeMethod;
    private MediaTypes mediaType;
    private String keyId;

    public DCSRequest(String authorizationBearer, String keyChallenge, String keyChallengeMethod, MediaTypes mediaType) {
        this.authorizationBearer = authorizationBearer;
        this.keyChallenge = keyChallenge;
        this.keyChallengeMethod = keyChallengeMethod;
        this.mediaType = mediaType;
    }

    /**
     * DCSDecrypter builds its feature-key requests with this form, leaving the challenge, media
     * type and key ID null.
     */
    public DCSRequest(String authorizationBearer) {
        this.authorizationBearer = authorizationBearer;
    }

    public String getAuthorizationBearer() {
        return authorizationBearer;
    }

    public void setAuthorizationBearer(String authorizationBearer) {
        this.authorizationBearer = authorizationBearer;
    }

    public String getKeyChallenge() {
        return keyChallenge;
    }

    public void setKeyChallenge(String keyChallenge) {
        this.keyChallenge = keyChallenge;
    }

    public String getKeyChallengeMethod() {
        return keyChallengeMethod;
    }

    public void setKeyChallengeMethod(String keyChallengeMethod) {
        this.keyChallengeMethod = keyChallengeMethod;
    }

    public MediaTypes getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaTypes mediaType) {
        this.mediaType = mediaType;
    }

    public String getKeyId() {
        return keyId;
    }

    /**
     * DCSDecrypter.getImage sets this to the client RSA key ID right after the key pair is
     * obtained, before the request is used to fetch the content key.
     */
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
}
