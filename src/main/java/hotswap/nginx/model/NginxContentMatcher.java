package hotswap.nginx.model;

/**
 * One test on a conf file's whole text: type says how value is matched.
 */
public class NginxContentMatcher {
        private NginxContentMatcherType type;
        private String value;

        public NginxContentMatcher() {
        }

        public NginxContentMatcher(NginxContentMatcherType type, String value) {
            this.type = type;
            this.value = value;
        }

        public NginxContentMatcherType getType() {
            return type;
        }

        public void setType(NginxContentMatcherType type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
