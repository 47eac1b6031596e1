/*
 * Mutable description of one edit that the executor applies to each selected config file. The type
 * decides which fields are read: TEXT_REPLACE uses the patch mode and replacements, while
 * ADD_LOCATION_AFTER_ANCHOR uses the anchor, location path, template and value resolvers. The id
 * is used only in error messages shown here, and failIfNoTarget controls whether an empty file
 * match is an error.
 */
package hotswap.nginx.model;

import java.util.ArrayList;
import java.util.List;

public class NginxRule {
        private String id;
        private NginxRuleType type;
        /**
         * Read only for TEXT_REPLACE rules; it is passed with the replacements to the text patch
         * utility.
         */
        private NginxTextPatchMode textPatchMode;
        private NginxTargetSelector targetSelector;

        /**
         * Anchor path, location path and template are read only for ADD_LOCATION_AFTER_ANCHOR
         * rules.
         */
        private String anchorPath;
        private String locationPath;
        private String template;
        private List<NginxTextReplacement> replacements = new ArrayList<>();
        /**
         * Each resolver fills one ${placeholder} in the template from the server block being
         * edited.
         */
        private List<NginxValueResolver> valueResolvers = new ArrayList<>();
        /**
         * Nullable. Only Boolean.TRUE makes the executor fail when no file matches, so null
         * behaves like false.
         */
        private Boolean failIfNoTarget;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public NginxRuleType getType() {
            return type;
        }

        public void setType(NginxRuleType type) {
            this.type = type;
        }

        public NginxTextPatchMode getTextPatchMode() {
            return textPatchMode;
        }

        public void setTextPatchMode(NginxTextPatchMode textPatchMode) {
            this.textPatchMode = textPatchMode;
        }

        public NginxTargetSelector getTargetSelector() {
            return targetSelector;
        }

        public void setTargetSelector(NginxTargetSelector targetSelector) {
            this.targetSelector = targetSelector;
        }

        public String getAnchorPath() {
            return anchorPath;
        }

        public void setAnchorPath(String anchorPath) {
            this.anchorPath = anchorPath;
        }

        public String getLocationPath() {
            return locationPath;
        }

        public void setLocationPath(String locationPath) {
            this.locationPath = locationPath;
        }

        public String getTemplate() {
            return template;
        }

        public void setTemplate(String template) {
            this.template = template;
        }

        /**
         * Returns the live list, so adding to it changes this rule.
         */
        public List<NginxTextReplacement> getReplacements() {
            return replacements;
        }

        /**
         * Copies the argument so later changes to the caller's list don't reach the rule, and null
         * becomes an empty list so the executor can iterate without a check.
         */
        public void setReplacements(List<NginxTextReplacement> replacements) {
            this.replacements = replacements == null ? new ArrayList<NginxTextReplacement>()
                    : new ArrayList<NginxTextReplacement>(replacements);
        }

        public List<NginxValueResolver> getValueResolvers() {
            return valueResolvers;
        }

        public void setValueResolvers(List<NginxValueResolver> valueResolvers) {
            this.valueResolvers = valueResolvers == null ? new ArrayList<NginxValueResolver>()
                    : new ArrayList<NginxValueResolver>(valueResolvers);
        }

        public Boolean getFailIfNoTarget() {
            return failIfNoTarget;
        }

        public void setFailIfNoTarget(Boolean failIfNoTarget) {
            this.failIfNoTarget = failIfNoTarget;
        }
    }
