package net.dorroria.ccps.openapi.openid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The redirect the provider sends back after authorization; the code is read from its query or
 * fragment.
 */
public class AuthorizeResponse {
    private String code;

    public AuthorizeResponse(String redirectUri) {
        String[] parts = redirectUri.split("[?#&]");
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("code=")) {
                try {
                    code = URLDecoder.decode(parts[i].substring(5), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
        }
    }

    public String getCode() {
        return code;
    }
}
