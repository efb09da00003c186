/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as lowercase hex, or an empty
 * string if anything throws, including a null input.
 */
package me.timos.hash;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Sha1Hasher {
	public static final String sha1Hex(String input) {

		MessageDigest mDigest;
		String hex = "";
		try {
			mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.update(input.getBytes("utf8"));
		    BigInteger number = new BigInteger(1,mDigest.digest());
		    hex = number.toString(16);
		} catch (Exception e) {
		}
	    return hex;
	}	
}
