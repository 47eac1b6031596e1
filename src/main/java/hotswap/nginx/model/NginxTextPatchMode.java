/*
 * Selects how the text patch utility interprets a rule's replacements.
 */
package hotswap.nginx.model;

public enum NginxTextPatchMode {
        LITERAL,
        REGEX
    }
