package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.RequestBuilder;

/**
 * Sends through the Volley queue like NetworkRequests, then parses a successful response into the
 * given parser class. A failed request keeps its code and message.
 */
public class TypedExecutor {

    public <T extends ResponseParser> void enqueue(RequestBuilder request, final Class<T> clazz, final AlResultCallback<T> callback) {
        new NetworkRequests().enqueue(request, new AlResultCallback<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                if (result.success()) {
                    callback.onResult(result.data().parseAs(clazz));
                } else {
                    callback.onResult(new AlResult<T>(result));
                }
            }
        });
    }
}
