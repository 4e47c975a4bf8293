package net.dorroria.ccps.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A container for a PKCS12 key store file located in the certificate directory, together with its passphrase and the
 * alias (CN) of its key entry.
 */
public class PKCS12 implements CCPSLoadable {

    private String filename;
    private String password;
    private KeyStore store;
    private String cn;

    @ScriptCallable
    public static PKCS12 createNewPKCS12(String filename, String password) {
        // With cn null, initializeStore takes the alias from the store.
        return createNewPKCS12(filename, null, password);
    }

    @ScriptCallable
    public static PKCS12 createNewPKCS12(String filename, String cn, String password) {
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.filename = filename;
        pkcs12.password = password;
        pkcs12.cn = cn;
        // Null is returned only when loading fails. With a null password nothing is loaded, and an
        // instance with a null store is returned.
        return (pkcs12.initializeStore()) ? pkcs12 : null;
    }

    /**
     * Loads the keystore into store if the keystore or the common name has not been set yet, and sets the common name
     * to the alias of a key entry in the store. Requires a passphrase to be set; without one nothing is loaded.
     *
     * @return true if the store is loaded properly, false if an exception occurs.
     */
    @ScriptCallable
    public boolean initializeStore() {
        boolean success = false;
        FileInputStream in = null;
        try {
            // Reloads when either the store or cn is missing. Loading overwrites any cn given, and
            // the last key entry in alias order wins.
            if (password != null && (store == null || cn == null)) {
                // Assigned before load, so cleanup must null it on failure to avoid keeping a
                // half-loaded store.
                store = KeyStore.getInstance("PKCS12");
                in = new FileInputStream(getFile().getAbsoluteFile());
                store.load(in, password.toCharArray());
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (store.isKeyEntry(alias)) {
                        cn = alias;
                    }
                }
            }
            // Also true when nothing was loaded because the password is null or both store and cn
            // were already set.
            success = true;
        } catch (KeyStoreException kse) {
            // Only the store is cleared; password and cn survive for a retry. Unchecked
            // exceptions, such as a null filename, propagate, but the finally block still closes
            // the stream.
            cleanup();
        } catch (FileNotFoundException fnfe) {
            cleanup();
        } catch (NoSuchAlgorithmException nsae) {
            cleanup();
        } catch (CertificateException ce) {
            cleanup();
        } catch (IOException ioe) {
            cleanup();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    // ignored
                }
            }
        }
        return success;
    }

    @ScriptCallable
    public static String getCertificateDirectory() {
        // The returned directory is discarded. Callers get only the name, which getFile resolves
        // again.
        FileManager.getDirectory("PKCS12Certs");
        return "PKCS12Certs";
    }

    /**
     * @return The filename, where the key store is located
     */
    @ScriptCallable
    public String getFilename() {
        return filename;
    }

    @ScriptCallable
    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }

    /**
     * @return The passphrase to unlock the store object.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return The key's alias to use
     */
    @ScriptCallable
    public String getCN() {
        return cn;
    }

    /**
     * @return The store object, this will be null until it has been loaded via initializeStore.
     */
    public KeyStore getKeystore() {
        return store;
    }

    /**
     * Sets the key store's passphrase, this passphrase is the means by which access is allowed to the PKCS12 wallet file
     * associated with this instance.
     */
    @ScriptCallable
    public void setPassphrase(String passphrase) {
        password = passphrase;
    }

    @ScriptCallable
    public String getPassphrase() {
        return password;
    }

    /**
     * Reset the certificate object
     */
    @ScriptCallable
    public void cleanup() {
        // Leaves password and cn set, so a later initializeStore reloads from the file.
        store = null;
    }

    /**
     * Generates just a file object in the certificate directory
     */
    public File getFile() {
        File directory = FileManager.getDirectory(getCertificateDirectory());
        // Resolved on each call rather than stored. The filename is relative to the certificate
        // directory.
        return new File(directory, filename);
    }

}
