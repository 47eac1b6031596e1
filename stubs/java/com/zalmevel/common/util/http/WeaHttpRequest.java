// Stand-in for the maker's HTTP request (not served by a registry): a thin wrapper over hutool's HttpRequest.
package com.zalmevel.common.util.http;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

public class WeaHttpRequest {
    private final HttpRequest request;

    WeaHttpRequest(HttpRequest request) {
        this.request = request;
    }

    public WeaHttpRequest setConnectionTimeout(int milliseconds) {
        request.setConnectionTimeout(milliseconds);
        return this;
    }

    public WeaHttpRequest setFollowRedirects(boolean followRedirects) {
        request.setFollowRedirects(followRedirects);
        return this;
    }

    /**
     * Sends the request; the response's bodyStream gives the body.
     */
    public HttpResponse execute() {
        return request.execute();
    }
}
