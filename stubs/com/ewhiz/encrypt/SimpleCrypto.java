// Stand-in for the maker's helper library (com.ewhiz); not the real library.
package com.ewhiz.encrypt;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with a key derived from a seed: AES-256/GCM, output as a hex string of
 * nonce + ciphertext + tag.
 * <p>
 * The output is deterministic: the 12-byte nonce is an HMAC-SHA256 of the clear text under a
 * second seed-derived key (a synthetic IV), so equal inputs give equal outputs. Callers rely on
 * this: AccountThread.buildFolderKey uses encrypt results as a database lookup key. Different
 * clear texts never share a nonce (barring a 96-bit collision). Decrypting with a wrong seed or
 * altered input always throws (GCM tag check).
 */
public final class SimpleCrypto {

	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private SimpleCrypto() {
	}

	/** Encrypts cleartext with a key made from seed. The context is not used. */
	public static String encrypt(Context context, String seed, String cleartext) throws Exception {
		if (seed == null || cleartext == null) {
			throw new IllegalArgumentException("seed and cleartext must not be null");
		}
		byte[][] keys = deriveKeys(seed);
		byte[] plain = cleartext.getBytes(StandardCharsets.UTF_8);
		byte[] nonce = syntheticNonce(keys[1], plain);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		byte[] sealed = cipher.doFinal(plain);

		byte[] out = new byte[nonce.length + sealed.length];
		System.arraycopy(nonce, 0, out, 0, nonce.length);
		System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
		return toHex(out);
	}

	/** Decrypts a result of encrypt made with the same seed. Throws on a wrong seed or bad input. */
	public static String decrypt(Context context, String seed, String encrypted) throws Exception {
		if (seed == null || encrypted == null) {
			throw new IllegalArgumentException("seed and encrypted text must not be null");
		}
		byte[] in = fromHex(encrypted);
		if (in.length < NONCE_LENGTH + TAG_BITS / 8) {
			throw new GeneralSecurityException("encrypted text too short");
		}
		byte[][] keys = deriveKeys(seed);
		byte[] nonce = Arrays.copyOfRange(in, 0, NONCE_LENGTH);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		byte[] plain = cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);

		if (!MessageDigest.isEqual(nonce, syntheticNonce(keys[1], plain))) {
			throw new GeneralSecurityException("nonce does not match the clear text");
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	/** [0] the AES key, [1] the nonce key; both from SHA-256 of the seed, split by HMAC labels. */
	private static byte[][] deriveKeys(String seed) throws GeneralSecurityException {
		byte[] master = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new byte[][] { hmac(master, "SimpleCrypto aes key".getBytes(StandardCharsets.UTF_8)),
				hmac(master, "SimpleCrypto nonce key".getBytes(StandardCharsets.UTF_8)) };
	}

	private static byte[] syntheticNonce(byte[] nonceKey, byte[] plain) throws GeneralSecurityException {
		return Arrays.copyOf(hmac(nonceKey, plain), NONCE_LENGTH);
	}

	private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd-length hex string");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
