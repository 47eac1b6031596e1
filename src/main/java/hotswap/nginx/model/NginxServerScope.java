/*
 * Which group of servers the resolver picks for a rule set.
 */
package hotswap.nginx.model;

public enum NginxServerScope {
        NGINX,
        FRONT,
        FRONT_AND_NGINX
    }
