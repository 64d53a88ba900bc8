/*
 * Turns a string map into brace-wrapped "key:value" text. encode passes that text through
 * CipherUtils.encrypt with AdConfig.getSecret(), then refills the caller's own map with the result
 * and the app key and returns the same instance. mapToString builds the same text and leaves the
 * map untouched.
 */
package com.db.android.api.bitmap.core;

import com.db.android.api.AdConfig;
import com.db.android.api.utils.CipherUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ParamsEncoder {

	public static Map<String, String> encode(Map<String, String> params) {

		Set<String > key=params.keySet();
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");

		// Entries come out in the map's iteration order, with no quoting or escaping: {a=1, b=2}
		// gives "{a:1,b:2}", an empty map gives "{}", and a null value prints as "null".
		Iterator<String> iterator=key.iterator();
		while (iterator.hasNext()) {
			String keyName=iterator.next();
			buffer.append(keyName + ":" + params.get(keyName));
			if (iterator.hasNext()){
				buffer.append(",");
			}
		}
		buffer.append("}");
		String result = buffer.toString();
		Logger.debug("value:" + result);
		// The caller's map is emptied here. If encrypt throws, nothing is put back and the map is
		// returned empty.
		params.clear();
		try {
			params.put("key", CipherUtils.encrypt(AdConfig.getSecret(), result));
			params.put("appkey", AdConfig.getAppKey());
			Logger.debug("encrypt value:" + CipherUtils.encrypt(AdConfig.getSecret(), result));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	public static String mapToString(Map<String, String> params) {
		Set<String > keySet=params.keySet();
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");

		Iterator<String> iterator=keySet.iterator();
		while (iterator.hasNext()) {
			String keyName=iterator.next();
			buffer.append(keyName + ":" + params.get(keyName));
			if (iterator.hasNext()){
				buffer.append(",");
			}
		}
		buffer.append("}");
		return buffer.toString();
	}

}
