/*
 * Checks ApplicationEntity, a registered app built from JSON, against tokens read into
 * EversafeCertInfo and policies read into PolicyEntity. On Android the package digests are
 * compared. On iOS the checks use bundle executable digests, store status, store signature and
 * encryption info hashes, and the two policy switches excuse a hash mismatch or an absent store
 * signature. Registered digests are hex and token digests Base64, and both must be taken as the
 * same bytes. Apps with nothing registered, and tokens from other device types, are expected to
 * pass.
 */
package kr.co.zalvevik.eversafe.policy;

import static org.junit.Assert.*;

import org.junit.Test;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

public class ApplicationEntityTest {

	// SHA-256 of "app.apk" and of "app.ipa": hex as registered, Base64 as in the token
	static final String APK_HEX = "4732a23a2bf97bea44dd676e297317fc39697cb7c04bd6b6a92feaa0d8047298";
	static final String APK_B64 = "RzKiOiv5e+pE3WduKXMX/DlpfLfAS9a2qS/qoNgEcpg=";
	static final String IPA_HEX = "3fb720666f3688465e6d1ff0e2ad471440032118864a4d736506fcf261ec8e40";
	static final String IPA_B64 = "P7cgZm82iEZebR/w4q1HFEADIRiGSk1zZQb88mHsjkA=";
	/**
	 * A Base64 digest that matches neither registered digest, used to force a mismatch.
	 */
	static final String OTHER_B64 = "2SmKENGwc1g33EvYXaxkGw887yekfl1TpU8vP1svz/o=";

	static final String ANDROID_APP = "{'app_id':1,'package_sha256_digest':'" + APK_HEX + "'}";
	/**
	 * Registered outside the store (is_app_store_app 0) and with no encryption info hash.
	 */
	static final String IOS_APP = "{'app_id':2,'bundle_executable_digest':'" + IPA_HEX + "','is_app_store_app':0}";
	// registered from the store, with its encryption info hash as JSON text
	static final String IOS_STORE_APP = "{'app_id':3,'bundle_executable_digest':'" + IPA_HEX
			+ "','is_app_store_app':1,'ios_encryption_info_hash':'{\\'arm64\\':\\'AB12\\'}'}";
	/**
	 * A store token whose arm64 entry lists several hashes; the registered AB12 is expected to
	 * match ab12 regardless of case.
	 */
	static final String STORE_TOKEN = "'device_type':'iOS','is_app_store_app':1,'ios_encryption_info_hash':{'arm64':['ff00','ab12']}";
	/**
	 * Same as STORE_TOKEN, but the arm64 list lacks the registered hash.
	 */
	static final String WRONG_HASH_TOKEN = "'device_type':'iOS','is_app_store_app':1,'ios_encryption_info_hash':{'arm64':['ff00']}";

	static JSONObject json(String text) {
		try {
			// Single quotes become double quotes so that the JSON fits in Java strings; an escaped
			// \' becomes \" inside a JSON string, which is how ios_encryption_info_hash is
			// registered as JSON text.
			return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
		} catch (Exception e) {
			// A parse failure becomes unchecked and carries the fixture text, so a malformed
			// fixture fails the test visibly.
			throw new IllegalArgumentException(text, e);
		}
	}

	static ApplicationEntity app(String text) {
		return new ApplicationEntity(json(text));
	}

	static EversafeCertInfo token(String text) {
		// Token fixtures are written without braces, so STORE_TOKEN can be extended with more
		// fields by concatenation.
		return new EversafeCertInfo(json("{" + text + "}"));
	}

	static PolicyEntity policy(String text) {
		return new PolicyEntity(json(text));
	}

