/*
 * Wraps the caller's callback so that redirects, follow-up URLs and retryable failures loop back
 * through proceed to the next interceptor. Only a final response, or a failure that is not
 * retried, reaches the caller.
 */
package com.mivaria.operate;

import android.text.TextUtils;

// 重试与重定向拦截器
public class RetryInterceptor implements ResultHandler {

    public final FollowUpHandler handler;
    public HttpCallback callback;
    public ResultHandler nextInterceptor;

    // 设置下发拦截器
    public void setNextInterceptor(ResultHandler paramHttpHandler) {
        this.nextInterceptor = paramHttpHandler;
    }

    public RetryInterceptor() {
        handler = new FollowUpHandler();
    }

    @Override
    public void handle(HttpRequest request, HttpCallback callback, MemoryCache cache) {
        proceed(request, callback, cache);
    }

    // 执行请求
    public void proceed(HttpRequest request, HttpCallback callback, MemoryCache cache) {
        // With no next interceptor set, the request is dropped and the caller's callback is not
        // called.
        if (this.nextInterceptor != null) {
            // Overwritten on every proceed, so the field holds only the newest wrapper.
            this.callback = new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (response.isRedirect()) {
                        HttpRequest newRequest = handler.buildRedirect(request, response, cache);
                        proceed(newRequest, callback, cache);
                    } else if (!TextUtils.isEmpty(handler.getNextUrl())) {
                        HttpRequest newRequest = handler.buildNextRequest(request, response, cache);
                        proceed(newRequest, callback, cache);
                    } else {
                        callback.onResponse(response);
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    // Sends the same request again; how many times depends only on shouldRetry.
                    if (request.shouldRetry()) {
                        LogUtil.log("RetryAndRedirectInterceptor", "retry: " + request.getUrl());
                        proceed(request, callback, cache);
                    } else {
                        callback.onFailure(error);
                    }
                }
            };
            if (request.canProceed()) {
                nextInterceptor.handle(request, this.callback, cache);
            } else {
                callback.onFailure(HttpError.of(200025));
            }
        }
    }
}
