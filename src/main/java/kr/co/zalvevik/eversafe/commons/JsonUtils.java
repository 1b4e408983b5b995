/*
 * Static helpers that read one key from a JSONObject and return a caller-given default instead of
 * throwing.
 */
package kr.co.zalvevik.eversafe.commons;

import zalvevik.external.org.json.simple.JSONObject;

/**
 * Reading typed values from JSONObject
 * 
 *
 */
public class JsonUtils {

	/**
	 * Any non-null value is turned into text with toString, so a number 5 gives "5"; only an
	 * absent key or JSON null gives the default.
	 */
	public static String getString(JSONObject jsonObject, String key, String defaultValue) {
		Object value = jsonObject.get(key);
		if (value == null)
			return defaultValue;
		return value.toString();
	}

	/**
	 * Only Number values count, so a string "1" or a boolean gives the default; a fractional
	 * number is truncated by longValue, e.g. 1.9 gives 1.
	 */
	public static Long getLong(JSONObject jsonObject, String key, Long defaultValue) {
		Object value = jsonObject.get(key);
		if (value instanceof Number)
			return ((Number) value).longValue();
		return defaultValue;
	}
}
