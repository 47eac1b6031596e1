/*
 * Describes how to fill one ${placeholder} in a rule template. The executor tries each source
 * location path in order, looks up the named directive in that location of the current server
 * block, and takes the first non-blank value. If nothing is found, rendering fails and the error
 * lists this placeholder.
 */
package hotswap.nginx.model;

import java.util.ArrayList;
import java.util.List;

public class NginxValueResolver {
        /**
         * Name without the ${ } wrapper, which the executor adds: placeholder root replaces
         * ${root}.
         */
        private String placeholder;
        private String sourceLocationPath;
        /**
         * Order matters: the first location giving a non-blank value wins. Blank entries are
         * skipped, and an empty list resolves nothing.
         */
        private List<String> sourceLocationPaths = new ArrayList<String>();
        private List<String> fallbackLocationPaths = new ArrayList<String>();
        private String directiveName;
        private NginxValueResolverPreset preset;

        public String getPlaceholder() {
            return placeholder;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public String getSourceLocationPath() {
            return sourceLocationPath;
        }

        public void setSourceLocationPath(String sourceLocationPath) {
            this.sourceLocationPath = sourceLocationPath;
        }

        public List<String> getSourceLocationPaths() {
            return sourceLocationPaths;
        }

        /**
         * Copies the argument, and null becomes an empty list.
         */
        public void setSourceLocationPaths(List<String> sourceLocationPaths) {
            this.sourceLocationPaths = sourceLocationPaths == null ? new ArrayList<String>()
                    : new ArrayList<String>(sourceLocationPaths);
        }

        public String getDirectiveName() {
            return directiveName;
        }

        public void setDirectiveName(String directiveName) {
            this.directiveName = directiveName;
        }

        public NginxValueResolverPreset getPreset() {
            return preset;
        }

        public void setPreset(NginxValueResolverPreset preset) {
            this.preset = preset;
        }

        public List<String> getFallbackLocationPaths() {
            return fallbackLocationPaths;
        }

        /**
         * Copies the argument, and null becomes an empty list.
         */
        public void setFallbackLocationPaths(List<String> fallbackLocationPaths) {
            this.fallbackLocationPaths = fallbackLocationPaths == null ? new ArrayList<String>()
                    : new ArrayList<String>(fallbackLocationPaths);
        }
    }
