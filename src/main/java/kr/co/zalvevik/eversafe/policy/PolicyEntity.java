/*
 * Reads two on/off switches from a policy JSON into Long fields and exposes them as booleans.
 * Absent or non-numeric switches read as off. The tests show ios_app_store_sign_allowed letting an
 * iOS token that is not store-signed pass the forgery check.
 */
package kr.co.zalvevik.eversafe.policy;

import zalvevik.external.org.json.simple.JSONObject;

import kr.co.zalvevik.eversafe.commons.JsonUtils;

/**
 * PolicyEntity class from JSON
 * 
 *
 */
public class PolicyEntity {

	static class Field {
		public static final String ios_encryption_info_allowed = "ios_encryption_info_allowed";
		public static final String ios_app_store_sign_allowed = "ios_app_store_sign_allowed";
	}

	/**
	 * Both initial 0L values are always overwritten by the constructor.
	 */
	public Long ios_encryption_info_allowed = 0L;
	public Long ios_app_store_sign_allowed = 0L;

	public PolicyEntity(JSONObject jsonObject) {
		ios_encryption_info_allowed = JsonUtils.getLong( jsonObject, Field.ios_encryption_info_allowed, 0L );
		ios_app_store_sign_allowed = JsonUtils.getLong( jsonObject, Field.ios_app_store_sign_allowed, 0L );
	}

	public boolean isIosEncryptionInfoAllowed() {
		// Any nonzero value, including a negative one, counts as allowed.
		return ios_encryption_info_allowed != 0;
	}

	public boolean isIosAppStoreSignAllowed() {
		return ios_app_store_sign_allowed != 0;
	}
}
