/*
 * Maps the numeric algorithm code from the key info bytestream to a named constant, with unknown
 * as the fallback.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Encryption algorithm named by the algorithm type part
 * 
 *
 */
public enum AlgorithmType {
	unknown(0),
	aes128(1),
	aes256(2);

	public final int code;

	AlgorithmType(int code) {
		this.code = code;
	}

	/**
	 * Linear scan over the constants; code 0 and any unmatched code, e.g. 3, give unknown, never
	 * null.
	 */
	public static AlgorithmType get(int code) {
		for (AlgorithmType algoType : values()) {
			if (algoType.code == code)
				return algoType;
		}
		return unknown;
	}
}