	@Test
	public void readsRegistrationAndPolicy() {
		// The registration uses package_sha256_digest and signature_sha256_digest keys, which the
		// entity is expected to expose as package_digest and signature_digest; the hash text is
		// expected to be parsed into an object.
		ApplicationEntity app = app("{'registration_code':'R1','app_id':3,'app_version':'1.0','policy_id':7,"
				+ "'package_sha256_digest':'" + APK_HEX + "','signature_sha256_digest':'5151','is_app_store_app':1,"
				+ "'ios_encryption_info_hash':'{\\'arm64\\':\\'AB12\\'}'}");
		PolicyEntity policy = policy("{'ios_encryption_info_allowed':1}");

		assertEquals("R1", app.registrationCode);
		assertEquals(Long.valueOf(7), app.policy_id);
		assertEquals(APK_HEX, app.package_digest);
		assertEquals("5151", app.signature_digest);
		assertEquals(Long.valueOf(1), app.is_app_store_app);
		assertEquals("AB12", app.ios_encryption_info_hash.get("arm64"));
		assertTrue(policy.isIosEncryptionInfoAllowed());
		// ios_app_store_sign_allowed is absent here, so it reads as off.
		assertFalse(policy.isIosAppStoreSignAllowed());
	}

	@Test
	public void androidForgeryByPackageDigest() {
		ApplicationEntity app = app(ANDROID_APP);
		PolicyEntity policy = policy("{}");

		// The hex registration and the Base64 token digest stand for the same bytes, so both
		// overloads must report no forgery.
		assertFalse(app.isAppForgery(token("'device_type':'Android','package_digest':'" + APK_B64 + "'")));
		assertFalse(app.isAppForgery(token("'device_type':'Android','package_digest':'" + APK_B64 + "'"), policy));
		assertTrue(app.isAppForgery(token("'device_type':'Android','package_digest':'" + OTHER_B64 + "'")));
		assertTrue(app.isAppForgery(token("'device_type':'Android','package_digest':'" + OTHER_B64 + "'"), policy));
		// A token with no package digest counts as forged.
		assertTrue(app.isAppForgery(token("'device_type':'Android'")));
	}

	@Test
	public void iosForgeryByBundleDigest() {
		ApplicationEntity app = app(IOS_APP);

		assertFalse(app.isAppForgery(token("'device_type':'iOS','bundle_executable_digest':'" + IPA_B64 + "'")));
		assertTrue(app.isAppForgery(token("'device_type':'iOS','bundle_executable_digest':'" + OTHER_B64 + "'")));
		// a store build of an app registered outside the store
		assertTrue(app.isAppForgery(token("'device_type':'iOS','is_app_store_app':1,'bundle_executable_digest':'" + IPA_B64 + "'")));
		// Store status matches on both sides and the token has no bundle digest, yet it passes, so
		// store builds need no bundle digest.
		assertFalse(app(IOS_STORE_APP).isAppForgery(token("'device_type':'iOS','is_app_store_app':1")));
	}

	@Test
	public void iosForgeryUnderPolicy() {
		ApplicationEntity app = app(IOS_STORE_APP);

		// With an empty policy, store signing decides: 1 passes and 0 is forged, unless the policy
		// allows apps that are not store-signed.
		assertFalse(app.isAppForgery(token(STORE_TOKEN + ",'ios_is_app_store_sign':1"), policy("{}")));
		assertTrue(app.isAppForgery(token(STORE_TOKEN + ",'ios_is_app_store_sign':0"), policy("{}")));
		assertFalse(app.isAppForgery(token(STORE_TOKEN + ",'ios_is_app_store_sign':0"), policy("{'ios_app_store_sign_allowed':1}")));
	}

	@Test
	public void iosEncryptionInfoMatched() {
		ApplicationEntity app = app(IOS_STORE_APP);

		// The registered arm64 AB12 matches the token's ab12 although the case differs and it is
		// not the first entry.
		assertTrue(app.isIosEncryptionInfoMatched(token(STORE_TOKEN)));
		assertFalse(app.isIosEncryptionInfoMatched(token(WRONG_HASH_TOKEN)));
		// The token has hashes only for x86_64, so nothing matches the registered arm64 hash.
		assertFalse(app.isIosEncryptionInfoMatched(token("'ios_encryption_info_hash':{'x86_64':['ab12']}")));
		// nothing to compare: no hash in the token, or none registered
		assertTrue(app.isIosEncryptionInfoMatched(token("'device_type':'iOS'")));
		assertTrue(app(IOS_APP).isIosEncryptionInfoMatched(token(STORE_TOKEN)));
	}

