package net.dorroria.ccps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Encrypts and decrypts files in place, and hashes strings. An encrypted file starts with the
 * random salt and IV it was encrypted with.
 */
public class EncryptionUtil implements CCPSLoadable {

	/** The AES variant of the password based cipher. */
	public static String selectedAlgorithm = "AES_256";

	/** The JCE name of the password based cipher used by encryptFile/decryptFile. */
	public static String ENCRYPTION_METHOD = "PBEWithHmacSHA256And" + selectedAlgorithm;

	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	private static final int PBE_ITERATIONS = 10000;

	/**
	 * Encrypts the file in place with AES-256, the key being the SHA-256 digest of the given key.
	 */
	public static void encryptFileAES(File file, String key) throws IOException, GeneralSecurityException {
		byte[] iv = randomBytes(IV_LENGTH);
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		encryptInPlace(file, cipher, iv);
	}

	public static void decryptFileAES(File file, String key) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] iv = readFully(in, IV_LENGTH);
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
			transformToFile(in, cipher, file, new byte[0]);
		}
	}

	/**
	 * Encrypts the file in place with the password based cipher ENCRYPTION_METHOD.
	 */
	public static void encryptFile(File file, String password) throws IOException, GeneralSecurityException {
		byte[] salt = randomBytes(SALT_LENGTH);
		byte[] iv = randomBytes(IV_LENGTH);
		Cipher cipher = pbeCipher(Cipher.ENCRYPT_MODE, password, salt, iv);
		byte[] header = new byte[SALT_LENGTH + IV_LENGTH];
		System.arraycopy(salt, 0, header, 0, SALT_LENGTH);
		System.arraycopy(iv, 0, header, SALT_LENGTH, IV_LENGTH);
		encryptInPlace(file, cipher, header);
	}

	public static void decryptFile(File file, String password) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] salt = readFully(in, SALT_LENGTH);
			byte[] iv = readFully(in, IV_LENGTH);
			transformToFile(in, pbeCipher(Cipher.DECRYPT_MODE, password, salt, iv), file, new byte[0]);
		}
	}

	/**
	 * The SHA-256 digest of the text as lower-case hex.
	 */
	@ScriptCallable
	public static String hash(String text) throws NoSuchAlgorithmException {
		return hash(text, "SHA-256");
	}

	/**
	 * The digest of the text's UTF-8 bytes with the given algorithm (e.g. "MD5") as lower-case hex.
	 */
	@ScriptCallable
	public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static SecretKeySpec aesKey(String key) throws NoSuchAlgorithmException {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	private static Cipher pbeCipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ENCRYPTION_METHOD);
		Cipher cipher = Cipher.getInstance(ENCRYPTION_METHOD);
		cipher.init(mode, factory.generateSecret(new PBEKeySpec(password.toCharArray())),
				new PBEParameterSpec(salt, PBE_ITERATIONS, new IvParameterSpec(iv)));
		return cipher;
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] bytes = in.readNBytes(length);
		if (bytes.length != length) {
			throw new IOException("File is too short to be encrypted");
		}
		return bytes;
	}

	private static void encryptInPlace(File file, Cipher cipher, byte[] header) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(file)) {
			transformToFile(in, cipher, file, header);
		}
	}

	/**
	 * Writes header and the cipher's output of the rest of in to a temporary file that then
	 * replaces target. On failure target is left as it was.
	 */
	private static void transformToFile(InputStream in, Cipher cipher, File target, byte[] header) throws IOException, GeneralSecurityException {
		File tmp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".crypt");
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				out.write(header);
				byte[] buffer = new byte[64 * 1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					byte[] part = cipher.update(buffer, 0, n);
					if (part != null) {
						out.write(part);
					}
				}
				out.write(cipher.doFinal());
			}
			in.close();
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			tmp.delete();
		}
	}
}
