/*
 * One decoded part: parse takes the body bytes and returns the same entity, and getString gives
 * its text form.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * One part of the encryption key info bytestream
 * 
 *
 */
public interface Entity {
	Entity parse(byte[] data);

	String getString();
}
