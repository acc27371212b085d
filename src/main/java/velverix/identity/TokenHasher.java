/*
 * Computes lowercase hex SHA-1 digests of UTF-8 text and builds a token by hashing a string put
 * together from three map entries.
 */
package velverix.identity;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.Map;

public class TokenHasher {

	/**
	 * Returns a 40-character string for the 20-byte digest, or null after logging when hashing
	 * fails, including for null text.
	 */
	public static String sha1(final String text) {
		String res = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.reset();
			sha1.update(text.getBytes("UTF-8"));
			res = toHex(sha1.digest());
		} catch (Exception e) {
			AttributionLogger.log(e.toString());
		}
		return res;
	}

	/**
	 * For a byte, %02x yields two unsigned digits, so -1 becomes "ff" and 10 becomes "0a".
	 */
	private static String toHex(final byte[] bytes) {
		Formatter formatter = new Formatter();
		for (final byte b : bytes) {
			formatter.format("%02x", b);
		}
		final String res = formatter.toString();
		formatter.close();
		return res;
	}

	public String generateToken(final Map<String, String> tokenParts) {
		// sha1(substr(appsFlyerKey, 0, 7) + substr(appsFlyerUID, 0, 7) +
		// substr(timestamp, -7))
		final String appsFlyerKey = tokenParts.get("appsflyerKey");
		final String timestamp = tokenParts.get("af_timestamp");
		final String appsFlyerUID = tokenParts.get("uid");
		// The parts give 21 characters, and a timestamp "1234567890123" adds "7890123"; a missing
		// entry throws NullPointerException and one shorter than 7 throws
		// StringIndexOutOfBoundsException.
		final String composed = appsFlyerKey.substring(0, 7)
				+ appsFlyerUID.substring(0, 7)
				+ timestamp.substring(timestamp.length() - 7);
		return sha1(composed);
	}
}
