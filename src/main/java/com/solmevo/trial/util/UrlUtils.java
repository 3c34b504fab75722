/*
 * String helpers for URL query strings: strip and re-add session, version and mt pairs, sign with
 * the device key, append parameters and bare tokens, resolve relative URLs, and unquote values.
 * The query is cut at "?" and split on "&". Pairs are dropped when their lower-cased text contains
 * a name anywhere, so "server=1" falls to the "ver=" test and "design=1" to the "sign=" test. Only
 * the text between the first and second "?" counts as the query; anything after a second "?" is
 * discarded.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.lorvotor.trial.login2.SessionManager;

import java.util.Locale;

public class UrlUtils {

	/**
	 * Tried in this order by unquote when no quote is given: single quote first, then double.
	 */
	private static final String[] quotes = { "'", "\"" };

	/**
	 * The context is not used. The session id is added before signing, so MobileKey and sign end
	 * up last.
	 */
	public static String signUrl(Context context, String url) {
		return signUrl(addSessionId(url));
	}

	/**
	 * 给所有的URL加上签名
	 */
	public static String signUrl(String url) {
		final String mobileKey = DeviceInfo.getDeviceIdSafe();
		// The signature is derived from the device key alone, not from the URL's contents.
		final String sign = DeviceInfo.signString(mobileKey);

		final String[] params = url.split("\\?");
		StringBuffer sb = null;
		if (params.length < 2) {
			sb = new StringBuffer(url);
		} else {
			sb = new StringBuffer(params[0]);
			final String[] values = params[1].split("&");
			for (int i = 0; i < values.length; i++) {
				if (values[i].toLowerCase(Locale.getDefault()).contains("mobilekey=")) {
					continue;
				}

				if (values[i].toLowerCase(Locale.getDefault()).contains("sign=")) {
					continue;
				}

				// The '?' is put back only once a pair survives. If every pair is dropped, it is
				// added back below with the MobileKey pair.
				if (sb.lastIndexOf("?") < 0) {
					sb.append("?");
				}

				if (sb.charAt(sb.length() - 1) == '?') {
					sb.append(values[i]);
				} else {
					sb.append("&" + values[i]);
				}
			}
		}

		if (sb.lastIndexOf("?") < 0) {
			sb.append("?");
		}
		if (sb.charAt(sb.length() - 1) == '?') {
			sb.append("MobileKey=");
			sb.append(mobileKey);
		} else {
			sb.append("&MobileKey=");
			sb.append(mobileKey);
		}
		sb.append("&sign=").append(sign);

		return sb.toString();
	}

	public static String addSessionId(String url) {
		// The cast picks the Context overload; the context is not used there.
		return addSessionId((Context)null, url);
	}

	/**
	 * 添加sessionId到所有的URL上
	 */
	public static String addSessionId(Context context, String url) {
		final String[] params = url.split("\\?");
		StringBuffer sb = null;
		if (params.length < 2) {
			sb = new StringBuffer(url);
		} else {
			sb = new StringBuffer(params[0]);
			final String[] values = params[1].split("&");
			for (int i = 0; i < values.length; i++) {
				if (values[i].toLowerCase(Locale.getDefault()).contains("sessionid=")) {
					continue;
				}
				if (values[i].toLowerCase(Locale.getDefault()).contains("ver=")) {
					continue;
				}
				if (values[i].toLowerCase(Locale.getDefault()).contains("mt=")) {
					continue;
				}

				if (sb.lastIndexOf("?") < 0) {
					sb.append("?");
				}

				if (sb.charAt(sb.length() - 1) == '?') {
					sb.append(values[i]);
				} else {
					sb.append("&" + values[i]);
				}
			}
		}

		if (sb.lastIndexOf("?") < 0) {
			sb.append("?");
		}

		String sessionId = SessionManager.getSessionId();
		if (!TextUtils.isEmpty(sessionId)) {
			if (sb.charAt(sb.length() - 1) == '?') {
				sb.append("sessionid=");
				sb.append(sessionId);
			} else {
				sb.append("&sessionid=");
				sb.append(sessionId);
			}
		}

		return sb.toString();
	}

	/**
	 * 添加sessionId到所有的URL上
	 */
	public static String appendSessionId(String url) {
		// Does not look for an existing sessionid pair, so calling this twice yields two;
		// replaceSessionId removes the old pair first.
		StringBuilder sb = new StringBuilder(url);

		if (sb.lastIndexOf("?") < 0) {
			sb.append("?");
		}

		String sessionId = SessionManager.getSessionId();
		if (!TextUtils.isEmpty(sessionId)) {
			if (sb.charAt(sb.length() - 1) == '?') {
				sb.append("sessionid=");
				sb.append(sessionId);
			} else {
				sb.append("&sessionid=");
				sb.append(sessionId);
			}
		}

		return sb.toString();
	}

	/**
	 * 添加sessionId到所有的URL上
	 */
	public static String appendSessionId(Context context, String url) {
		// Same as the one-argument version; the context is not used.
		StringBuilder sb = new StringBuilder(url);

		if (sb.lastIndexOf("?") < 0) {
			sb.append("?");
		}

		String sessionId = SessionManager.getSessionId();
		if (!TextUtils.isEmpty(sessionId)) {
			if (sb.charAt(sb.length() - 1) == '?') {
				sb.append("sessionid=");
				sb.append(sessionId);
			} else {
				sb.append("&sessionid=");
				sb.append(sessionId);
			}
		}

		return sb.toString();
	}

	/**
	 * 替换sessionId
	 */
	public static String replaceSessionId(String url) {
		// Unlike addSessionId, this keeps ver and mt pairs. Example: "h?a=1&SessionId=old" becomes
		// "h?a=1&sessionid=new". Null or empty input returns null.
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		final String[] params = url.split("\\?");
		if (params.length < 2) {
			return appendSessionId(url);
		}

		final StringBuffer sb = new StringBuffer();
		sb.append(params[0]);
		sb.append("?");

		final String[] values = params[1].split("&");
		for (String value : values) {
			if (value.toLowerCase(Locale.getDefault()).contains("sessionid=")) {
				continue;
			}

			if (sb.charAt(sb.length() - 1) == '?') {
				sb.append(value);
			} else {
				sb.append("&" + value);
			}
		}

		return appendSessionId(sb.toString());
	}

	public static String stripSessionParams(String url) {
		if (url == null || url.equals("")) {
			return null;
		}

		// Removes every single quote in the whole string, not only at the ends. If all pairs are
		// removed, the result ends in a bare "?", for example "h?sessionid=1" becomes "h?".
		url = url.replaceAll("'", "");
		final String[] params = url.split("\\?");
		if (params.length < 2) {
			return url;
		}

		final StringBuffer sb = new StringBuffer(params[0]);
		sb.append("?");

		final String[] values = params[1].split("&");
		for (String value : values) {
			if (value.toLowerCase(Locale.getDefault()).contains("sessionid=")) {
				continue;
			} else if (value.toLowerCase(Locale.getDefault()).contains("ver=")) {
				continue;
			} else if (value.toLowerCase(Locale.getDefault()).contains("mt=")) {
				continue;
			}

			if (sb.charAt(sb.length() - 1) == '?') {
				sb.append(value);
			} else {
				sb.append("&" + value);
			}
		}

		return sb.toString();
	}

	/**
	 * 当RUL是相对地址的时候,使用parent拼装成一个完整的URL地址
	 *
	 * @param parent
	 *            父URL地址
	 * @param url
	 *            子URL地址
	 * @return 当url是网络地址或parent不是网络地址时,直接返回url.
	 */
	public static String resolveUrl(String parent, String url) {
		if (!URLUtil.isNetworkUrl(url) && URLUtil.isNetworkUrl(parent)) {
			int pos = parent.indexOf("?");
			if (pos > 0) {
				parent = parent.substring(0, pos);
			}
			pos = parent.lastIndexOf("/");
			parent = parent.substring(0, pos + 1);
			url = parent + url;
		}
		return url;
	}

	/**
	 * 添加一个参数到URL上
	 *
	 * @param url
	 *            URL地址
	 * @param key
	 *            参数key
	 * @param values
	 *            参数值的列表
	 * @return 完成参数添加的的新的URL地址字符串
	 */
	public static String appendParam(String url, String key, String... values) {
		StringBuffer sb = new StringBuffer(url);
		appendParam(sb, key, values);
		return sb.toString();
	}

	/**
	 * 添加一个参数到URL上
	 *
	 * @param sb
	 *            StringBuffer对象
	 * @param key
	 *            参数key
	 * @param values
	 *            参数值的列表
	 */
	public static void appendParam(StringBuffer sb, String key, String... values) {
		// The key counts as present only when it appears right after "?" or "&" followed by "=".
		// Each value is added as its own pair, so ("u", "id", "1", "2") gives "u?id=1&id=2". No
		// values leaves the URL unchanged.
		if (sb.indexOf("?" + key + "=") != -1 || sb.indexOf("&" + key + "=") != -1) {
			return;
		}

		for (String value : values) {
			if (sb.indexOf("?") == -1) {
				sb.append("?");
			} else {
				sb.append("&");
			}

			sb.append(key);
			sb.append("=");
			sb.append(value);
		}
	}

	/**
	 * 将列表中URL尚未包含的参数追加到URL中
	 *
	 * @param url
	 *            Web链接地址
	 * @param keys
	 *            待追加的参数列表
	 * @return 返回追加参数后的结果
	 */
	public static String appendTokens(String url, String... keys) {
		StringBuffer sb = new StringBuffer(url);
		appendTokens(sb, keys);
		return sb.toString();
	}

