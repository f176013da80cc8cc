package com.mivaria.operate;

public class FetcherFactory {

    /**
     * Every channel type gets the same fetcher.
     */
    public static OrderStatusFetcher create(String type) {
        return new OrderStatusFetcher();
    }
}
