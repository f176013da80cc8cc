/*
 * Keeps two static concurrent maps keyed by a token. One holds the listener for each live session,
 * and the other holds the MemoryCache result stored for that token. Registering the same token
 * again replaces the earlier listener.
 */
package com.mivaria.operate;

import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry {

	public static ConcurrentHashMap<String, JsonResultListener> sessions = new ConcurrentHashMap<>(16);
	public static ConcurrentHashMap<String, MemoryCache> results = new ConcurrentHashMap<>();

	public static boolean isAbsent(String token) {
		return !sessions.containsKey(token);
	}

	public static void register(String token, JsonResultListener listener) {
		sessions.put(token, listener);
	}

	public static void unregister(String token) {
		sessions.remove(token);
	}

	public static JsonResultListener getSession(String token) {
		return sessions.get(token);
	}

	public static MemoryCache getResult(String token) {
		// A null token gets a new empty MemoryCache(0) instead of a lookup, because
		// ConcurrentHashMap throws on a null key. An unknown non-null token returns null.
		if (token != null) {
			return results.get(token);
		} else {
			return new MemoryCache(0);
		}
	}

	public static void putResult(String token, MemoryCache result) {
		// A null token or a null result is dropped without error, since ConcurrentHashMap rejects
		// null keys and values.
		if (token != null && result != null) {
			results.put(token, result);
		}
	}
}
