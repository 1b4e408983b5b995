/*
 * Reads the attributes that an app's token JSON reports about its build into typed fields, once,
 * in the constructor. JsonUtils supplies the reads, so absent or wrongly typed numbers fall back
 * to defaults instead of throwing. The getters only return the stored fields. The tests compare
 * these values with a registered app and a policy to decide whether the app is forged.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.json.simple.JSONObject;

import kr.co.zalvevik.eversafe.commons.JsonUtils;

/**
 * EversafeCertInfo class from the app's token JSON
 * 
 *
 */
public class EversafeCertInfo {

	static class Field {
		public static final String device_type = "device_type";
		public static final String is_app_store_app = "is_app_store_app";
		public static final String package_digest = "package_digest";
		public static final String bundle_executable_digest = "bundle_executable_digest";
		public static final String ios_encryption_info_hash = "ios_encryption_info_hash";
		public static final String ios_is_app_store_sign = "ios_is_app_store_sign";
	}

	String deviceType;
	boolean isAppStoreApp;
	String packageDigest;
	String bundleExecutableDigest;
	JSONObject iosEncryptionInfoHash;
	/**
	 * Stays -1 when the token has no numeric ios_is_app_store_sign, which keeps an absent field
	 * apart from an explicit 0.
	 */
	int iosIsAppStoreSign;

	public EversafeCertInfo(JSONObject jsonObject) {
		deviceType = JsonUtils.getString( jsonObject, Field.device_type, null );
		// Any nonzero number counts as true, e.g. 1 or 2; an absent or non-numeric value gives
		// false.
		isAppStoreApp = JsonUtils.getLong( jsonObject, Field.is_app_store_app, 0L ) != 0;
		packageDigest = JsonUtils.getString( jsonObject, Field.package_digest, null );
		bundleExecutableDigest = JsonUtils.getString( jsonObject, Field.bundle_executable_digest, null );
		// Read without JsonUtils: an absent key gives null, and a present value must be a JSON
		// object, such as the tests' {'arm64':[...]}, or the cast throws ClassCastException.
		iosEncryptionInfoHash = (JSONObject) jsonObject.get( Field.ios_encryption_info_hash );
		// The default -1L keeps the Long non-null before unboxing; intValue keeps only the low 32
		// bits.
		iosIsAppStoreSign = JsonUtils.getLong( jsonObject, Field.ios_is_app_store_sign, -1L ).intValue();
	}

	public String getDeviceType() {
		return deviceType;
	}

	public boolean getIsAppStoreApp() {
		return isAppStoreApp;
	}

	public String getPackageDigest() {
		return packageDigest;
	}

	public String getBundleExecutableDigest() {
		return bundleExecutableDigest;
	}

	public JSONObject getIosEncryptionInfoHash() {
		return iosEncryptionInfoHash;
	}

	public int getIosIsAppStoreSign() {
		return iosIsAppStoreSign;
	}
}
