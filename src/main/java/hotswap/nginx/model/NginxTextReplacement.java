package hotswap.nginx.model;

/**
 * One text replacement of a TEXT_REPLACE rule: from is a literal or a regex, as the rule's
 * textPatchMode says; to is the replacement.
 */
public class NginxTextReplacement {
        private String from;
        private String to;

        public NginxTextReplacement() {
        }

        public NginxTextReplacement(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }
