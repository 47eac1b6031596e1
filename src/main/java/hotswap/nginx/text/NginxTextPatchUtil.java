/*
 * Rewrites NGINX configuration text by applying literal or regex replacements in order, and
 * compares two config texts while ignoring line-ending style, a leading UTF-8 BOM and trailing
 * newlines. A fixed regex detects a single `if ($request_method = OPTIONS) { return 204; }` block,
 * and buildOldOptionsCorsReplacement pairs that regex with a template that expands it into three
 * if blocks driven by $allow_cors; the pair can be passed to applyTextReplacements in REGEX mode.
 */
package hotswap.nginx.text;

import cn.hutool.core.util.StrUtil;

import hotswap.nginx.model.NginxTextPatchMode;
import hotswap.nginx.model.NginxTextReplacement;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers for NGINX text patching.
 */
public final class NginxTextPatchUtil {

    /**
     * Multiline mode anchors ^ and $ at each line, and group 1 captures the leading indentation
     * for reuse in the template; the method may be single-quoted, double-quoted or bare, and \s*
     * lets the block span several lines.
     */
    private static final String OLD_OPTIONS_204_REGEX =
            "(?m)^([ \\t]*)if\\s*\\(\\s*\\$request_method\\s*=\\s*(?:'OPTIONS'|\"OPTIONS\"|OPTIONS)\\s*\\)\\s*\\{\\s*return\\s+204\\s*;\\s*\\}\\s*$";
    /**
     * Compiled once for hasOldOptions204Block; applyRegexReplacement compiles the string form
     * itself, without this flag.
     */
    private static final Pattern OLD_OPTIONS_204_BLOCK_PATTERN =
            Pattern.compile(OLD_OPTIONS_204_REGEX, Pattern.DOTALL);
    /**
     * Each $1 re-inserts the captured indentation, and \\$ makes appendReplacement emit a literal
     * $ for the NGINX variables instead of reading a group reference.
     */
    private static final String OLD_OPTIONS_204_REPLACEMENT =
            "$1if (\\$request_method = 'OPTIONS') {\n"
                    + "$1    set \\$allow_cors 1;\n"
                    + "$1}\n\n"
                    + "$1if (\\$request_uri ~* \"caldav\") {\n"
                    + "$1    set \\$allow_cors \"0\";\n"
                    + "$1}\n\n"
                    + "$1if (\\$allow_cors = \"1\") {\n"
                    + "$1    return 204;\n"
                    + "$1}";

    private NginxTextPatchUtil() {
    }

    /**
     * Each replacement runs on the output of the previous one, so order matters. Blank text or a
     * null or empty list returns the input unchanged. Any mode other than REGEX, including null,
     * replaces every literal occurrence.
     */
    public static String applyTextReplacements(String configText, NginxTextPatchMode patchMode,
                                               List<NginxTextReplacement> replacements) {
        if (StrUtil.isBlank(configText)) {
            return configText;
        }
        if (replacements == null || replacements.isEmpty()) {
            return configText;
        }

        String updated = configText;
        for (NginxTextReplacement replacement : replacements) {
            // An empty target is allowed and deletes the matches.
            if (replacement == null || StrUtil.isBlank(replacement.getFrom()) || replacement.getTo() == null) {
                continue;
            }
            if (patchMode == NginxTextPatchMode.REGEX) {
                updated = applyRegexReplacement(updated, replacement);
            } else {
                updated = StrUtil.replace(updated, replacement.getFrom(), replacement.getTo());
            }
        }
        return updated;
    }

    public static boolean hasOldOptions204Block(String configText) {
        return StrUtil.isNotBlank(configText) && OLD_OPTIONS_204_BLOCK_PATTERN.matcher(configText).find();
    }

    public static NginxTextReplacement buildOldOptionsCorsReplacement() {
        return new NginxTextReplacement(OLD_OPTIONS_204_REGEX, OLD_OPTIONS_204_REPLACEMENT);
    }

    /**
     * The pattern is compiled on every call, so an invalid regex throws out of
     * applyTextReplacements; $n and backslashes in the target are interpreted by Matcher.
     */
    private static String applyRegexReplacement(String configText, NginxTextReplacement replacement) {
        Matcher matcher = Pattern.compile(replacement.getFrom()).matcher(configText);
        if (!matcher.find()) {
            return configText;
        }

        StringBuffer stringBuffer = new StringBuffer();
        do {
            matcher.appendReplacement(stringBuffer, replacement.getTo());
        } while (matcher.find());
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    public static boolean equalsIgnoreLineSeparators(String left, String right) {
        if (left == null && right == null) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }

        // Example: "a\r\nb\r\n\r\n" becomes "a\nb" after these steps and after trimming, so it
        // equals a BOM-prefixed "a\nb".
        String normalizedLeft = stripUtf8Bom(normalizeLineSeparators(left));
        String normalizedRight = stripUtf8Bom(normalizeLineSeparators(right));
        return stripTrailingNewLines(normalizedLeft).equals(stripTrailingNewLines(normalizedRight));
    }

    private static String normalizeLineSeparators(String text) {
        if (text == null) {
            return null;
        }
        // CRLF must be replaced before a lone CR, or each CRLF would turn into two newlines.
        return text.replace("\r\n", "\n").replace("\r", "\n");
    }

    private static String stripUtf8Bom(String text) {
        if (StrUtil.isEmpty(text)) {
            return text;
        }

        if (text.charAt(0) == '\uFEFF') {
            return text.substring(1);
        }
        return text;
    }

    private static String stripTrailingNewLines(String text) {
        if (text == null) {
            return null;
        }

        int end = text.length();
        // Only \n is trimmed, which suffices because separators are already normalized; an
        // all-newline string becomes empty.
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }

        if (end == text.length()) {
            return text;
        }
        return text.substring(0, end);
    }
}
