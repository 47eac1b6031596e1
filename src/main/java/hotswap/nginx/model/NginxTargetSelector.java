/*
 * Says which config files a rule applies to: one fixed file, or every listed file ending in a
 * suffix. Both are further filtered by content matchers, all of which must pass; an empty matcher
 * list passes any readable file.
 */
package hotswap.nginx.model;

import java.util.ArrayList;
import java.util.List;

public class NginxTargetSelector {
        private NginxTargetSelectorMode mode;
        /**
         * Compared whole when it starts with a slash; otherwise it is compared with the path
         * relative to confDir or with the bare file name.
         */
        private String fixedRelativePath;
        /**
         * Checked with endsWith, so *.conf matches only names ending in that literal text. A blank
         * pattern matches every listed file.
         */
        private String scanPattern;
        private String requiredLocation;
        private List<NginxContentMatcher> contentMatchers = new ArrayList<NginxContentMatcher>();

        public NginxTargetSelectorMode getMode() {
            return mode;
        }

        public void setMode(NginxTargetSelectorMode mode) {
            this.mode = mode;
        }

        public String getFixedRelativePath() {
            return fixedRelativePath;
        }

        public void setFixedRelativePath(String fixedRelativePath) {
            this.fixedRelativePath = fixedRelativePath;
        }

        public String getScanPattern() {
            return scanPattern;
        }

        public void setScanPattern(String scanPattern) {
            this.scanPattern = scanPattern;
        }

        public String getRequiredLocation() {
            return requiredLocation;
        }

        @Deprecated
        public void setRequiredLocation(String requiredLocation) {
            this.requiredLocation = requiredLocation;
        }

        public List<NginxContentMatcher> getContentMatchers() {
            return contentMatchers;
        }

        /**
         * Copies the argument, and null becomes an empty list.
         */
        public void setContentMatchers(List<NginxContentMatcher> contentMatchers) {
            this.contentMatchers = contentMatchers == null ? new ArrayList<NginxContentMatcher>()
                    : new ArrayList<NginxContentMatcher>(contentMatchers);
        }
    }