/**
	 * 将列表中尚未包含的参数追加到StringBuffer中
	 *
	 * @param sb
	 *            StringBuffer对象
	 * @param keys
	 *            待追加的参数列表
	 */
	public static void appendTokens(StringBuffer sb, String... keys) {
		if (keys == null || keys.length <= 0) {
			return;
		}

		for (String key : keys) {
			if (TextUtils.isEmpty(key)) {
				continue;
			}

			// The match has no "=", so a token "a" is treated as present when the URL contains
			// "&abc=1". Tokens are appended as given, so they may carry their own "=value".
			if (sb.indexOf("?" + key) != -1 || sb.indexOf("&" + key) != -1) {
				continue;
			}
			sb.append((sb.indexOf("?") == -1) ? "?" : "&");
			sb.append(key);
		}
	}

	/**
	 * 去除字符串可能存在的引号.(可能的包括单双引号.)
	 *
	 * @param str
	 *            待处理的带引号的字符串
	 * @return 去除引号后的字符串
	 */
	public static String unquote(String str) {
		return unquote(str, null);
	}

	/**
	 * 去除字符串可能存在的引号.(可能的包括单双引号.)
	 *
	 * @param str
	 *            待处理的带引号的字符串
	 * @param quote
	 *            待处理的引号字符
	 * @return 去除引号后的字符串
	 */
	public static String unquote(String str, final String quote) {
		// Both quote kinds are tried in order, so "'\"x\"'" becomes "\"x\"" and then x. Trimming
		// happens only after stripping, so "' abc '" becomes "abc".
		if (TextUtils.isEmpty(quote)) {
			for (String q : quotes) {
				str = stripQuotes(str, q);
			}
		} else {
			str = stripQuotes(str, quote);
		}
		return !TextUtils.isEmpty(str) ? str.trim() : str;
	}

	private static String stripQuotes(String str, String quote) {
		// The ends are stripped only when the inner text has no such quote or starts with one. For
		// example, "'a'b'" is kept as is, but "''x'" becomes "'x".
		if (!TextUtils.isEmpty(str) && str.length() > 1 && str.startsWith(quote) && str.endsWith(quote)) {
			String inner = str.substring(1, str.length() - 1);
			if (inner.indexOf(quote) <= 0) {
				str = inner;
			}
		}
		return str;
	}

	/**
	 * Adds the device id as an imei pair without checking for an existing one. Null or empty input
	 * is returned unchanged.
	 */
	public static String appendImei(String url) {
		if (!TextUtils.isEmpty(url)) {
			final StringBuffer sb = new StringBuffer(url);
			if (sb.lastIndexOf("?") < 0) {
				sb.append("?");
			}

			if (sb.charAt(sb.length() - 1) == '?') {
				sb.append("imei=");
				sb.append(DeviceInfo.getDeviceIdSafe());
			} else {
				sb.append("&imei=");
				sb.append(DeviceInfo.getDeviceIdSafe());
			}
			return sb.toString();
		}
		return url;
	}

}
