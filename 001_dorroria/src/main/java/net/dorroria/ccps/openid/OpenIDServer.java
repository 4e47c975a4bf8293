/*
 * Plain bean for one OpenID Connect provider entry. Every getter and setter is marked
 * ScriptCallable, so scripts can read and overwrite every field, including id. Setters store
 * values exactly as given, with no checks or normalising.
 */
package net.dorroria.ccps.openid;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Row of the user.openid_auth_servers table, filled and stored by OpenIDServersDAO: an OpenID
 * Connect provider and its endpoints.
 */
public class OpenIDServer implements CCPSLoadable {

	/**
	 * Holds 0 until it is set, since nothing here assigns it.
	 */
	private int id;
	private String title;
	private String redirectUri;
	private String authorizationScope;
	private String discoveryUri;
	private String authorizationEndpointUri;
	private String tokenEndpointUri;
	private String registrationEndpointUri;
	private String userInfoEndpointUri;
	/**
	 * Defaults to false until setHttpsRequired is called. Nothing in this class compares it
	 * against the scheme of the URI fields.
	 */
	private boolean httpsRequired;

	@ScriptCallable
	public int getId() {
		return id;
	}

	/**
	 * Open to scripts like every other setter, so a script can give a row a different id.
	 */
	@ScriptCallable
	public void setId(int id) {
		this.id = id;
	}

	@ScriptCallable
	public String getTitle() {
		return title;
	}

	@ScriptCallable
	public void setTitle(String title) {
		this.title = title;
	}

	@ScriptCallable
	public String getRedirectUri() {
		return redirectUri;
	}

	@ScriptCallable
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@ScriptCallable
	public String getAuthorizationScope() {
		return authorizationScope;
	}

	@ScriptCallable
	public void setAuthorizationScope(String authorizationScope) {
		this.authorizationScope = authorizationScope;
	}

	@ScriptCallable
	public String getDiscoveryUri() {
		return discoveryUri;
	}

	@ScriptCallable
	public void setDiscoveryUri(String discoveryUri) {
		this.discoveryUri = discoveryUri;
	}

	@ScriptCallable
	public String getAuthorizationEndpointUri() {
		return authorizationEndpointUri;
	}

	@ScriptCallable
	public void setAuthorizationEndpointUri(String authorizationEndpointUri) {
		this.authorizationEndpointUri = authorizationEndpointUri;
	}

	@ScriptCallable
	public String getTokenEndpointUri() {
		return tokenEndpointUri;
	}

	@ScriptCallable
	public void setTokenEndpointUri(String tokenEndpointUri) {
		this.tokenEndpointUri = tokenEndpointUri;
	}

	@ScriptCallable
	public String getRegistrationEndpointUri() {
		return registrationEndpointUri;
	}

	@ScriptCallable
	public void setRegistrationEndpointUri(String registrationEndpointUri) {
		this.registrationEndpointUri = registrationEndpointUri;
	}

	@ScriptCallable
	public String getUserInfoEndpointUri() {
		return userInfoEndpointUri;
	}

	@ScriptCallable
	public void setUserInfoEndpointUri(String userInfoEndpointUri) {
		this.userInfoEndpointUri = userInfoEndpointUri;
	}

	@ScriptCallable
	public boolean isHttpsRequired() {
		return httpsRequired;
	}

	@ScriptCallable
	public void setHttpsRequired(boolean httpsRequired) {
		this.httpsRequired = httpsRequired;
	}
}
