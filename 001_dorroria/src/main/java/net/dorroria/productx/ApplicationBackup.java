/*
 * Backs up and restores per-user application data. A backup copies each mapped user's portfolio
 * folder, SQLite database and a user.properties file into a staging folder. It then zips each user
 * into a .bak file, encrypted with the stored password hash when one exists, adds a servers.list,
 * and zips everything into one timestamped .gm file. A restore is done in two steps:
 * restoreApplication wipes local data, unpacks the archive into a restore folder and reloads the
 * server list. After that, processRestorePoints takes one user and their password, then decrypts
 * and unpacks that user's .bak, moves the files back and re-inserts the login and database-map
 * rows.
 */
package net.dorroria.productx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.ZipUtils;
import net.dorroria.productx.portfolios.PXPortfolioManager;

public class ApplicationBackup implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    @ScriptCallable
    public static boolean backupApplication(String storageDir) {
        File destDir = new File(storageDir);
        destDir.mkdirs();
        if (!destDir.isDirectory()) {
            LOG.error(ApplicationBackup.class, "Directory " + storageDir + " does not exist");
            return false;
        }

        // Hyphens instead of colons keep the time legal in a file name; for example, an
        // application named "Field App" gives Field_App_backup_<date time>.gm.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        File destFile = new File(destDir, EnvironmentFactory.getApplicationName().replace(" ", "_") + "_backup_" + df.format(new Date()) + ".gm");

        // A staging folder left from an earlier run is deleted first, so stale files cannot end up
        // in the new archive.
        File backupDir = new File(EnvironmentFactory.getFilesDirectory(), "bak");
        if (backupDir.isDirectory()) {
            FileManager.deleteRecursive(backupDir);
        }
        backupDir.mkdirs();

        try {
            generateBackup(backupDir);
            // Only the top-level entries of the staging folder are zipped, which are the per-user
            // .bak files and servers.list, because each user subfolder is deleted once its own zip
            // exists.
            ZipUtils.zip(backupDir.listFiles(), destFile);
        }
        catch (Exception e) {
            LOG.error(ApplicationBackup.class, e.getMessage(), e);
            return false;
        }
        finally {
            FileManager.deleteRecursive(backupDir);
        }

        return true;
    }

    /**
     * An exception from copying, zipping or encrypting propagates and aborts the whole backup,
     * whereas a failure to write servers.list is only logged.
     */
    private static void generateBackup(File backupDir) throws Exception {
        // Used as the directory that holds each user's .sqlite file.
        File dbDirectory = SQLiteDatabaseFactory.getDatabasePath("");

        List<HashMap<String, Object>> userDbMaps = SQL.selectObjects("select username, server_url, database_name, token from user_database_map");

        for (HashMap<String, Object> userDbMap : userDbMaps) {
            String username = (String) userDbMap.get("username");
            String serverUrl = (String) userDbMap.get("server_url");
            String dbName = (String) userDbMap.get("database_name");
            String token = (String) userDbMap.get("token");

            File userPfDir = PXPortfolioManager.getUserPortfoliosDirectory(username, serverUrl);
            // The staging subfolder reuses the portfolio folder's name, and processRestorePoints
            // later derives the same name to find the matching .bak.
            File userBackupDir = new File(backupDir, userPfDir.getName());
            userBackupDir.mkdirs();

            FileManager.copyFolder(userPfDir, userBackupDir);

            File userDb = new File(dbDirectory, dbName + ".sqlite");
            FileManager.copyFileToDirectory(userDb, userBackupDir);

            Map<String, String> properties = writeUserProperties(username, serverUrl, dbName, token, userBackupDir);

            File zip = new File(backupDir, userPfDir.getName() + ".bak");
            ZipUtils.zip(userBackupDir.listFiles(), zip);
            // The last-logged-on password hash is used first. Only the guest user falls back to
            // the configured guest password, which is hashed with the same EncryptionUtil.hash
            // that processRestorePoints applies to the typed password. With no password at all,
            // the .bak is left unencrypted.
            String pwd = properties.get("pwdHash");
            if (pwd == null) {
                if (username.equals(PropertyManager.stringValueForKey("GUEST_USERNAME"))) {
                    pwd = PropertyManager.stringValueForKey("GUEST_PASSWORD");
                    if (pwd != null) {
                        pwd = EncryptionUtil.hash(pwd);
                    }
                }
            }
            if (pwd != null) {
                EncryptionUtil.encryptFile(zip, pwd);
            }
            
            // Only the zipped copy stays in the staging folder.
            FileManager.deleteRecursive(userBackupDir);
        }

        try (FileWriter writer = new FileWriter(new File(backupDir, "servers.list"))) {
            List<HashMap<String, Object>> servers = SQL.selectObjects("select * from server_connections");
            for (Map<String, Object> s : servers) {
                // Writes one row per line with the fields joined by "||". processServerList splits
                // on the same separator and expects the same column order.
                writer.write(s.get("server_url") + "||" + s.get("selected") + "||" + s.get("pre_configured") + "||" + s.get("server_title") + "||" + s.get("server_description") + "\n");
            }
        }
        catch (IOException e) {
            LOG.error(ApplicationBackup.class, e.getMessage(), e);
        }
    }

    /**
     * pwdHash and savedCred are put into the map only when the database has them, while dbName and
     * token are always put. Newlines in values are written as {newline} so that each property
     * stays on one line, and processUserProperties reverses this. The returned map lets the caller
     * read pwdHash without querying again.
     */
    private static Map<String, String> writeUserProperties(String username, String serverUrl, String dbName,
                                                           String token, File userBackupDir) {
        Map<String, String> properties = new HashMap<String, String>();

        String pwdHash = SQL.selectString("select password from last_logged_on where username = ? and server_url = ?", new Object[]{username, serverUrl});
        if (pwdHash != null) {
            properties.put("pwdHash", pwdHash);
        }
        String savedCred = SQL.selectString("select password from saved_credentials where username = ?", new Object[]{username});
        if (savedCred != null) {
            properties.put("savedCred", savedCred);
        }
        properties.put("dbName", dbName);
        properties.put("token", token);

        try (FileWriter writer = new FileWriter(new File(userBackupDir, "user.properties"))) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                writer.write(e.getKey() + " = " + ((String) e.getValue()).replace("\n", "{newline}") + "\n");
            }
        }
        catch (IOException e) {
            LOG.error(ApplicationBackup.class, e.getMessage(), e);
        }

        return properties;
    }

    @ScriptCallable
    public static boolean restoreApplication(String restoreFile) {
        // The per-user .bak files unpacked here stay in the restore folder until
        // processRestorePoints uses them.
        File restoreZip = new File(restoreFile);
        if (!restoreZip.exists()) {
            LOG.error(ApplicationBackup.class, "File " + restoreFile + " does not exist");
            return false;
        }

        cleanUpBeforeRestore();

        File restoreDir = new File(EnvironmentFactory.getFilesDirectory(), "restore");
        restoreDir.mkdirs();

        try {
            ZipUtils.unzip(restoreZip, restoreDir);
            processServerList(restoreDir);
        }
        catch (IOException e) {
            LOG.error(ApplicationBackup.class, e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Deletes every entry in the files directory whose path does not contain "Import". Deletes
     * every .sqlite file whose name does not start with the excluded prefix. Then empties the
     * login, saved-credential and user-map tables, so that only restored users are left
     * afterwards.
     */
    private static void cleanUpBeforeRestore() {
        File filesDir = EnvironmentFactory.getFilesDirectory();
        for (File f : filesDir.listFiles()) {
            if (!f.getPath().contains("Import")) {
                FileManager.deleteRecursive(f);
            }
        }

        File dbDirectory = SQLiteDatabaseFactory.getDatabasePath("");
        for (File f : dbDirectory.listFiles()) {
            if (!f.getName().startsWith("gomobile") && f.getName().endsWith(".sqlite")) {
                FileManager.deleteFile(f);
            }
        }

        SQL.execute("delete from last_logged_on");
        SQL.execute("delete from saved_credentials");
        SQL.execute("delete from user_database_map");
    }

    private static void processServerList(File restoreDir) throws IOException {
        // Existing connections are removed first, so the rows from the file replace them instead
        // of being added to them.
        SQL.execute("delete from server_connections");

        File serverListFile = new File(restoreDir, "servers.list");
        try (BufferedReader reader = new BufferedReader(new FileReader(serverListFile))) {
            String s;
            while ((s = reader.readLine()) != null) {
                // Each line splits into the five fields in the order generateBackup wrote them,
                // and these are bound directly to the five insert parameters.
                String[] sp = s.split("\\|\\|");
                SQL.execute("insert into server_connections (server_url, selected, pre_configured, server_title, server_description) values (?, ?, ?, ?, ?)", (Object[])sp);
            }
        }

        FileManager.deleteFile(serverListFile);
    }

    @ScriptCallable
    public static void processRestorePoints(String username, String password, String serverUrl) {
        // Does nothing when there is no restore folder or no .bak for this user.
        File restoreDir = new File(EnvironmentFactory.getFilesDirectory(), "restore");
        if (!restoreDir.isDirectory()) {
            return;
        }

        File userPfDir = PXPortfolioManager.getUserPortfoliosDirectory(username, serverUrl);
        userPfDir.mkdirs();

        // The name must match the one generateBackup derived from the same portfolio folder, so
        // the username and server URL have to equal the backed-up ones.
        File bakFile = new File(restoreDir, userPfDir.getName() + ".bak");
        if (!bakFile.isFile()) {
            return;
        }

        Display.maskScreen(I18N.getString("restoring_backup"));

        try {
            // The typed password is hashed before use, to match the hash the backup was encrypted
            // with. A decryption error stops this user's restore and leaves the .bak in place.
            EncryptionUtil.decryptFile(bakFile, EncryptionUtil.hash(password));
        }
        catch (Exception e) {
            LOG.error(ApplicationBackup.class, e.getMessage(), e);
            return;
        }

        File tmpDir = new File(restoreDir, "tmp");

        try {
            ZipUtils.unzip(bakFile, tmpDir);

            File dbDirectory = SQLiteDatabaseFactory.getDatabasePath("");
            // Files are routed by name: user.properties rebuilds the database rows, .sqlite files
            // go back to the database directory, and everything else goes to the portfolio folder.
            for (File f : tmpDir.listFiles()) {
                if ("user.properties".equals(f.getName())) {
                    processUserProperties(f, username, serverUrl);
                }
                else if (f.getName().endsWith(".sqlite")) {
                    FileManager.moveFileToDirectory(f, dbDirectory);
                }
                else {
                    FileManager.moveFileToDirectory(f, userPfDir);
                }
            }

            // The .bak is deleted only after every file has been placed, so if any step fails it
            // stays in the restore folder.
            FileManager.deleteFile(bakFile);
        }
        catch (Exception e) {
            LOG.error(ApplicationBackup.class, e.getMessage(), e);
        }
        finally {
            FileManager.deleteRecursive(tmpDir);
        }
    }

    /**
     * Reads lines of the form "key = value" as writeUserProperties writes them. pwdHash re-inserts
     * a last_logged_on row at once. dbName and token are collected and inserted as one
     * user_database_map row only when both are present; for example, "token = ab=c" yields key
     * token and value ab=c.
     */
    private static void processUserProperties(File propsFile, String username, String serverUrl) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(propsFile))) {
            String s;
            String dbName = null;
            String token = null;

            while ((s = reader.readLine()) != null) {
                // Blank lines are skipped.
                if (s.trim().equals("")) {
                    continue;
                }

                // Split only at the first '=' so values containing '=' stay whole
                String[] sp = s.split("=", 2);
                String key = sp[0].trim();
                String val = sp[1].trim().replace("{newline}", "\n");

                if ("pwdHash".equals(key)) {
                    SQL.execute("insert into last_logged_on (username, password, server_url) values (?, ?, ?)",
                            new Object[]{username, val, serverUrl});
                }
                else if ("dbName".equals(key)) {
                    dbName = val;
                }
                else if ("token".equals(key)) {
                    token = val;
                }
            }

            if (dbName != null && token != null) {
                SQL.execute("insert into user_database_map (username, server_url, database_name, token) values (?, ?, ?, ?)",
                        new Object[]{username, serverUrl, dbName, token});
            }
        }
    }

}
