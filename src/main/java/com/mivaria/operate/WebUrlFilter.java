package com.mivaria.operate;

import android.webkit.WebView;

public interface WebUrlFilter extends ItemMatcher<String> {

    /**
     * @param url 链接
     */
    @Override
    boolean test(String url);

    /**
     * 拦截检测
     * @param webView 容器
     * @param url 拦截路由
     */
    boolean shouldIntercept(WebView webView, String url);
}
