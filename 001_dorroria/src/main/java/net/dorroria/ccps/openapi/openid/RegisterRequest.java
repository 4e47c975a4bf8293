/*
 * Gathers client registration metadata through setters, and toJSONString turns it into a JSON
 * body. Each field maps to one snake_case member, and each list becomes a JSON array. The caller's
 * lists are held by reference, so changes made to them before toJSONString runs are included in
 * the body.
 */
package net.dorroria.ccps.openapi.openid;

import java.util.List;

import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dynamic client registration request (RFC 7591). Null fields are left out of the JSON body.
 */
public class RegisterRequest {
    private String softwareId;
    private String softwareVersion;
    private String clientName;
    private String scope;
    private String logoUri;
    private String policyUri;
    private String tosUri;
    private List<String> contacts;
    private List<String> responseTypes;
    private List<String> grantTypes;
    /**
     * Serialised under the member name redirect_uris.
     */
    private List<String> redirectUrls;
    private List<String> postLogoutRedirectUris;

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setLogoUri(String logoUri) {
        this.logoUri = logoUri;
    }

    public void setPolicyUri(String policyUri) {
        this.policyUri = policyUri;
    }

    public void setTosUri(String tosUri) {
        this.tosUri = tosUri;
    }

    public void setContacts(List<String> contacts) {
        this.contacts = contacts;
    }

    public void setResponseTypes(List<String> responseTypes) {
        this.responseTypes = responseTypes;
    }

    public void setGrantTypes(List<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public void setRedirectUrls(List<String> redirectUrls) {
        this.redirectUrls = redirectUrls;
    }

    public void setPostLogoutRedirectUris(List<String> postLogoutRedirectUris) {
        this.postLogoutRedirectUris = postLogoutRedirectUris;
    }

    public String toJSONString() {
        JSONObject request = new JSONObject();
        // For example, with only clientName "viewer" and redirectUrls holding one URI set, the
        // body holds client_name and redirect_uris and nothing else.
        JsonHelper.appendIfNotNull("software_id", softwareId, request);
        JsonHelper.appendIfNotNull("software_version", softwareVersion, request);
        JsonHelper.appendIfNotNull("client_name", clientName, request);
        JsonHelper.appendIfNotNull("scope", scope, request);
        JsonHelper.appendIfNotNull("logo_uri", logoUri, request);
        JsonHelper.appendIfNotNull("policy_uri", policyUri, request);
        JsonHelper.appendIfNotNull("tos_uri", tosUri, request);
        // Only a null list is mapped to null and skipped. A non-null empty list still becomes an
        // empty JSONArray and is passed on.
        JsonHelper.appendIfNotNull("contacts", contacts == null ? null : new JSONArray(contacts), request);
        JsonHelper.appendIfNotNull("response_types", responseTypes == null ? null : new JSONArray(responseTypes), request);
        JsonHelper.appendIfNotNull("grant_types", grantTypes == null ? null : new JSONArray(grantTypes), request);
        JsonHelper.appendIfNotNull("redirect_uris", redirectUrls == null ? null : new JSONArray(redirectUrls), request);
        JsonHelper.appendIfNotNull("post_logout_redirect_uris",
                postLogoutRedirectUris == null ? null : new JSONArray(postLogoutRedirectUris), request);
        // JSONObject keeps no member order, so members may appear in a different order from these
        // calls.
        return request.toString();
    }
}
