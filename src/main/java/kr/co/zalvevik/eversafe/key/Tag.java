/*
 * Pairs each part code in the key info bytestream with the name under which the decoded part is
 * looked up.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Code of a part in the encryption key info bytestream, with the name it is kept under
 * 
 *
 */
public enum Tag {
	e_unknown(0, "unknown"),
	e_version(1, "version"),
	e_algType(2, "algorithmType"),
	e_encKey(3, "encryptionKey"),
	e_encIV(4, "encryptionIV"),
	e_digestAlg(5, "digestAlgorithm");

	public final int code;
	/**
	 * This field, e.g. "algorithmType", differs from the built-in name() method, which gives
	 * "e_algType"; the tests look parts up by the field's value.
	 */
	public final String name;

	Tag(int code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * Unmatched codes, e.g. 9, give e_unknown; the factory test expects such parts to be skipped
	 * rather than stored.
	 */
	public static Tag get(int code) {
		for (Tag tag : values()) {
			if (tag.code == code)
				return tag;
		}
		return e_unknown;
	}
}
