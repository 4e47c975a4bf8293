/*
 * Reads and writes rows of user.openid_auth_servers through the SQL helper, converting between
 * rows and OpenIDServer objects. getServers selects every row and hands each one to getServer,
 * which maps columns by position, so the select list order and those indexes must match. The
 * https_required flag is stored as the text "true" or "false" on insert and update. It is parsed
 * back from that text on read, and a null column leaves the object's default untouched. Updates
 * and deletes locate the row by id.
 */
package net.dorroria.ccps.openid;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class OpenIDServersDAO implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();

	@ScriptCallable
	public static List<OpenIDServer> getServers() {

		List<OpenIDServer> servers = new ArrayList<OpenIDServer>();
		// There is no where clause, so every server row is returned. The cursor is closed by
		// try-with-resources, and an empty table yields an empty list.
		try (SQLiteCursor cursor = SQL.getWritableDatabase()
				.rawQuery("select id, title, redirect_uri, authorization_scope, discovery_uri, "
						+ "authorization_endpoint_uri, token_endpoint_uri, registration_endpoint_uri, "
						+ "user_info_endpoint_uri, " + "https_required from user.openid_auth_servers", null)) {
			while (cursor.moveToNext()) {
				servers.add(getServer(cursor));
			}
		}
		return servers;
	}

	@ScriptCallable
	public static void insertServer(OpenIDServer server) {
		// The boolean is written as the string "true" or "false" so that getServer can read it
		// back with Boolean.valueOf. The id column is not in the list, so the object's id is not
		// written.
		SQL.execute(
				"insert into user.openid_auth_servers (title, redirect_uri, authorization_scope, "
						+ "discovery_uri, authorization_endpoint_uri, token_endpoint_uri, registration_endpoint_uri, "
						+ "user_info_endpoint_uri, https_required) values (?,?,?,?,?,?,?,?,?)",
				server.getTitle(), server.getRedirectUri(), server.getAuthorizationScope(), server.getDiscoveryUri(),
				server.getAuthorizationEndpointUri(), server.getTokenEndpointUri(),
				server.getRegistrationEndpointUri(), server.getUserInfoEndpointUri(),
				server.isHttpsRequired() ? "true" : "false");
	}

	@ScriptCallable
	public static void updateServer(OpenIDServer server) {
		// The tenth value, server.getId(), binds to the where clause. Every other column is
		// overwritten from the object.
		SQL.execute("update user.openid_auth_servers set title = ?, redirect_uri = ?, "
				+ "authorization_scope = ?, discovery_uri = ?, authorization_endpoint_uri = ?, "
				+ "token_endpoint_uri = ?, registration_endpoint_uri = ?, user_info_endpoint_uri = ?, "
				+ "https_required = ? where id = ?", server.getTitle(), server.getRedirectUri(),
				server.getAuthorizationScope(), server.getDiscoveryUri(), server.getAuthorizationEndpointUri(),
				server.getTokenEndpointUri(), server.getRegistrationEndpointUri(), server.getUserInfoEndpointUri(),
				server.isHttpsRequired() ? "true" : "false", server.getId());
	}

	@ScriptCallable
	public static void deleteServer(int id) {
		// Removes one server row by id. This statement touches no other table.
		SQL.execute("delete from user.openid_auth_servers where id = ?", id);
	}

	/**
	 * Indexes 0 to 9 must match the column order in getServers.
	 */
	private static OpenIDServer getServer(SQLiteCursor cursor) {
		OpenIDServer server = new OpenIDServer();
		server.setId(cursor.getInt(0));
		server.setTitle(cursor.getString(1));
		server.setRedirectUri(cursor.getString(2));
		server.setAuthorizationScope(cursor.getString(3));
		server.setDiscoveryUri(cursor.getString(4));
		server.setAuthorizationEndpointUri(cursor.getString(5));
		server.setTokenEndpointUri(cursor.getString(6));
		server.setRegistrationEndpointUri(cursor.getString(7));
		server.setUserInfoEndpointUri(cursor.getString(8));
		// The flag is read as text because insert and update store it as "true" or "false".
		String httpsRequired = cursor.getString(9);
		// Boolean.valueOf ignores case, so "TRUE" gives true while "1" or "yes" give false. A null
		// column skips the setter and keeps whatever value the new OpenIDServer started with.
		if (httpsRequired != null) {
			server.setHttpsRequired(Boolean.valueOf(httpsRequired));
		}
		return server;
	}

}
