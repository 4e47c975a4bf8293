/*
 * Reads and writes rows of user.openid_clients through the SQL helper, converting between rows and
 * OpenIDClient objects. getClients runs a select, walks the cursor and passes each row to
 * getClient, which maps columns by position. The select list and getClient's indexes must
 * therefore stay in step. insertClient and updateClient bind the object's getters in the same
 * order as their column lists. Updates and deletes find the row by its id.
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

public class OpenIDClientsDAO implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();

	@ScriptCallable
	public static List<OpenIDClient> getClients(int server_id) {
		List<OpenIDClient> clients = new ArrayList<OpenIDClient>();
		// try-with-resources closes the cursor when the loop ends or a row fails to map. A server
		// id with no clients gives an empty list, not null.
		try (SQLiteCursor cursor = SQL.getWritableDatabase()
				.rawQuery("select id, server_id, client_id, client_id_issued_at, client_name, client_secret, "
						+ "client_secret_expires_at, scope, token_endpoint_auth_method from user."
						+ "openid_clients where server_id = " + server_id, null)) {
			// moveToNext returns false once the last row has been read, which ends the loop.
			while (cursor.moveToNext()) {
				clients.add(getClient(cursor));
			}
		}
		return clients;
	}

	@ScriptCallable
	public static void insertClient(OpenIDClient client) {
		// The column list has no id, so the id field of the passed client is ignored on insert.
		// The eight values bind in the order of the column list.
		SQL.execute(
				"insert into user.openid_clients (server_id, client_id, client_id_issued_at, client_name, "
						+ "client_secret, client_secret_expires_at, scope, token_endpoint_auth_method) values "
						+ "(?,?,?,?,?,?,?,?)",
				client.getServerId(), client.getClientId(), client.getClientIdIssuedAt(), client.getClientName(),
				client.getClientSecret(), client.getClientSecretExpiresAt(), client.getAuthorizationScope(),
				client.getAuthorizationEndpointAuthMethod());
	}

	@ScriptCallable
	public static void updateClient(OpenIDClient client) {
		// Rewrites every column, server_id included, from the object. The ninth value, the id,
		// binds to the where clause, so a client whose id matches no row changes nothing.
		SQL.execute(
				"update user.openid_clients set server_id = ?, client_id = ?, client_id_issued_at = ?, "
						+ "client_name = ?, client_secret = ?, client_secret_expires_at = ?, scope = ?, "
						+ "token_endpoint_auth_method = ? where id = ?",
				client.getServerId(), client.getClientId(), client.getClientIdIssuedAt(), client.getClientName(),
				client.getClientSecret(), client.getClientSecretExpiresAt(), client.getAuthorizationScope(),
				client.getAuthorizationEndpointAuthMethod(), client.getId());
	}

	@ScriptCallable
	public static void deleteClient(int id) {
		SQL.execute("delete from user.openid_clients where id = ?", id);
	}

	@ScriptCallable
	private static OpenIDClient getClient(SQLiteCursor cursor) {
		OpenIDClient client = new OpenIDClient();
		client.setId(cursor.getInt(0));
		client.setServerId(cursor.getInt(1));
		client.setClientId(cursor.getString(2));
		client.setClientIdIssuedAt(cursor.getInt(3));
		client.setClientName(cursor.getString(4));
		client.setClientSecret(cursor.getString(5));
		client.setClientSecretExpiresAt(cursor.getInt(6));
		client.setAuthorizationScope(cursor.getString(7));
		client.setAuthorizationEndpointAuthMethod(cursor.getString(8));
		return client;
	}

}
