/*
 * Keeps a part's body as bytes and renders it as hex text.
 */
package kr.co.zalvevik.eversafe.key;

import zalvevik.external.org.apache.commons.codec.binary.Hex;

/**
 * Part whose body is raw bytes
 * 
 *
 */
public class ByteArrayEntity implements Entity {
	byte[] byteArray = null;

	@Override
	public Entity parse(byte[] data) {
		// Stores the caller's array itself, so later changes to data show through getByteArray.
		byteArray = data;
		return this;
	}

	public byte[] getByteArray() {
		return byteArray;
	}

	@Override
	public String getString() {
		// Two lowercase hex digits per byte; the factory test finds the IV in this form inside
		// toString.
		return Hex.encodeHexString(byteArray);
	}
}
