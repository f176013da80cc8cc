package com.mivaria.operate;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mivaria.operate.support.AlResult;

/**
 * Turns a Volley error into a failing result with the transport codes of ApiResponse: 181 auth
 * failure, 182 an HTTP error status (as HttpExecutor maps it), 183 network, 184 no connection,
 * 185 parse, 186 server error without a response, 187 timeout.
 */
public class ErrorConverter {

    public static AlResult<Void> toApiError(VolleyError error) {
        int code;
        if (error instanceof AuthFailureError) {
            code = 181;
        } else if (error instanceof ServerError) {
            code = error.networkResponse != null ? HttpExecutor.mapHttpCodeToError(error.networkResponse.statusCode) : 186;
        } else if (error instanceof NoConnectionError) {
            code = 184;
        } else if (error instanceof NetworkError) {
            code = 183;
        } else if (error instanceof ParseError) {
            code = 185;
        } else if (error instanceof TimeoutError) {
            code = 187;
        } else {
            code = 183;
        }
        return new AlResult<>(code, false, ApiResponse.ERROR_MESSAGES.get(code));
    }
}
