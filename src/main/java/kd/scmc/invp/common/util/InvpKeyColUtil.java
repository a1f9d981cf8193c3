/*
 * Holds a private helper that hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte
 * digest as standard Base64 text, 44 characters with padding.
 */
package kd.scmc.invp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;

import kd.bos.exception.KDBizException;

@Deprecated
public class InvpKeyColUtil {

	public static String getKeyStr(Collection<Object> keySet) {
		return null;
	}

	/**
	 * 获得sha256编码（Base64）
	 */
	private static String getSHA256Base64Str(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException ex) {
			// A missing SHA-256 provider is rethrown as a business exception that carries both the
			// provider message and the input text.
			throw new KDBizException(String.format("InvpKeyColUtil:[%s] args:[%s]", ex.getMessage(), message));
		}
	}

}
