/*
 * Maps the numeric digest algorithm code from the key info bytestream to a named constant, with
 * unknown as the fallback.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Digest algorithm named by the digest algorithm part
 * 
 *
 */
public enum DigestAlgorithm {
	unknown(0),
	sha1(1),
	sha256(2);

	public final int code;

	DigestAlgorithm(int code) {
		this.code = code;
	}

	/**
	 * Unmatched codes, e.g. 7, give unknown rather than null, so callers can compare the result
	 * without a null check.
	 */
	public static DigestAlgorithm get(int code) {
		for (DigestAlgorithm digestAlgo : values()) {
			if (digestAlgo.code == code)
				return digestAlgo;
		}
		return unknown;
	}
}
