package net.dorroria.ccps.openapi.openid;

import java.io.IOException;

import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONObject;

/**
 * The provider metadata read from the discovery document (OpenID Connect Discovery 1.0). A URI
 * not ending in the well-known path gets it appended. If the document cannot be read, the failure
 * is logged and the issuer stays null.
 */
public class OpenIDConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String WELL_KNOWN = "/.well-known/openid-configuration";

    private String issuer;

    public OpenIDConfiguration(String discoveryUri) {
        String url = discoveryUri.endsWith(WELL_KNOWN) ? discoveryUri
                : (discoveryUri.endsWith("/") ? discoveryUri.substring(0, discoveryUri.length() - 1) : discoveryUri) + WELL_KNOWN;
        try {
            HttpContent response = HttpClient.doGet(url);
            if (response != null && response.getContent() != null) {
                issuer = new JSONObject(response.getContent().toString()).optString("issuer", null);
            } else {
                LOG.error(OpenIDConfiguration.class, "No discovery document at " + url);
            }
        } catch (HttpClientException | IOException e) {
            LOG.error(OpenIDConfiguration.class, "Unable to read the discovery document at " + url, e);
        }
    }

    public String getIssuer() {
        return issuer;
    }
}
