/*
 * Holds one OpenID client row: its own database id, the id of the server it belongs to, the client
 * identifier, name and secret, two integer timestamps, and the scope and auth method strings.
 * OpenIDClientsDAO fills it column by column from a cursor and reads it back through the getters
 * when inserting or updating. Every getter carries @ScriptCallable and no setter does.
 */
package net.dorroria.ccps.openid;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class OpenIDClient implements CCPSLoadable {

	/**
	 * Database row id. OpenIDClientsDAO.updateClient matches it in its where clause, and
	 * insertClient never writes it.
	 */
	private int id;
	/**
	 * Links the client to a server row. OpenIDClientsDAO.getClients filters on this value.
	 */
	private int serverId;
	private String clientId;
	private String clientName;
	private String clientSecret;
	/**
	 * Kept as an int because the DAO reads the column with getInt and binds it back unchanged.
	 */
	private int clientIdIssuedAt;
	private int clientSecretExpiresAt;
	/**
	 * Stored in the scope column of user.openid_clients.
	 */
	private String authorizationScope;
	/**
	 * Stored in the token_endpoint_auth_method column, not in a column named after this field.
	 */
	private String authorizationEndpointAuthMethod;

	@ScriptCallable
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@ScriptCallable
	public String getAuthorizationScope() {
		return authorizationScope;
	}

	public void setAuthorizationScope(String authorizationScope) {
		this.authorizationScope = authorizationScope;
	}

	@ScriptCallable
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@ScriptCallable
	public String getAuthorizationEndpointAuthMethod() {
		return authorizationEndpointAuthMethod;
	}

	public void setAuthorizationEndpointAuthMethod(String authorizationEndpointAuthMethod) {
		this.authorizationEndpointAuthMethod = authorizationEndpointAuthMethod;
	}

	@ScriptCallable
	public int getClientSecretExpiresAt() {
		return clientSecretExpiresAt;
	}

	public void setClientSecretExpiresAt(int clientSecretExpiresAt) {
		this.clientSecretExpiresAt = clientSecretExpiresAt;
	}

	@ScriptCallable
	public int getServerId() {
		return serverId;
	}

	public void setServerId(int server_id) {
		this.serverId = server_id;
	}

	@ScriptCallable
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	@ScriptCallable
	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	@ScriptCallable
	public int getClientIdIssuedAt() {
		return clientIdIssuedAt;
	}

	public void setClientIdIssuedAt(int clientIdIssuedAt) {
		this.clientIdIssuedAt = clientIdIssuedAt;
	}
}
