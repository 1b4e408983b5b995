/*
 * Decodes a binary key-info stream of tag-length-value records into named entities and serves them
 * through typed getters. parse fills the entities map, which every getter and toString then read,
 * so parse must run first. A missing or wrongly typed entity makes each getter fall back to a
 * sentinel value rather than throw.
 */
package kr.co.zalvevik.eversafe.key;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Decoder for binary Encryption key info bytestream
 * 
 *
 */
public class EncryptionKeyInfoDecoder implements EncryptionKeyInfo {
	static final String TAG = EncryptionKeyInfoDecoder.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(EncryptionKeyInfoDecoder.class);

	/**
	 * Drops any entity whose string form is null instead of storing it. A record whose body yields
	 * no string therefore leaves its name absent, and later lookups fall back to nullEntity.
	 */
	HashMap<String, Entity> entities = new HashMap<String, Entity>() {
		@Override
		public Entity put(String key, Entity value) {
			if (value == null || value.getString() == null)
				return null;
			return super.put(key, value);
		}
	};
	
	@Override
	public EncryptionKeyInfo parse(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		byte[] header = new byte[2];
		
		logger.debug( "key length:" + data.length);

		// Each record is a 2-byte header followed by a body: the low 7 bits of the first byte are
		// the tag code, its high bit is a flag, and the second byte is an unsigned length. For
		// header 0x83 0x10 this gives code 3, the flag set and a 16-byte body. Reading stops at
		// end of stream or when a body is cut short, and a later record for the same tag replaces
		// an earlier one.
		while (bais.read(header) == header.length) {
			int code = header[0] & 0x7f;
			boolean trimmable = (header[0] & 0x80) != 0;
			int length = header[1] & 0xff;
			// A zero-length record carries no body, so the loop moves straight on to the next
			// header.
			if (length <= 0)
				continue;
			byte[] body = new byte[length];
			if (bais.read(body) != body.length) {
				break;
			}
			Tag tag = Tag.get(code);
			switch (tag) {
			case e_version :
				entities.put(tag.name, new ByteIntEntity().parse(body));
				logger.debug("e_version:" + getOptionalEntity(tag.name).getString());
				break;

			case e_algType :
				entities.put(tag.name, new AlgorithmTypeEntity().parse(body));
				logger.debug("e_algType:" + getOptionalEntity(tag.name).getString());
				break;

			case e_encKey :
				entities.put(tag.name, new ByteArrayEntity().parse(body));
				// The map may have dropped the entity, in which case nullEntity returns a null
				// string and getBytes throws. The catch keeps this debug line from aborting the
				// parse.
				try {
					byte[] byteArray = getOptionalEntity(tag.name).getString().getBytes();
					logger.debug("e_encKey length:" + byteArray.length);
				}
				catch (Exception e) {
					logger.debug("e_encKey log debug e : " + e.getMessage());
				}
				break;

			case e_encIV :
				entities.put(tag.name, new ByteArrayEntity().parse(body));
				try {
					byte[] byteArray = getOptionalEntity(tag.name).getString().getBytes();
					logger.debug("e_encIV length:" + byteArray.length);
				}
				catch (Exception e) {
					logger.debug("e_encIV log debug e : " + e.getMessage());
				}
				break;

			case e_digestAlg :
				entities.put(tag.name, new DigestAlgorithmEntity().parse(body));
				logger.debug("e_digestAlg:" + getOptionalEntity(tag.name).getString());
				break;

			default:
				break;
			}
		}
		
		return this;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, Entity> entity : entities.entrySet()) {
			sb.append(entity.getKey());
			sb.append("=");
			sb.append(entity.getValue().getString());
			sb.append("\r\n");
		}
		return sb.toString();
	}

	@Override
	public int getVersion() {
		try {
			// When no entity is stored under this name, getOptionalEntity returns nullEntity and
			// the cast throws. The catch turns a missing or mistyped entity into -1, and the other
			// getters fall back the same way.
			ByteIntEntity byteIntEntity = (ByteIntEntity) getOptionalEntity(
					"version");
			return byteIntEntity.getByteInt();
		} catch (Exception e) {
		}
		return -1;
	}

	@Override
	public AlgorithmType getAlgorithmType() {
		try {
			AlgorithmTypeEntity algoTypeEntity = (AlgorithmTypeEntity) getOptionalEntity(
					"algorithmType");
			return algoTypeEntity.algoType;
		} catch (Exception e) {
		}
		return AlgorithmType.unknown;
	}

	@Override
	public byte[] getEncryptionKey() {
		try {
			ByteArrayEntity byteArrayEntity = (ByteArrayEntity) getOptionalEntity(
					"encryptionKey");
			return byteArrayEntity.getByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public byte[] getEncryptionInitialVector() {
		try {
			ByteArrayEntity byteArrayEntity = (ByteArrayEntity) getOptionalEntity(
					"encryptionIV");
			return byteArrayEntity.getByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public DigestAlgorithm getDigestAlgorithm() {
		try {
			DigestAlgorithmEntity digestAlgoEntity = (DigestAlgorithmEntity) getOptionalEntity(
					"digestAlgorithm");
			return digestAlgoEntity.digestAlgo;
		} catch (Exception e) {
		}
		return DigestAlgorithm.unknown;
	}

	private static final Entity nullEntity = new Entity() {
		@Override
		public Entity parse(byte[] data) {
			return this;
		}

		@Override
		public String getString() {
			return null;
		}
	};

	@Override
	public Entity getOptionalEntity(String name) {
		if (entities.containsKey(name))
			return entities.get(name);
		return nullEntity;
	}

	@Override
	public boolean hasOptionalEntity(String name) {
		return entities.containsKey(name);
	}

}
