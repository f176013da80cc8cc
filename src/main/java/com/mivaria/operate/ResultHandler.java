package com.mivaria.operate;

/**
 * Implementations receive the request, the callback for its response and a MemoryCache together.
 */
public interface ResultHandler {
	void handle(HttpRequest request, HttpCallback callback, MemoryCache data);
}
