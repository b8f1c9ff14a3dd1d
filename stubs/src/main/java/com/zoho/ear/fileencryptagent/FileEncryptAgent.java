/*
 * Stand-in for the EAR file encryption agent (an outside product that encrypts files with keys of
 * a key service). Here the key is local: a master key kept in <ear.home>/ear.key (system property
 * ear.home, else <server.home>/wmsdata/ear, else <java.io.tmpdir>/ear), made on first use; each
 * entity gets its own AES key (HMAC-SHA256 of the entity id under the master key). Files are
 * AES/CTR encrypted, a random 16-byte IV at their head. A call without a token is refused, as the
 * agent needs one to reach the key service.
 */
package com.zoho.ear.fileencryptagent;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public class FileEncryptAgent {

	private static FileEncryptAgent instance = null;

	private final SecureRandom random = new SecureRandom();
	private final byte[] masterKey;

	private FileEncryptAgent(byte[] masterKey) {
		this.masterKey = masterKey;
	}

	public static synchronized FileEncryptAgent getInstance() throws IOException {
		if (instance == null) {
			String home = System.getProperty("ear.home");
			if (home == null) {
				home = System.getProperty("server.home") != null ? System.getProperty("server.home") + File.separator + "wmsdata" + File.separator + "ear" : System.getProperty("java.io.tmpdir") + File.separator + "ear";
			}
			File keyFile = new File(home, "ear.key");
			byte[] key;
			if (keyFile.isFile()) {
				key = Files.readAllBytes(keyFile.toPath());
			} else {
				key = new byte[32];
				new SecureRandom().nextBytes(key);
				keyFile.getParentFile().mkdirs();
				Files.write(keyFile.toPath(), key);
			}
			instance = new FileEncryptAgent(key);
		}
		return instance;
	}

	public OutputStream getEncryptOutputStream(String entityID, OutputStream out, boolean isCompress, String token) throws IOException {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, entityID, iv, token);
		out.write(iv);
		return new CipherOutputStream(out, cipher);
	}

	public InputStream getDecryptInputStream(String entityID, InputStream in, boolean isCompress, String token) throws IOException {
		byte[] iv = new byte[16];
		new DataInputStream(in).readFully(iv);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, entityID, iv, token));
	}

	private Cipher cipher(int mode, String entityID, byte[] iv, String token) throws IOException {
		if (token == null || token.isEmpty()) {
			throw new IOException("EAR: no refresh token");
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
			byte[] entityKey = mac.doFinal(String.valueOf(entityID).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(entityKey, "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("EAR: cipher unavailable", e);
		}
	}
}
