// Stand-in for the maker's print SDK encoder (not served by a registry): URL-encodes a download file name.
package com.zalmevel.teams.print.excel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Encodes {

    /**
     * UTF-8 URL encoding with spaces as %20, as browsers expect in a file name.
     */
    public static String urlEncode(String part) {
        return URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
