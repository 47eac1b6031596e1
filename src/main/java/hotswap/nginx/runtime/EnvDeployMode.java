/*
 * Two deployment modes, SEPARATED and MERGED, with no behavior of their own.
 */
package hotswap.nginx.runtime;

public enum EnvDeployMode {
    SEPARATED,
    MERGED;
}
