/*
 * Kinds of content test a selector can require of a file's text.
 */
package hotswap.nginx.model;

public enum NginxContentMatcherType {
        CONTAINS,
        REGEX,
        LOCATION_EXISTS
    }