	@Test
	public void iosPolicyWithoutStoreSignInfo() {
		// The two booleans stand for the PolicyEntity switches in the same order, as the later
		// tests show; STORE_TOKEN has no store-sign field, so ios_is_app_store_sign is -1 and the
		// app still passes.
		assertFalse(app(IOS_STORE_APP).isAppForgery(token(STORE_TOKEN), false, false));
		assertFalse(app(IOS_STORE_APP).isAppForgery(token("'device_type':'iOS','is_app_store_app':1"), false, false));
		// A non-store token against a store-registered app is forged even though its bundle digest
		// matches.
		assertTrue(app(IOS_STORE_APP).isAppForgery(token("'device_type':'iOS','bundle_executable_digest':'" + IPA_B64 + "'"), false, false));
		assertTrue(app(IOS_APP).isAppForgery(token("'device_type':'iOS','bundle_executable_digest':'" + OTHER_B64 + "'"), false, false));
	}

	@Test
	public void iosPolicyStoreSigned() {
		// store-signed, but no encryption info to back it
		assertTrue(app(IOS_APP).isAppForgery(token("'device_type':'iOS','is_app_store_app':1,'ios_is_app_store_sign':1"), false, false));
		// a build from outside the store of an app registered from the store
		assertTrue(app(IOS_STORE_APP).isAppForgery(token("'device_type':'iOS','ios_encryption_info_hash':{'arm64':['ab12']},'ios_is_app_store_sign':1"), false, false));
	}

	@Test
	public void iosPolicyNotStoreSignedAndRegisteredOutsideStore() {
		String notSigned = STORE_TOKEN + ",'ios_is_app_store_sign':0";
		String unregisteredStore = "{'bundle_executable_digest':'" + IPA_HEX + "','ios_encryption_info_hash':'{\\'arm64\\':\\'AB12\\'}'}";

		// Only the second flag, allowing apps that are not store-signed, lets this token with sign
		// 0 pass.
		assertFalse(app(unregisteredStore).isAppForgery(token(notSigned), false, true));
		assertTrue(app(unregisteredStore).isAppForgery(token(notSigned), false, false));
	}

	@Test
	public void iosPolicyHashNotMatched() {
		assertTrue(app(IOS_STORE_APP).isAppForgery(token(WRONG_HASH_TOKEN + ",'ios_is_app_store_sign':1"), false, false));
		// The first flag, allowing an encryption info mismatch, excuses the absent ab12.
		assertFalse(app(IOS_STORE_APP).isAppForgery(token(WRONG_HASH_TOKEN + ",'ios_is_app_store_sign':1"), true, false));
	}

	@Test
	public void unregisteredAppOrUnknownDeviceIsNotForged() {
		// The app has only an app_id and no registered digest, so tokens of either platform are
		// expected to pass.
		ApplicationEntity unregistered = app("{'app_id':9}");

		assertFalse(unregistered.isAppForgery(token("'device_type':'Android','package_digest':'" + OTHER_B64 + "'")));
		assertFalse(unregistered.isAppForgery(token("'device_type':'iOS','bundle_executable_digest':'" + OTHER_B64 + "'"), false, false));
		// Device types other than Android and iOS are expected to pass whatever their digest.
		assertFalse(app(ANDROID_APP).isAppForgery(token("'device_type':'Windows','package_digest':'" + OTHER_B64 + "'")));
		assertFalse(app(ANDROID_APP).isAppForgery(token("'device_type':'Windows'"), false, false));
	}
}
