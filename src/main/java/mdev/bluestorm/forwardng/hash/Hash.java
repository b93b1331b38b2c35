/*
 * Encodes both the message and the key as UTF-8 bytes. The 20-byte digest becomes a 40-character
 * string.
 */
package mdev.bluestorm.forwardng.hash;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests: lowercase hex HMAC-SHA1 of the message, keyed with the secret.
 */
public class Hash {

	public static String hmacSha1(String message, String secret) {
		Charset utf8 = Charset.forName("UTF-8");
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(utf8), "HmacSHA1"));
			byte[] raw = mac.doFinal(message.getBytes(utf8));
			StringBuilder sb = new StringBuilder();
			for (byte b : raw)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (GeneralSecurityException e) {
			// Rethrows the checked exception unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
