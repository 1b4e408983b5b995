/*
 * A ByteIntEntity that also translates its number into an AlgorithmType.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Part whose body is the code of an AlgorithmType
 * 
 *
 */
public class AlgorithmTypeEntity extends ByteIntEntity {
	AlgorithmType algoType = AlgorithmType.unknown;

	@Override
	public Entity parse(byte[] data) {
		super.parse(data);
		// Must run after super.parse has set byteInt; a body of {0x02} gives aes256, while
		// getByteInt still returns 2.
		algoType = AlgorithmType.get(byteInt);
		return this;
	}

	@Override
	public String getString() {
		return algoType.name();
	}
}
