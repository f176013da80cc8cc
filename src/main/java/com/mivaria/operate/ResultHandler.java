package com.mivaria.operate;

/**
 * Implementations receive the request, the response and a MemoryCache together.
 */
public interface ResultHandler {
	void handle(HandlerRequest request, HandlerResponse response, MemoryCache data);
}
