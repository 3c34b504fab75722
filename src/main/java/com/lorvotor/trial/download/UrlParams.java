/*
 * Extracts query parameters from a URL into ContentValues and looks them up by key without regard
 * to case. parseQuery splits off the text after the first '?', splits it on '&', and keeps only
 * non-empty pieces that contain '='. findValue then scans the resulting values.
 */
package com.lorvotor.trial.download;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UrlParams {
	private UrlParams() {
	}

	public static final ContentValues parseQuery(String url) {
		ContentValues params = null;
		if (!TextUtils.isEmpty(url)) {
			// Only the text between the first and second '?' is read; anything after a second '?'
			// is dropped.
			String qParams[] = url.split("\\?");
			if (qParams != null && qParams.length > 0)
				if (qParams.length >= 2 && !TextUtils.isEmpty(qParams[1])) {
					String _qParams[] = qParams[1].split("\\&");
					if (_qParams != null && _qParams.length > 0) {
						for (int i = 0; i < _qParams.length; i++)
							if (!TextUtils.isEmpty(_qParams[i]) && _qParams[i].indexOf("=") != -1) {
								// "a=b=c" splits into a, b, c, so only "b" is stored. "a=" yields
								// a single element and stores "". No URL decoding is done, and the
								// first occurrence of a repeated key wins.
								String kv[] = _qParams[i].split("=");
								if (kv != null && !TextUtils.isEmpty(kv[0])) {
									if (params == null)
										params = new ContentValues();
									if (!params.containsKey(kv[0]))
										params.put(kv[0], kv.length >= 2 ? kv[1] : "");
								}
							}

					}
				}
		}
		return params;
	}

	/**
	 * Keys are compared lower-cased in the default locale. It returns null for an empty key, null
	 * or empty params, or no match.
	 */
	public static final String findValue(String key, ContentValues params) {
		String value = null;
		if (!TextUtils.isEmpty(key) && params != null && params.size() > 0) {
			Set<Map.Entry<String, Object>> items = params.valueSet();
			if (items != null) {
				Iterator<Map.Entry<String, Object>> iterator = items.iterator();
				if (iterator != null)
					while (iterator.hasNext()) {
						Map.Entry<String, Object> item = iterator.next();
						if (item != null && !TextUtils.isEmpty((CharSequence) item.getKey())
								&& ((String) item.getKey())
										.toLowerCase(Locale.getDefault()).equals(key.toLowerCase(Locale.getDefault()))) {
							value = item.getValue().toString();
							break;
						}
					}

			}
		}
		return value;
	}
}
