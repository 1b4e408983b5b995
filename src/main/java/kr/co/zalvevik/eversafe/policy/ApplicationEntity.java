/*
 * Holds one registered application's record read from JSON and judges whether a client's
 * certificate info describes a forged build of it. The constructor fills the fields, and the
 * private helpers convert stored hex digests to Base64 and compare them with the certificate's
 * values. The isAppForgery overloads choose iOS or Android checks by device type, and the
 * three-argument form adds encryption-info and store-signature rules taken from a policy. Each
 * check returns true only when forgery is detected, and an unregistered app is never reported as
 * forged.
 */
package kr.co.zalvevik.eversafe.policy;

import zalvevik.external.org.apache.commons.codec.binary.Base64;
import zalvevik.external.org.apache.commons.codec.binary.Hex;
import zalvevik.external.org.json.simple.JSONArray;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import java.util.Iterator;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.commons.JsonUtils;

import org.apache.log4j.Logger;

/**
 * ApplicationEntity class from JSON
 * 
 *
 */
public class ApplicationEntity {
	static final Logger logger = Logger.getLogger(ApplicationEntity.class);
	
	static class Field {
		public static final String registrationCode;

		public static final String app_id;
		public static final String app_version;
		public static final String policy_id;
		public static final String package_sha256_digest;
		public static final String signature_sha256_digest;
		public static final String is_app_store_app;
		public static final String bundle_executable_digest;
		public static final String ios_encryption_info_hash;

		static{
			registrationCode = "registration_code";
			
			app_id = "app_id";
			app_version = "app_version";
			policy_id = "policy_id";
			package_sha256_digest = "package_sha256_digest";
			signature_sha256_digest = "signature_sha256_digest";
			is_app_store_app = "is_app_store_app";
			bundle_executable_digest = "bundle_executable_digest";
			ios_encryption_info_hash = "ios_encryption_info_hash";
		}
	}
	
	public String registrationCode;
	
	public Long app_id;
	public String app_version;
	public Long policy_id;
	public String package_digest = null;
	public String signature_digest = null;
	/**
	 * Nonzero means the app is registered as a store app. The initializers set these defaults
	 * before the constructor body runs.
	 */
	public Long is_app_store_app = 0L;
	public String bundle_executable_digest = null;
	/**
	 * Parsed from JSON text held in the record, this maps a CPU type to one hash string.
	 */
	public JSONObject ios_encryption_info_hash = null;
	
	public ApplicationEntity(JSONObject jsonObject) {
		// Any cast or parse failure is logged and ends the constructor early. Fields already
		// assigned keep their values and the rest keep their defaults, so a partly filled entity
		// is still produced.
		try {
			registrationCode = (String)jsonObject.get(Field.registrationCode);
			app_id = (Long)jsonObject.get(Field.app_id);
			app_version = (String)jsonObject.get(Field.app_version);
			policy_id = (Long)jsonObject.get(Field.policy_id);
			package_digest = JsonUtils.getString( jsonObject, Field.package_sha256_digest, null);
			signature_digest = JsonUtils.getString( jsonObject, Field.signature_sha256_digest, null);
			is_app_store_app = JsonUtils.getLong( jsonObject, Field.is_app_store_app, 0L );
			bundle_executable_digest = JsonUtils.getString( jsonObject, Field.bundle_executable_digest , null);
			
			// The field is stored as JSON text, so it is parsed a second time. A value that parses
			// to something other than an object makes the cast throw into the catch below.
			if ( JsonUtils.getString( jsonObject, Field.ios_encryption_info_hash, null) != null ) {
				ios_encryption_info_hash = (JSONObject) (new JSONParser()).parse( JsonUtils.getString( jsonObject, Field.ios_encryption_info_hash, null) );
				if (ios_encryption_info_hash == null)	logger.debug( Field.ios_encryption_info_hash + " : null"  );
			}
		} catch (Exception e) {
			logger.error("ApplicationEntity e:" + e.getMessage());
		}
	}

