/*
 * Groups the rules that the executor runs, in list order, on every server resolved from the scope.
 * The code only labels log and error messages.
 */
package hotswap.nginx.model;

import java.util.ArrayList;
import java.util.List;

public class NginxRuleSet {
        private String code;
        private NginxServerScope serverScope;
        private List<NginxRule> rules = new ArrayList<NginxRule>();

        public NginxRuleSet() {
        }

        /**
         * Copies the rule list the same way setRules does. A null list becomes empty, and later
         * changes to the caller's list don't reach the set.
         */
        public NginxRuleSet(String code, NginxServerScope serverScope, List<NginxRule> rules) {
            this.code = code;
            this.serverScope = serverScope;
            this.rules = rules == null ? new ArrayList<NginxRule>() : new ArrayList<NginxRule>(rules);
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public NginxServerScope getServerScope() {
            return serverScope;
        }

        public void setServerScope(NginxServerScope serverScope) {
            this.serverScope = serverScope;
        }

        /**
         * Returns the live list, so edits through it change the set.
         */
        public List<NginxRule> getRules() {
            return rules;
        }

        public void setRules(List<NginxRule> rules) {
            this.rules = rules == null ? new ArrayList<NginxRule>() : new ArrayList<NginxRule>(rules);
        }
    }
