/*
 * Turns a Base64 string into parsed encryption key info by decoding it and passing the bytes to
 * EncryptionKeyInfoDecoder. Every failure is logged and yields null instead of a thrown exception.
 */
package kr.co.zalvevik.eversafe.key;

import zalvevik.external.org.apache.commons.codec.binary.Base64;

import org.apache.log4j.Logger;

/**
 * Getting EncryptionKeyInfo object from Base64 String
 * 
 *
 */

public class EncryptionKeyFactory {
	static final String TAG = EncryptionKeyFactory.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(EncryptionKeyFactory.class);
	
	public static class Const {
		public static final String X_ES_ENC_DESC = "X-ES-ENC-DESC";
	}
	
	/**
	 * Returns null for null or empty input, for input that decodes to no bytes, and when decoding
	 * or parsing throws, so the caller must check for null.
	 */
	public EncryptionKeyInfo getEncryptionKeyInfo(String base64String) {
		EncryptionKeyInfo encryptionKeyInfo = null;

		if (base64String != null && base64String.length() > 0) {
			try {
				byte[] data = Base64.decodeBase64(base64String);

				if (data != null && data.length > 0) {
					encryptionKeyInfo = new EncryptionKeyInfoDecoder();
					encryptionKeyInfo.parse(data);
				} else {
					logger.warn(TAG + "failed to decode base64String...");
				}
			} catch (Exception e) {
				logger.warn(TAG + e.getMessage() , e );
				encryptionKeyInfo = null;
			}
		}

		return encryptionKeyInfo;
	}
}