	public PolicyEntity policy = null;


	private boolean isAppstoreApp() {
		// Any nonzero value counts as a store app, so 2 gives true just as 1 does.
		if ( is_app_store_app == 0 )	return false;
		return true;
	}

	/**
	 * For iOS an app counts as registered only with a stored bundle executable digest, and for any
	 * other device type only with a stored package digest. The forgery checks treat an
	 * unregistered app as not forged.
	 */
	private boolean isRegisteredApp(String deviceType){
		if (deviceType.equals("iOS")) {
			if (bundle_executable_digest == null) {
				logger.debug( "bundle_executable_digest null"  );
				return false;
			}
		} else {
			if ( package_digest == null )	{
				logger.debug( "package_digest null"  );
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stored digests are hex while the certificate carries Base64, so this converts before
	 * comparing: hex 0aff becomes the bytes 0x0a 0xff and then Cv8=. Malformed hex returns null,
	 * which matches no certificate value.
	 */
	private String getBundleExecutableDigestAsBase64(){
		String hexString = bundle_executable_digest;
		
		try {
			if ( hexString == null ) return null;

			return Base64.encodeBase64String( Hex.decodeHex( hexString.toCharArray()  ) );
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Matches only when neither the certificate nor the record marks a store app and the
	 * certificate digest equals the converted stored digest, ignoring case. A store app on either
	 * side never matches.
	 */
	private boolean isMatchedBundleExecutableDigest( EversafeCertInfo eversafeCertInfo ) {
		if (
				(!eversafeCertInfo.getIsAppStoreApp() && !isAppstoreApp())
				&&
				(eversafeCertInfo.getBundleExecutableDigest()!=null && eversafeCertInfo.getBundleExecutableDigest().equalsIgnoreCase( getBundleExecutableDigestAsBase64() ) )
		) return true;
		else					return false;
	}
	
	private String getPackageSha256Digest(){
		return package_digest;
	}
	
	private String getPackageSha256DigestAsBase64(){
		String hexString = getPackageSha256Digest();
		
		try {
			if ( hexString == null ) return null;

			return Base64.encodeBase64String( Hex.decodeHex( hexString.toCharArray()  ) );
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The package is invalid when the certificate has no package digest, and valid when the
	 * record's digest is null or empty. Otherwise it is invalid unless the certificate digest
	 * equals the Base64 form of the stored hex, ignoring case. Malformed stored hex becomes null
	 * and therefore counts as invalid.
	 */
	private boolean isPackageInvalid(EversafeCertInfo eversafeCertInfo){

		if ( eversafeCertInfo.getPackageDigest() != null ) {
			if (
					(getPackageSha256Digest()!=null && getPackageSha256Digest().length() > 0)
					&&
					!eversafeCertInfo.getPackageDigest().equalsIgnoreCase( getPackageSha256DigestAsBase64() ) ) return true;
		} else return true;
		
		return false;
	}
	
	/**
	 * Passes when either side has no encryption info hash. Otherwise only the first CPU type key
	 * the certificate's object yields is used, and its array must contain the record's hash for
	 * that CPU type, ignoring case. For certificate {arm64: [AB12, cd34]} and record {arm64:
	 * CD34}, the second element matches. An empty object, a missing record entry or a wrong JSON
	 * type all give false.
	 */
	public boolean isIosEncryptionInfoMatched( EversafeCertInfo eversafeCertInfo ){

		if ( eversafeCertInfo.getIosEncryptionInfoHash() == null || ios_encryption_info_hash == null )
			return true;
		else {
			try {
				JSONArray tokenHashArray = null; // from token
				String cpuType = null;
				String dbHash = null; // from db
				boolean isMatchedHash = false;

				JSONObject tokenHash = eversafeCertInfo.getIosEncryptionInfoHash();
				Iterator<String> keys = tokenHash.keySet().iterator();
				if( keys.hasNext() ){
					cpuType = keys.next();
					logger.debug("cpuType : "+cpuType);
					tokenHashArray = (JSONArray)tokenHash.get( cpuType );
				}
				
				if ( cpuType == null ) {
					logger.info( "tokenHash cpuType null" );
					return false;
				}
				
				if ( tokenHashArray == null ) {
					logger.info( "tokenHashArray null" );
					return false;
				}

				dbHash = JsonUtils.getString( ios_encryption_info_hash, cpuType, null );

				if ( dbHash == null ) {
					logger.info( "dbHash null" );
					return false;
				}

				logger.debug( "db cpuType: " + cpuType + ", encryption info hash : " + dbHash );
				for ( int i=0 ; i<tokenHashArray.size() ; ++i ) {
					logger.debug( "token i: " + String.valueOf(i) +" , hash: " + tokenHashArray.get(i).toString() );
					if ( tokenHashArray.get(i).toString().toLowerCase().equals( dbHash.toLowerCase() ) ) {
						isMatchedHash = true;
						break;
					}
				}

				if ( !isMatchedHash ) {
					logger.warn( "encryption info hash not matched" );
					logger.warn( "db cpuType: " + cpuType + ", encryption info hash : " + dbHash );
					for ( int i=0 ; i<tokenHashArray.size() ; ++i )
						logger.warn( "token hash: " + tokenHashArray.get(i).toString() );

					return false;
				}

			} catch (Exception e) {
				// token type error
				logger.error("isIosEncryptionInfoMatched e:" + e.getMessage());
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Basic check with no policy: an unregistered app passes, and so does an app that both sides
	 * mark as a store app. Otherwise an iOS app needs a matching bundle digest, an Android app
	 * needs a valid package digest, and an unknown device type passes.
	 */
	public boolean isAppForgery( EversafeCertInfo eversafeCertInfo) {

		// returns true when the app is forged

		if ( eversafeCertInfo.getDeviceType().equals("iOS") ) {
			if ( !isRegisteredApp("iOS") ){
				logger.debug( "is not Registered ipa file"  );
				return false;
			} else if ( eversafeCertInfo.getIsAppStoreApp() && isAppstoreApp() ){
				logger.debug( "is AppStoreApp"  );          
				return false;
			} else {
				if ( !isMatchedBundleExecutableDigest(eversafeCertInfo) ) {
					// not registered app
					logger.info( "iOS appForgery"  );
					try {
						logger.info( "iOS token isAppStoreApp : " + String.valueOf( eversafeCertInfo.getIsAppStoreApp() ) );
						logger.info( "iOS db isAppStoreApp : " + String.valueOf( isAppstoreApp() ) );
						logger.info( "iOS token BundleExecutableDigest : " + eversafeCertInfo.getBundleExecutableDigest() );
						logger.info( "iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64() );
					}
					catch(Exception e) {
						logger.debug( "iOS digest logger.debug e: " + e.getMessage()  );
					}									
					return true;
				} else {
					// registered app
					logger.debug( "iOS app matched"  );
					try {
						logger.debug( "iOS token isAppStoreApp : " + String.valueOf( eversafeCertInfo.getIsAppStoreApp() ) );
						logger.debug( "iOS db isAppStoreApp : " + String.valueOf( isAppstoreApp() ) );
						logger.debug( "iOS token BundleExecutableDigest : " + eversafeCertInfo.getBundleExecutableDigest() );
						logger.debug( "iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64() );
					}
					catch(Exception e) {
						logger.debug( "iOS digest logger.debug e: " + e.getMessage()  );
					}
				}
			}
		}
		else if( eversafeCertInfo.getDeviceType().equals("Android") ){
			if ( !isRegisteredApp("Android") ){
				logger.debug( "is not Registered apk file"  );
				return false;
			} else if (isPackageInvalid( eversafeCertInfo )) {
				// not registered app
				logger.info( "Android appForgery"  );
				try {
					logger.info( "Android token packageDigest : " + eversafeCertInfo.getPackageDigest() );
					logger.info( "Android db packageDigest : " + getPackageSha256DigestAsBase64() );
				}
				catch(Exception e) {
					logger.debug( "Android digest logger.debug e: " + e.getMessage()  );
				}
				return true;
			} else {
				// registered app
				logger.debug( "Android app matched"  );
				try {
					logger.debug( "Android token packageDigest : " + eversafeCertInfo.getPackageDigest() );
					logger.debug( "Android db packageDigest : " + getPackageSha256DigestAsBase64() );
				}
				catch(Exception e) {
					logger.debug( "Android digest logger.debug e: " + e.getMessage()  );
				}
			}
		}
		else {
			logger.info( "Unknown deviceType : " + eversafeCertInfo.getDeviceType() );
			
		}
		
		return false;

	}

	/**
	 * The policy must not be null, since its two flags are read directly.
	 */
	public boolean isAppForgery( EversafeCertInfo eversafeCertInfo, PolicyEntity policy ) {
		return isAppForgery( eversafeCertInfo, policy.isIosEncryptionInfoAllowed(), policy.isIosAppStoreSignAllowed() );
	}	

	/**
	 * Works like the basic check, but on iOS the encryption info hash must match unless
	 * iosEncInfoAllowed is set, and the certificate's store-sign value then picks the branch
	 * below. Cases that no branch decides fall through to the bundle digest check, which fails for
	 * any store app.
	 */
	public boolean isAppForgery( EversafeCertInfo eversafeCertInfo, boolean iosEncInfoAllowed, boolean iosStoreSignAllowed ) {
		// returns true when the app is forged

		if ( eversafeCertInfo.getDeviceType().equals("iOS") ) {
			if ( !isRegisteredApp("iOS") ){
				logger.debug( "is not Registered ipa file"  );
				return false;
			}	else {
				if ( isIosEncryptionInfoMatched( eversafeCertInfo ) || iosEncInfoAllowed ) {
					// A store-sign value of -1 takes the no-sign rules. A certificate store app
					// passes when both hashes exist, or when either hash is missing and the record
					// is also a store app. A store-app flag that differs between certificate and
					// record is forgery.
					if ( eversafeCertInfo.getIosIsAppStoreSign() == -1 ) {
						if ( (eversafeCertInfo.getIosEncryptionInfoHash() != null && ios_encryption_info_hash != null) && eversafeCertInfo.getIsAppStoreApp() ) {
								logger.debug( "encInfo exist & is AppStoreApp (no sign)"  );
								return false;
						}
						else if ( (eversafeCertInfo.getIosEncryptionInfoHash() == null || ios_encryption_info_hash == null) && eversafeCertInfo.getIsAppStoreApp() && isAppstoreApp() ) {
							logger.debug( "is AppStoreApp (no sign)"  );
							return false;
						}
						else if ( eversafeCertInfo.getIsAppStoreApp() != isAppstoreApp() ) {							
							logger.info( "different AppStoreApp (no sign)"  );
							logger.debug( "token getIsAppStoreApp:" + String.valueOf( eversafeCertInfo.getIsAppStoreApp() ) );
							logger.debug( "db getIsAppStoreApp:" + String.valueOf( isAppstoreApp() ) );
							return true;
						}
					}
					else if ( eversafeCertInfo.getIosEncryptionInfoHash() == null || ios_encryption_info_hash == null ) {
						logger.info( "enc into not exist & store signed"  );
						logger.debug( "IosIsAppStoreSign:" + String.valueOf( eversafeCertInfo.getIosIsAppStoreSign() ) );
						return true;
					}
					else if ( !(eversafeCertInfo.getIosEncryptionInfoHash() == null || ios_encryption_info_hash == null)
							&& (eversafeCertInfo.getIsAppStoreApp() && eversafeCertInfo.getIosIsAppStoreSign() > 0) ) {
						logger.debug( "encInfo exist & is AppStoreApp & store signed"  );
						return false;
					}
					else if ( !(eversafeCertInfo.getIosEncryptionInfoHash() == null || ios_encryption_info_hash == null)
							&& (eversafeCertInfo.getIsAppStoreApp() && eversafeCertInfo.getIosIsAppStoreSign() == 0) ) {
						if ( isAppstoreApp() ) {
							if ( iosStoreSignAllowed ) {
								logger.debug( "encInfo exist & is AppStoreApp & not store signed, but policy pass"  );
								return false;
							} else{
								logger.info( "encInfo exist & is AppStoreApp & not store signed"  );
								return true;
							}
						}
						else if ( iosStoreSignAllowed ) {
							logger.debug( "encInfo exist & is not db AppStoreApp & not store signed, but policy pass"  );
							return false;
						}
					}
					else if ( !eversafeCertInfo.getIsAppStoreApp() && isAppstoreApp() ) {
						logger.info( "different AppStoreApp & store signed"  );
						logger.debug( "token getIsAppStoreApp:" + String.valueOf( eversafeCertInfo.getIsAppStoreApp() ) );
						logger.debug( "db getIsAppStoreApp:" + String.valueOf( isAppstoreApp() ) );
						return true;
					}

					// Only the case where neither side is a store app can match here, so every
					// remaining store-app path ends as forgery.
					if ( !isMatchedBundleExecutableDigest(eversafeCertInfo) ) {
						// not registered app
						logger.info( "iOS appForgery"  );
						try {
							logger.info( "iOS token isAppStoreApp : " + String.valueOf( eversafeCertInfo.getIsAppStoreApp() ) );
							logger.info( "iOS db isAppStoreApp : " + String.valueOf( isAppstoreApp() ) );
							logger.info( "iOS token BundleExecutableDigest : " + eversafeCertInfo.getBundleExecutableDigest() );
							logger.info( "iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64() );
						}
						catch(Exception e) {
							logger.debug( "iOS digest logger.debug e: " + e.getMessage()  );
						}									
						return true;
					} else {
						// registered app
						logger.debug( "iOS app matched"  );
						try {
							logger.debug( "iOS token isAppStoreApp : " + String.valueOf( eversafeCertInfo.getIsAppStoreApp() ) );
							logger.debug( "iOS db isAppStoreApp : " + String.valueOf( isAppstoreApp() ) );
							logger.debug( "iOS token BundleExecutableDigest : " + eversafeCertInfo.getBundleExecutableDigest() );
							logger.debug( "iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64() );
						}
						catch(Exception e) {
							logger.debug( "iOS digest logger.debug e: " + e.getMessage()  );
						}
					}
				} else {
					logger.info( "iOS appForgery(encInfo)"  );
					return true;
				}
			}
		} else if( eversafeCertInfo.getDeviceType().equals("Android") ){
			// Android handling is the same as in the basic check.
			if ( !isRegisteredApp("Android") ){
				logger.debug( "is not Registered apk file"  );
				return false;
			} else if (isPackageInvalid( eversafeCertInfo )) {
				// not registered app
				logger.info( "Android appForgery"  );
				try {
					logger.info( "Android token packageDigest : " + eversafeCertInfo.getPackageDigest() );
					logger.info( "Android db packageDigest : " + getPackageSha256DigestAsBase64() );
				}
				catch(Exception e) {
					logger.debug( "Android digest logger.debug e: " + e.getMessage()  );
				}
				return true;
			} else {
				// registered app
				logger.debug( "Android app matched"  );
				try {
					logger.debug( "Android token packageDigest : " + eversafeCertInfo.getPackageDigest() );
					logger.debug( "Android db packageDigest : " + getPackageSha256DigestAsBase64() );
				}
				catch(Exception e) {
					logger.debug( "Android digest logger.debug e: " + e.getMessage()  );
				}
			}
		}
		else {
			logger.info( "Unknown deviceType : " + eversafeCertInfo.getDeviceType() );

		}

		return false;

	}
	
}
