// Stand-in for the maker's HTTP utility (not served by a registry): builds requests on hutool's HTTP client.
package com.zalmevel.common.util.http;

public class WeaHttpUtil {

    public static WeaHttpRequest createGet(String url) {
        return new WeaHttpRequest(cn.hutool.http.HttpRequest.get(url));
    }
}
