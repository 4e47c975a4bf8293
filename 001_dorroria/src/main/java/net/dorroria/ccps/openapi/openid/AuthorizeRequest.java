/*
 * Holds the parameters of an authorization request, which the caller sets. The constructor derives
 * the PKCE verifier and challenge once per instance. The verifier is final and is read back
 * through getCodeVerifier for the later token request. The challenge and its method are only read
 * through getters.
 */
package net.dorroria.ccps.openapi.openid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The parameters of an authorization request. Each request makes its own PKCE code verifier
 * (RFC 7636); the code challenge defaults to its S256 hash, so the token request that sends the
 * verifier matches.
 */
public class AuthorizeRequest {
    /**
     * Static, so every instance draws from one generator instead of seeding a new one for each
     * request.
     */
    private static final SecureRandom random = new SecureRandom();

    private String responseType;
    private String clientId;
    private String redirectUri;
    private String scope;
    private String state;
    private String noonce;
    private String loginHint;
    private String prompt;
    /**
     * Final and set only in the constructor, so the verifier cannot change after its challenge has
     * been computed.
     */
    private final String codeVerifier;
    private String codeChallenge;
    /**
     * Matches the SHA-256 challenge computed in the constructor. Neither the method nor the
     * challenge has a setter, so they stay consistent with the verifier.
     */
    private String codeChallengeMethod = "S256";

    public AuthorizeRequest() {
        // 32 random bytes encode to a 43-character base64url string without padding. That length
        // is within the 43 to 128 characters RFC 7636 allows for a verifier.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        try {
            // The challenge is the base64url of SHA-256 over the verifier's ASCII bytes, and the
            // 32-byte digest also encodes to 43 characters. US_ASCII is enough because base64url
            // output contains only ASCII.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen. It is
            // rethrown unchecked so the constructor declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getNoonce() {
        return noonce;
    }

    public void setNoonce(String noonce) {
        this.noonce = noonce;
    }

    public String getLoginHint() {
        return loginHint;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }

    public String getCodeChallengeMethod() {
        return codeChallengeMethod;
    }
}
