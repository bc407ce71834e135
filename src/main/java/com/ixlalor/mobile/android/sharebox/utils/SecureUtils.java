/*
 * Encrypts and decrypts strings with an AES key kept in a password-protected keystore file in the
 * app's private storage, and offers hex and SHA-1 helpers. The constructor first picks a helmDeep
 * implementation and then opens the keystore. That order matters because every keystore load,
 * store and lookup passes the string from helmDeep.k() as its password. If the file is absent, a
 * new 128-bit key is generated and saved, so later instances reuse it. encrypt and decrypt fetch
 * the key on every call and exchange ciphertext as uppercase hex text.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.DefaultHelmDeep;
import com.ixlalor.mobile.android.sharebox.service.HelmDeep;
import com.ixlalor.mobile.android.sharebox.service.IHelmDeep;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecureUtils {

	/**
	 * Set once during init to either the native-backed HelmDeep or DefaultHelmDeep; it must be set
	 * before any keystore step runs.
	 */
	private IHelmDeep helmDeep;

	private final Context context;

	private KeyStore keyStore;

	/**
	 * Hexadecimal digits used to convert bytes to a hexa string
	 */
	private final static String HEX = "0123456789ABCDEF";

	public SecureUtils(Context context) {
		this.context = context;
		init();
	}

	void init() {
		intializeHelmDeep();
		initializeKeystore();

	}

	/**
	 * Catches Throwable rather than Exception because a failed native library load surfaces as an
	 * Error such as UnsatisfiedLinkError; any failure falls back to DefaultHelmDeep so
	 * initialization can go on.
	 */
	private void intializeHelmDeep() {
		try {
			HelmDeep.loadJNI();
			helmDeep = new HelmDeep();
			ShareBoxLogger.d(this, "helmdeep jni successfuly loaded");
		} catch (Throwable e) {
			ShareBoxLogger.d(this, "helmdeep jni failed to load", e);
			helmDeep = new DefaultHelmDeep();
		}
	}

	private void initializeKeystore() {

		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream keystoreFile;
			try {
				// A missing file is the first-run case: the FileNotFoundException below routes to
				// createKeystore instead of loading. Other IO or security failures are only
				// printed, not rethrown.
				keystoreFile = context.openFileInput("aks");
				try {
					keyStore.load(keystoreFile, helmDeep.k().toCharArray());
				} finally {
					// Closing in finally releases the stream even when load throws.
					keystoreFile.close();
				}
			} catch (FileNotFoundException e) {
				createKeystore(context);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Create SHA1 hash
	 * 
	 * @param input
	 *            string to hash
	 * @return Hash value
	 */
	public static String SHA1(String input) {

		// A null input yields null rather than a hash.
		if (input == null) {
			return null;
		}

		MessageDigest mDigest = null;
		try {

			mDigest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = input.getBytes("UTF-8");

			mDigest.update(buffer, 0, buffer.length);
			byte[] result = mDigest.digest();

			// The 20-byte digest becomes a 40-character uppercase hex string; any failure is
			// logged and null is returned.
			return toHex(result);

		} catch (Exception e) {
			ShareBoxLogger.e(new Object(), "error while sha1", e);
		}

		return null;
	}

	/**
	 * Reads two hex digits per byte, so "0AFF" gives {10, -1}: "FF" parses to 255 and byteValue
	 * wraps it to -1. An odd trailing character is ignored, and a non-hex pair throws
	 * NumberFormatException.
	 */
	public byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();

		}
		return result;
	}

	public static String toHex(byte[] buf) {
		if (buf == null) {
			return "";
		}

		// The capacity is twice the length because each byte becomes exactly two characters.
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// Emits the high nibble, then the low one; masking with 0x0f strips the sign extension of
		// the shift, so byte -1 gives indices 15 and 15, which is "FF".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	@SuppressWarnings("deprecation")
	private void createKeystore(Context context) {
		KeyGenerator kgen;
		try {
			// Loading from a null stream initializes an empty keystore, which KeyStore requires
			// before setEntry or store.
			keyStore.load(null, helmDeep.k().toCharArray());
			kgen = KeyGenerator.getInstance("AES");

			SecureRandom sr = new SecureRandom();

			kgen.init(128, sr);

			SecretKey sk = kgen.generateKey();

			KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(sk);

			// Stored under the same alias and password that getRawKey uses to read it back.
			keyStore.setEntry("sk", entry, new KeyStore.PasswordProtection(helmDeep.k().toCharArray()));

			// Writes to the same file that initializeKeystore opens, so the next construction
			// loads this key instead of generating another.
			FileOutputStream keystoreOut = context.openFileOutput("aks", Context.MODE_PRIVATE);
			try {
				keyStore.store(keystoreOut, helmDeep.k().toCharArray());
			} finally {
				keystoreOut.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String encrypt(final String value) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Ciphertext bytes are hex-encoded, so for example a 16-byte result becomes 32 characters,
		// which decrypt turns back into bytes with toByte.
		return toHex(encrypt(getRawKey(), value.getBytes()));
	}

	public String decrypt(String value) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] text = decrypt(getRawKey(), toByte(value));
		return new String(text);
	}

	private byte[] getRawKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

		KeyStore.SecretKeyEntry pkEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("sk", new KeyStore.PasswordProtection(helmDeep.k().toCharArray()));

		final SecretKey sk = pkEntry.getSecretKey();

		return sk.getEncoded();
	}

	private byte[] encrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		final byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	private byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		final byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

}
