/*
 * Resolver presets, each carrying the directive name, root or alias, that getDirectiveName
 * returns.
 */
package hotswap.nginx.model;

public enum NginxValueResolverPreset {
        ROOT_FROM_ANY_LOCATION("root"),
        ALIAS_FROM_ANY_LOCATION("alias");

        private final String directiveName;

        NginxValueResolverPreset(String directiveName) {
            this.directiveName = directiveName;
        }

        public String getDirectiveName() {
            return directiveName;
        }
    }
