/*
 * Builds key info bytestreams part by part, Base64-encodes them and checks what
 * EncryptionKeyFactory.getEncryptionKeyInfo decodes. The tests cover a stream with every part, a
 * skipped unknown code, a truncated last part that is dropped, defaults for absent parts, and null
 * for input that is absent or not Base64.
 */
package kr.co.zalvevik.eversafe.key;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class EncryptionKeyFactoryTest {

	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
	static final byte[] IV = "fedcba9876543210".getBytes();

	// [code, high bit trimmable][length][body]
	static byte[] part(int code, byte... body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code);
		// The length is one byte because write keeps only the low 8 bits, so bodies must stay
		// under 256 bytes; KEY is 32.
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	static EncryptionKeyInfo decode(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		// The parts are joined in the given order, so each test controls which part comes first.
		return new EncryptionKeyFactory().getEncryptionKeyInfo(Base64.getEncoder().encodeToString(out.toByteArray()));
	}

	@Test
	public void decodesAllFiveParts() {
		// The version body {1,2} reads big-endian as 258; the key part's code has 0x80 set and is
		// still expected to decode as encryptionKey.
		EncryptionKeyInfo info = decode(part(1, (byte) 1, (byte) 2), part(2, (byte) 2), part(0x80 | 3, KEY),
				part(4, IV), part(5, (byte) 2));

		assertEquals(258, info.getVersion());
		assertEquals(AlgorithmType.aes256, info.getAlgorithmType());
		assertArrayEquals(KEY, info.getEncryptionKey());
		assertArrayEquals(IV, info.getEncryptionInitialVector());
		assertEquals(DigestAlgorithm.sha256, info.getDigestAlgorithm());
		assertEquals("sha256", info.getOptionalEntity("digestAlgorithm").getString());
		// The IV appears as the lowercase hex of its ASCII bytes, as ByteArrayEntity.getString
		// renders it.
		assertTrue(info.toString().contains("encryptionIV=66656463626139383736353433323130"));
	}

	@Test
	public void skipsUnknownCode() {
		// Code 9 maps to Tag.e_unknown, and its two-byte body must be stepped over so that the
		// following algorithm part (code 1, aes128) still decodes.
		EncryptionKeyInfo info = decode(part(9, (byte) 7, (byte) 7), part(2, (byte) 1));

		assertEquals(AlgorithmType.aes128, info.getAlgorithmType());
		assertFalse(info.hasOptionalEntity("unknown"));
	}

	@Test
	public void bodyCutShortKeepsPartsBefore() {
		byte[] cut = part(3, KEY);
		// Ten bytes keep the code, the length 32 and only eight key bytes, so the body ends early;
		// the earlier digest part (sha1) must survive and the key stays null.
		EncryptionKeyInfo info = decode(part(5, (byte) 1), Arrays.copyOf(cut, 10));

		assertEquals(DigestAlgorithm.sha1, info.getDigestAlgorithm());
		assertNull(info.getEncryptionKey());
	}

	@Test
	public void absentPartGivesDefault() {
		EncryptionKeyInfo info = decode(part(3, KEY));

		// With no version part the version is -1, while the other parts fall back to unknown or
		// null.
		assertEquals(-1, info.getVersion());
		assertEquals(AlgorithmType.unknown, info.getAlgorithmType());
		assertNull(info.getEncryptionInitialVector());
		assertEquals(DigestAlgorithm.unknown, info.getDigestAlgorithm());
		assertFalse(info.hasOptionalEntity("version"));
	}

	@Test
	public void noDataGivesNull() {
		EncryptionKeyFactory factory = new EncryptionKeyFactory();
		assertNull(factory.getEncryptionKeyInfo(null));
		assertNull(factory.getEncryptionKeyInfo(""));
		// '!' is outside the Base64 alphabet, so decoding fails and the factory is expected to
		// return null rather than throw.
		assertNull(factory.getEncryptionKeyInfo("!!!!"));
	}
}
