/*
 * Typed view of a decoded key info bytestream. parse fills it, the getters expose the standard
 * parts, and the optional-entity methods look up any stored part by its Tag name.
 */
package kr.co.zalvevik.eversafe.key;

/**
 * Encryption key info that an app sends in the X-ES-ENC-DESC header
 * 
 *
 */
public interface EncryptionKeyInfo {
	EncryptionKeyInfo parse(byte[] data) throws Exception;

	int getVersion();

	AlgorithmType getAlgorithmType();

	byte[] getEncryptionKey();

	byte[] getEncryptionInitialVector();

	DigestAlgorithm getDigestAlgorithm();

	/**
	 * The name is a Tag's name field, such as "digestAlgorithm", not the enum constant's name.
	 */
	Entity getOptionalEntity(String name);

	boolean hasOptionalEntity(String name);
}
