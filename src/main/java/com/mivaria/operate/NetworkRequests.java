/*
 * Sends a RequestBuilder through the shared Volley queue held by RequestHelper and reports the
 * outcome through one AlResultCallback. ApiRequest encrypts the form body on the way out, then
 * decrypts the reply and wraps it in an ApiResponse. deliverResponse turns that response into an
 * OK or BAD AlResult, while Volley errors reach the listener through the error listener instead.
 */
package com.mivaria.operate;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.RequestBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class NetworkRequests {
	public void enqueue(RequestBuilder requestData, AlResultCallback<ApiResponse> listener) {
		requestData.logRequest();
		RequestHelper.queue.add(new ApiRequest(requestData, listener));
	}

	public static class ApiRequest extends Request<ApiResponse> {
		public final AlResultCallback<ApiResponse> listener;
		public final RequestBuilder requestData;

		public ApiRequest(final RequestBuilder requestData, final AlResultCallback<ApiResponse> listener) {
			super(requestData.getMethodValue(), requestData.getFullUrl(),
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The listener is told of the error first, and the status is reported
							// only when the error carries a server response, so errors without a
							// response report nothing.
							listener.onResult(new AlResult<>(ErrorConverter.toApiError(error)));
							if (error.networkResponse != null) {
								RequestHelper.getSender().reportSuccess(requestData.url, error.networkResponse.statusCode);
							}
						}
					});
			this.requestData = requestData;
			this.listener = listener;
			setRetryPolicy(RequestHelper.retryPolicy);
		}

		@Override
		public Map<String, String> getHeaders() {
			// Returns a new HashMap copy of the builder's headers, so changes made to the returned
			// map do not reach the builder.
			return new HashMap<>(requestData.getHeaders());
		}

		@Override
		public Map<String, String> getParams() {
			return requestData.getBodyParams();
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			// super.getBody() form-encodes the map that getParams returns, and the encoded bytes
			// are then passed to RequestHelper.encrypt together with the URL.
			return RequestHelper.encrypt(requestData.url, super.getBody());
		}

		@Override
		public Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
			ApiResponse result = new ApiResponse();
			// Listeners and the body both receive the decrypted bytes, not the raw response.data.
			byte[] decrypted = RequestHelper.decrypt(requestData.url, response.data);
			RequestHelper.notifyListeners(requestData.url, response.headers, decrypted);
			// success is true only for HTTP 200, so a 201 or a 204 reply still reaches the
			// listener as BAD in deliverResponse.
			result
					.setStatusCode(HttpExecutor.mapHttpCodeToError(response.statusCode))
					.setResponseCode(response.statusCode)
					.setSuccess(response.statusCode == HttpURLConnection.HTTP_OK)
					.setHeaders(response.headers)
					.setBody(decrypted, decrypted.length);
			result.logResponse();
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		}

		@Override
		public synchronized void deliverResponse(ApiResponse response) {
			AlResult<ApiResponse> result;
			if (response.isSuccess()) {
                result = new AlResult<>(AlResult.OK, response);
            } else {
                result = new AlResult<>(AlResult.BAD, response);
			}
			listener.onResult(result);
		}
	}
}
