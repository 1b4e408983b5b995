/*
 * A ByteIntEntity whose number is also looked up as a DigestAlgorithm.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Part whose body is the code of a DigestAlgorithm
 * 
 *
 */
public class DigestAlgorithmEntity extends ByteIntEntity {
	DigestAlgorithm digestAlgo = DigestAlgorithm.unknown;

	@Override
	public Entity parse(byte[] data) {
		super.parse(data);
		// Relies on super.parse having filled byteInt; a body of {0x02} gives sha256.
		digestAlgo = DigestAlgorithm.get(byteInt);
		return this;
	}

	@Override
	public String getString() {
		// Returns the constant's name, e.g. "sha256", which the factory test reads through
		// getOptionalEntity("digestAlgorithm").
		return digestAlgo.name();
	}
}
