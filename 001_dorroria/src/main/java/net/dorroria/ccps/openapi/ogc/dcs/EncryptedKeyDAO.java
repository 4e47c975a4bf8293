/*
 * Reads and writes rows of the user.encryption_keys table through the shared SQL database handle,
 * turning each row into an EncryptedKey. Both queries select the same four columns in a fixed
 * order and pass the cursor to getKey, which reads them by position. Cursors are closed by
 * try-with-resources.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class EncryptedKeyDAO implements CCPSLoadable {

    @ScriptCallable
    public static List<EncryptedKey> getEncryptedKeys() {
        List<EncryptedKey> keys = new ArrayList<>();
        try (SQLiteCursor cursor = SQL.getWritableDatabase().rawQuery("select id, public, private, key_id from user.encryption_keys", null)) {
            while (cursor.moveToNext()) {
                keys.add(getKey(cursor));
            }
        }
        return keys;
    }

    @ScriptCallable
    public static EncryptedKey getEncryptedKey() {
        // Stays null when the table has no rows; otherwise only the first row the query yields is
        // mapped, and with no ORDER BY that row is whichever SQLite returns first.
        EncryptedKey key = null;
        try (SQLiteCursor cursor = SQL.getWritableDatabase().rawQuery("select id, public, private, key_id from user.encryption_keys", null)) {
            if( cursor.moveToNext() ) {
                key = getKey(cursor);
            }
        }
        return key;
    }

    @ScriptCallable
    public static void insertKey(EncryptedKey key) {
        // The id column is left out, so its value comes from the table's own definition; only the
        // three key fields are bound, in placeholder order.
        SQL.execute("insert into user.encryption_keys (public, private, key_id) values (?,?,?)",
                new Object[]{key.getPublicKey(), key.getPrivateKey(), key.getKeyId()});
    }

    private static EncryptedKey getKey(SQLiteCursor cursor) {
        EncryptedKey key = new EncryptedKey();

        // Indexes 0 to 3 follow the select list id, public, private, key_id, so changing either
        // query means changing these positions too.
        key.setId(cursor.getInt(0));
        key.setPublicKey(cursor.getBlob(1));
        key.setPrivateKey(cursor.getBlob(2));
        key.setKeyId(cursor.getString(3));

        return key;
    }

}
