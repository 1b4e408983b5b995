/*
 * Reads a part's body as one unsigned big-endian number.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Part whose body is an unsigned big-endian number
 * 
 *
 */
public class ByteIntEntity implements Entity {
	int byteInt = 0;

	@Override
	public Entity parse(byte[] data) {
		// Reset so that a reused entity carries no earlier value; an empty body gives 0.
		byteInt = 0;
		for (byte b : data)
			byteInt = (byteInt << 8) | (b & 0xff);
		return this;
	}

	public int getByteInt() {
		return byteInt;
	}

	@Override
	public String getString() {
		return String.valueOf(byteInt);
	}
}
