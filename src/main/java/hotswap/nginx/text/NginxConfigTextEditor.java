/*
 * Rewrites nginx configuration text directly, without running nginx, by scanning it character by
 * character with a state that skips quoted strings and `#` comments. parseTopLevelServerBlocks
 * finds server blocks at brace depth 0 and records their offsets and feature flags.
 * parseLocationBlocksInServerBody finds the location blocks sitting directly inside one server
 * body. The two public writers pick target servers, build a new body string for each one keyed by
 * its start offset, and then rebuildConfigWithUpdatedServerBodies splices those bodies back into
 * the original text. Offsets only stay valid while they are applied to the exact string that was
 * parsed.
 */
package hotswap.nginx.text;

import cn.hutool.core.util.StrUtil;

import hotswap.nginx.model.NginxServerBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nginx 配置“文本级”编辑器（不依赖 nginx 二进制，不做 reload）。
 * <p>
 * 设计约束：
 * - 只做括号/字符串/注释感知的解析与插入，尽量保持原文其它内容不变；
 * - 新增 location 按目标 server 中第一个 location 的缩进进行插入。
 */
public final class NginxConfigTextEditor {

    /**
     * Matches a line whose location path is exactly `/api` followed by whitespace, `{` or end of
     * line. `location /api/x {` and `location = /api {` do not match. It runs over the whole
     * server text, so nested locations count too.
     */
    private static final Pattern LOCATION_API_PATTERN =
            Pattern.compile("(?m)^\\s*location\\s+/api(\\s|\\{|$)");
    /**
     * Same shape as the `/api` check but for `/build`; like it, it is case-sensitive.
     */
    private static final Pattern LOCATION_BUILD_PATTERN =
            Pattern.compile("(?m)^\\s*location\\s+/build(\\s|\\{|$)");
    private static final Pattern PROXY_WEAVER_GATEWAY_PATTERN =
            Pattern.compile("(?m)^\\s*proxy_pass\\s+http://weaver-gateway\\b");
    /**
     * Case-insensitive and anchored at line start. `listen 443 ssl;` matches, while `listen 4430;`
     * and `listen [::]:443;` do not.
     */
    private static final Pattern LISTEN_443_PATTERN =
            Pattern.compile("(?mi)^\\s*listen\\s+443\\b");
    /**
     * 形如：proxy_pass http://127.0.0.1:10600;
     */
    private static final Pattern PROXY_LOCAL_10600_PATTERN =
            Pattern.compile("(?mi)\\bproxy_pass\\s+http://127\\.0\\.0\\.1:10600\\b");

    /**
     * listen 指令解析（只提取数字端口）
     */
    private static final Pattern LISTEN_PORT_PATTERN =
            Pattern.compile("(?mi)^\\s*listen\\s+([^;\\n#]+)");

    /**
     * All members are static, so instances are never needed.
     */
    private NginxConfigTextEditor() {
    }

    /**
     * 解析文本中的“顶层 server{...}”块。
     * 注意：本方法实现为“文本级”扫描，只把大括号深度 == 0 时遇到的 server 视为顶层 server。
     */
    public static List<NginxServerBlock> parseTopLevelServerBlocks(String configText) {
        // Returns a new mutable list; null or blank text gives an empty list.
        List<NginxServerBlock> blocks = new ArrayList<NginxServerBlock>();
        if (StrUtil.isBlank(configText)) {
            return blocks;
        }

        // Tracks quote and comment context so that braces or the word `server` inside `"..."` or
        // after `#` are ignored.
        ScannerState state = new ScannerState();
        int braceDepth = 0;
        int i = 0;
        while (i < configText.length()) {
            char c = configText.charAt(i);
            // accept runs before the check, so an opening quote or `#` is itself non-effective,
            // while a closing quote and the newline that ends a comment are effective.
            state.accept(c);

            if (!state.isEffectiveChar()) {
                i++;
                continue;
            }

            if (c == '{') {
                braceDepth++;
                i++;
                continue;
            }
            if (c == '}') {
                // Clamped at 0 so a stray `}` cannot push the depth negative, which would hide
                // every later server from the depth-0 test.
                braceDepth = Math.max(0, braceDepth - 1);
                i++;
                continue;
            }

            // 只识别深度为 0 的 "server"
            if (braceDepth == 0 && isWordTokenAt(configText, i, "server")) {
                // Only servers at depth 0 of the given text are found; a server nested inside an
                // `http { }` block of the same text sits at depth 1 and is not seen. The keyword
                // match is case-insensitive and needs word boundaries.
                int tokenStart = i;
                // Looks for the first effective `{` after the keyword, using a copy of the current
                // state so that the main scan is not advanced.
                int openBraceIndex = findNextOpenBrace(configText, tokenStart + "server".length(), state);
                // With no brace found, the keyword is skipped and scanning goes on one character
                // later.
                if (openBraceIndex < 0) {
                    i++;
                    continue;
                }
                // The closing brace is found with a fresh scanner state, so the opening brace is
                // assumed to be outside any quote.
                int endIndex = findMatchingBrace(configText, openBraceIndex);
                // An unbalanced block ends the scan; any blocks already collected are still
                // returned.
                if (endIndex < 0) {
                    break;
                }
                // For `server { a; }` at offset 0: openBraceIndex is 7 and endIndex is 12. The
                // text is the whole string and the body is ` a; `, the part between the braces.
                String serverText = configText.substring(tokenStart, endIndex + 1);
                String serverBody = configText.substring(openBraceIndex + 1, endIndex);

                // The flags are computed over the full server text, so `location` lines inside
                // nested blocks also set them.
                boolean hasLocationApi = LOCATION_API_PATTERN.matcher(serverText).find();
                boolean hasLocationBuild = LOCATION_BUILD_PATTERN.matcher(serverText).find();
                boolean hasProxyWeaverGateway = PROXY_WEAVER_GATEWAY_PATTERN.matcher(serverText).find();
                // This check looks only at the body and is delegated to NginxTextPatchUtil.
                boolean hasOldOptions204 = NginxTextPatchUtil.hasOldOptions204Block(serverBody);
                boolean hasListen443 = LISTEN_443_PATTERN.matcher(serverText).find();
                boolean hasProxyToLocal10600 = PROXY_LOCAL_10600_PATTERN.matcher(serverText).find();
                // One entry is added per listen directive that contains digits; see
                // parseListenPorts.
                List<Integer> listenPorts = parseListenPorts(serverText);

                blocks.add(new NginxServerBlock(
                        tokenStart,
                        openBraceIndex,
                        endIndex,
                        serverText,
                        serverBody,
                        hasLocationApi,
                        hasLocationBuild,
                        hasProxyWeaverGateway,
                        hasOldOptions204,
                        hasListen443,
                        hasProxyToLocal10600,
                        listenPorts
                ));

                // 跳过当前 server 块，避免里面的 location 之类关键字导致误判
                i = endIndex + 1;
                // The jump skipped characters that the state never saw, so it is cleared rather
                // than left in whatever mode the last accepted character set.
                state.reset();
                // The skipped block was balanced, so depth is back at 0 after it.
                braceDepth = 0;
                continue;
            }

            i++;
        }

        return blocks;
    }

    /**
     * 解析文本中的所有顶层 location 块，并返回“标准化路径 -> 块文本”的映射。
     */
    public static Map<String, String> parseLocationBlocks(String configText) {
        // Keys are normalized paths and values are trimmed block texts in source order. A later
        // block with the same key overwrites the text but keeps the first block's position.
        return parseLocationBlocksText(configText);
    }

    /**
     * 向所有业务 server 块内部“按 location 粒度 upsert”写入/替换 location（覆盖同名 location）。
     * <p>
     * 规则：
     * - 同名 location：用新内容原地覆盖
     * - 非同名 location：插入到锚点 location 之前（锚点按：/api -> /），无锚点时追加到 server 块末尾
     * - 新增 location 内部块用 4 空格缩进
     * <p>
     * 若所有目标 server 的内容都没有变化，则本方法返回 existingConfig 原样。
     */
    public static String upsertLocationsIntoBusinessServers(String existingConfig, String newLocationsConfig) {
        // A null or blank config is returned as given, even when there are new locations to add.
        if (StrUtil.isBlank(existingConfig)) {
            return existingConfig;
        }
        // This parse only tests whether the template has any location. The map is built again for
        // each target because upsertLocationsInServerBody removes entries from it while emitting
        // them.
        if (parseLocationBlocksText(newLocationsConfig).isEmpty()) {
            return existingConfig;
        }

        List<NginxServerBlock> servers = parseTopLevelServerBlocks(existingConfig);
        // A non-blank config without any top-level server is treated as an error, not as a no-op.
        if (servers.isEmpty()) {
            throw new IllegalStateException("未找到 server 块，无法写入 location");
        }

        // selectBusinessServers never returns an empty list; it falls back to a single best-scored
        // server.
        List<NginxServerBlock> targets = selectBusinessServers(servers);
        // One separator is used for the whole output: CRLF if it appears anywhere, otherwise LF.
        String lineSeparator = detectLineSeparator(existingConfig);

        // Keyed by server start offset, which rebuildConfigWithUpdatedServerBodies uses to find
        // each replacement.
        Map<Integer, String> updatedBodies = new LinkedHashMap<Integer, String>();
        for (NginxServerBlock target : targets) {
            Map<String, String> newBlocks = parseLocationBlocksText(newLocationsConfig);
            String updatedBody = upsertLocationsInServerBody(
                    target.getBody(),
                    newBlocks,
                    lineSeparator
            );
            // Only bodies that actually changed are recorded, so re-running the same template on
            // an already updated config leaves updatedBodies empty.
            if (!StrUtil.equals(target.getBody(), updatedBody)) {
                updatedBodies.put(target.getStartIndex(), updatedBody);
            }
        }

        // When nothing changed, the original string instance is returned.
        if (updatedBodies.isEmpty()) {
            return existingConfig;
        }
        return rebuildConfigWithUpdatedServerBodies(existingConfig, servers, updatedBodies);
    }

    /**
     * 等价于 upsertLocationsIntoBusinessServers
     */
    public static String upsertLocationsIntoBusinessServer(String existingConfig, String newLocationsConfig) {
        // Pure delegation with the same arguments and the same result.
        return upsertLocationsIntoBusinessServers(existingConfig, newLocationsConfig);
    }

    /**
     * 给所有“已存在 anchorPath location”的 server 块插入 locationPath（若不存在）。
     *
     * @param existingConfig nginx.conf 全文
     * @param anchorPath    锚点 location（插入到该 location 块之后）；仅会对存在该锚点的 server 生效
     * @param locationPath  需要插入的 location（若该 server 已存在同名 location，则不会重复插入）
     * @param renderer      渲染模板（只对命中的 server 调用）
     */
    public static String insertLocationAfterAnchorInMatchingServers(
            String existingConfig,
            String anchorPath,
            String locationPath,
            ServerLocationRenderer renderer) {
        if (StrUtil.isBlank(existingConfig)) {
            return existingConfig;
        }

        // Servers are parsed from the same text that is rebuilt at the end, so their offsets
        // match.
        List<NginxServerBlock> servers = parseTopLevelServerBlocks(existingConfig);
        // Throws when no server exists, even though a missing anchor in existing servers is only a
        // silent no-op.
        if (servers.isEmpty()) {
            throw new IllegalStateException("未找到 server 块，无法写入 location");
        }

        String lineSeparator = detectLineSeparator(existingConfig);

        // Holds only servers that got a new body, keyed by start offset.
        Map<Integer, String> updatedBodies = new LinkedHashMap<Integer, String>();
        boolean matchedAnchor = false;
        for (NginxServerBlock server : servers) {
            // Servers without the anchor are skipped before the renderer is called, so the
            // renderer only ever sees matching servers.
            if (!hasLocationInServer(server, anchorPath)) {
                continue;
            }
            matchedAnchor = true;
            // A server that already has locationPath still counts as matched, but it gets no
            // change.
            if (hasLocationInServer(server, locationPath)) {
                continue;
            }
            // A null renderer, or a renderer returning null, gives an empty map and therefore the
            // exception just below. This only happens when some anchored server lacks the
            // location.
            String newLocationConfig = renderer == null ? null : renderer.render(server);
            Map<String, String> newBlocks = parseLocationBlocksText(newLocationConfig);
            if (newBlocks.isEmpty()) {
                throw new IllegalArgumentException("新增 location 模板不能为空，anchorPath=" + anchorPath + "，locationPath=" + locationPath);
            }
            // Two or more top-level locations in the rendered text are rejected; nested ones
            // inside the single block are fine.
            if (newBlocks.size() != 1) {
                throw new IllegalArgumentException("insertLocationAfterAnchorInMatchingServers 只支持单个 location 块");
            }
            // The anchor is normalized here because insertLocationAfterAnchor compares it directly
            // with normalized block paths.
            String updatedBody = insertLocationAfterAnchor(
                    server.getBody(),
                    normalizeLocationPath(anchorPath),
                    newBlocks,
                    lineSeparator
            );
            if (!StrUtil.equals(server.getBody(), updatedBody)) {
                updatedBodies.put(server.getStartIndex(), updatedBody);
            }
        }

        // 若完全未命中锚点，认为该服务器不需要此插入
        if (!matchedAnchor || updatedBodies.isEmpty()) {
            // Only changed bodies are in the map, so this returns the input unchanged when every
            // anchored server already has locationPath.
            return existingConfig;
        }

        return rebuildConfigWithUpdatedServerBodies(existingConfig, servers, updatedBodies);
    }

    /**
     * 配置中是否存在指定 location（以“顶层 location”为准）。
     */
    public static boolean hasLocationInAnyServer(String configText, String locationPath) {
        // Null or blank input on either side answers false without parsing.
        if (StrUtil.isBlank(configText) || StrUtil.isBlank(locationPath)) {
            return false;
        }
        List<NginxServerBlock> servers = parseTopLevelServerBlocks(configText);
        if (servers.isEmpty()) {
            return false;
        }
        // Stops at the first server that has the location.
        for (NginxServerBlock server : servers) {
            if (hasLocationInServer(server, locationPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by normalized path against locations directly in the body, so `= /api/`, `^~ /api`
     * and `/api` are all equal. A location nested inside another location is not considered.
     */
    public static boolean hasLocationInServer(NginxServerBlock serverBlock, String locationPath) {
        if (serverBlock == null || StrUtil.isBlank(locationPath)) {
            return false;
        }
        String normalized = normalizeLocationPath(locationPath);
        // The body is parsed again on every call; nothing is cached on the block.
        List<LocationBlock> existingBlocks = parseLocationBlocksInServerBody(serverBlock.getBody());
        for (LocationBlock b : existingBlocks) {
            if (StrUtil.equals(normalized, b.normalizedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在指定 server 内查找某 location 的 root 指令值（未继承 server 的 root）。
     */
    public static String findRootInServerLocation(NginxServerBlock serverBlock, String locationPath) {
        // Only the text of the matching location block is searched, so a server-level root outside
        // it is never returned.
        return findDirectiveInServerLocation(serverBlock, locationPath, "root");
    }

    /**
     * 在指定 server 内查找某 location 的 alias 指令值（若存在）。
     */
    public static String findAliasInServerLocation(NginxServerBlock serverBlock, String locationPath) {
        // Returns null when the location is missing or has no alias line.
        return findDirectiveInServerLocation(serverBlock, locationPath, "alias");
    }

    /**
     * 在指定 server 内查找某 location 的指定指令值。
     *
     * <p>示例：{@code findDirectiveInServerLocation(server, "/api/x", "root")} 返回 {@code html/main}。</p>
     */
    public static String findDirectiveInServerLocation(NginxServerBlock serverBlock, String locationPath, String directiveName) {
        // A null server or blank path gives null rather than throwing.
        if (serverBlock == null || StrUtil.isBlank(locationPath)) {
            return null;
        }
        if (StrUtil.isBlank(directiveName)) {
            return null;
        }
        // The path is normalized the same way as parsed block paths, so a trailing slash or an `=`
        // / `^~` modifier does not matter.
        String normalized = normalizeLocationPath(locationPath);
        List<LocationBlock> existingBlocks = parseLocationBlocksInServerBody(serverBlock.getBody());
        for (LocationBlock b : existingBlocks) {
            if (!StrUtil.equals(normalized, b.normalizedPath)) {
                continue;
            }
            // The first block with that normalized path wins, even if a later block has the same
            // path.
            return extractDirectiveValue(b.fullText, directiveName);
        }
        return null;
    }

    /**
     * Builds a case-insensitive pattern on each call, with the name quoted so regex characters in
     * it stay literal. The value runs up to `;` and may not cross a newline or contain `#`.
     * Example: `    root html/main;` gives `html/main`. The first matching line anywhere in the
     * block text is used, including lines inside nested blocks.
     */
    private static String extractDirectiveValue(String locationBlockText, String directiveName) {
        if (StrUtil.isBlank(locationBlockText)) {
            return null;
        }
        String escapedDirectiveName = Pattern.quote(StrUtil.trim(directiveName));
        Matcher m = Pattern.compile("(?mi)^\\s*" + escapedDirectiveName + "\\s+([^;\\n#]+);").matcher(locationBlockText);
        if (!m.find()) {
            return null;
        }
        // Surrounding quotes are kept; only whitespace is trimmed.
        String value = StrUtil.trim(m.group(1));
        return StrUtil.isBlank(value) ? null : value;
    }

    private static String rebuildServerText(String wholeConfig, NginxServerBlock target, String updatedBody) {
        // The offsets are made relative to the server text. For `server { a; }` at offset 40 with
        // its brace at 47 and end at 52, they become 7 and 12.
        int openBraceOffset = target.getOpenBraceIndex() - target.getStartIndex();
        int closeBraceOffset = target.getEndIndex() - target.getStartIndex();
        String serverText = target.getText();

        // The prefix keeps everything up to and including `{`, such as the server keyword and
        // anything before the brace.
        String prefix = serverText.substring(0, openBraceOffset + 1);
        String suffix = serverText.substring(closeBraceOffset); // 包含 '}'

        // The separator comes from the whole config, not from the body, so CRLF files stay CRLF
        // even when the new body was built with mixed endings.
        String lineSeparator = detectLineSeparator(wholeConfig);
        String body = normalizeLineSeparators(updatedBody, lineSeparator);
        return prefix + body + suffix;
    }

    /**
     * The servers list must be the one parsed from existingConfig, in ascending, non-overlapping
     * order.
     */
    private static String rebuildConfigWithUpdatedServerBodies(String existingConfig, List<NginxServerBlock> servers, Map<Integer, String> updatedBodies) {
        // 自底向上替换，避免索引偏移影响
        String updatedConfig = existingConfig;
        // Going from the last server to the first means each splice only changes text after the
        // offsets still to be used, so earlier start and end indices stay valid.
        for (int i = servers.size() - 1; i >= 0; i--) {
            NginxServerBlock server = servers.get(i);
            // Servers without an entry keep their original text byte for byte.
            String updatedBody = updatedBodies.get(server.getStartIndex());
            if (updatedBody == null) {
                continue;
            }
            // existingConfig is passed only for line-separator detection; the server text comes
            // from the parsed block.
            String updatedServerText = rebuildServerText(existingConfig, server, updatedBody);
            // Replaces the range from the server keyword through its closing brace, both
            // inclusive.
            updatedConfig = updatedConfig.substring(0, server.getStartIndex())
                    + updatedServerText
                    + updatedConfig.substring(server.getEndIndex() + 1);
        }
        return updatedConfig;
    }

    /**
     * 选择所有业务 server 块（用于插入各 location）。
     *
     * <p>规则：
     * <ul>
     *   <li>选择命中任一业务特征的 server（/api、/build、proxy_pass weaver-gateway、old options 204、listen 10600/20600）；</li>
     *   <li>443 且代理到本地 10600、又无业务 location 的 server 不选。</li>
     * </ul>
     */
    private static List<NginxServerBlock> selectBusinessServers(List<NginxServerBlock> servers) {
        // Public callers already throw on an empty list first, so this only guards direct misuse.
        if (servers == null || servers.isEmpty()) {
            throw new IllegalArgumentException("servers 不能为空");
        }

        List<NginxServerBlock> matchedServers = new ArrayList<NginxServerBlock>();
        for (NginxServerBlock server : servers) {
            if (isBusinessServer(server)) {
                matchedServers.add(server);
            }
        }
        // Every business server becomes a target, so one call can change several servers.
        if (!matchedServers.isEmpty()) {
            return matchedServers;
        }

        // 如果找不到明确业务 server，退化为选择“最优 server”（最多 1 个）
        return Collections.singletonList(selectBestServer(servers));
    }

    /**
     * Ties keep the earliest server, because only a strictly greater score replaces the current
     * best.
     */
    private static NginxServerBlock selectBestServer(List<NginxServerBlock> servers) {
        int bestScore = Integer.MIN_VALUE;
        NginxServerBlock best = null;
        for (NginxServerBlock b : servers) {
            int score = scoreServerBlock(b);
            // The `best == null` test makes the first element the starting candidate whatever its
            // score.
            if (best == null || score > bestScore) {
                best = b;
                bestScore = score;
            }
        }
        return best == null ? servers.get(0) : best;
    }

    /**
     * A server with any one of the six listed features counts, unless the 443 exclusion below
     * applies first.
     */
    private static boolean isBusinessServer(NginxServerBlock server) {
        if (server == null) {
            return false;
        }
        // This exclusion wins even if the server has the old OPTIONS 204 block or listens on
        // 10600/20600.
        if (server.isHasListen443() && server.isHasProxyToLocal10600()
                && !server.isHasLocationApi() && !server.isHasProxyWeaverGateway() && !server.isHasLocationBuild()) {
            // “443 + proxy_pass http://127.0.0.1:10600” 且无业务特征的 server 不视为业务 server
            return false;
        }
        return server.isHasLocationApi()
                || server.isHasLocationBuild()
                || server.isHasProxyWeaverGateway()
                || server.isHasOldOptions204()
                || server.getListenPorts().contains(10600)
                || server.getListenPorts().contains(20600);
    }

    /**
     * This is only reached when no server passed isBusinessServer. Every non-excluded server then
     * has all six features false and scores 200 without listen 443, or -50 with it. So the first
     * non-443 server is picked, then the first 443 server, and excluded servers last.
     */
    private static int scoreServerBlock(NginxServerBlock b) {
        if (b == null) {
            return Integer.MIN_VALUE;
        }
        // Returns -1 << 30, which is -1073741824, far below the lowest other score of -50.
        if (b.isHasListen443() && b.isHasProxyToLocal10600()
                && !b.isHasLocationApi() && !b.isHasProxyWeaverGateway() && !b.isHasLocationBuild()) {
            // “443 + proxy_pass http://127.0.0.1:10600” 且无业务特征的 server 不视为业务 server
            return -1 << 30;
        }
        int score = 0;
        if (b.isHasLocationApi()) score += 10000;
        if (b.isHasLocationBuild()) score += 8000;
        if (b.isHasProxyWeaverGateway()) score += 5000;
        if (b.isHasOldOptions204()) score += 2000;
        // Example: a server with `/api` and listen 443 scores 10000 - 50 = 9950; a plain `listen
        // 80` server scores 200.
        if (!b.isHasListen443()) score += 200;
        else score -= 50;
        if (b.getListenPorts().contains(10600) || b.getListenPorts().contains(20600)) score += 300;
        return score;
    }

    /**
     * Takes each listen value up to `;`, a newline or `#`, then keeps its first run of digits.
     * `listen 80 default_server;` gives 80, and `listen [::]:443 ssl;` gives 443. Values without
     * digits are skipped.
     */
    private static List<Integer> parseListenPorts(String serverText) {
        List<Integer> ports = new ArrayList<Integer>();
        if (StrUtil.isBlank(serverText)) {
            return ports;
        }
        Matcher m = LISTEN_PORT_PATTERN.matcher(serverText);
        while (m.find()) {
            String part = StrUtil.trim(m.group(1));
            if (StrUtil.isBlank(part)) {
                continue;
            }
            String digits = extractFirstNumber(part);
            if (StrUtil.isBlank(digits)) {
                continue;
            }
            try {
                // A digit run too long for int throws NumberFormatException, which is swallowed so
                // that the directive is simply left out.
                ports.add(Integer.parseInt(digits));
            } catch (Exception ignored) {
            }
        }
        return ports;
    }

    /**
     * Returns the first maximal run of ASCII digits, or null if there is none. For `8080 ssl` it
     * scans 4 digits and returns `8080`.
     */
    private static String extractFirstNumber(String text) {
        if (StrUtil.isBlank(text)) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                int j = i + 1;
                while (j < text.length()) {
                    char cj = text.charAt(j);
                    if (cj < '0' || cj > '9') {
                        break;
                    }
                    j++;
                }
                return text.substring(i, j);
            }
        }
        return null;
    }

    /**
     * Walks the existing top-level locations in order and copies the text between them. Same-path
     * blocks are replaced in place and new paths are inserted before the anchor; the trailing text
     * is kept, and new blocks go at the end when there is no anchor. It removes entries from
     * newBlocks as it emits them, so the caller must pass a map it does not reuse.
     */
    private static String upsertLocationsInServerBody(String serverBody, Map<String, String> newBlocks, String lineSeparator) {
        if (StrUtil.isBlank(serverBody) || newBlocks == null || newBlocks.isEmpty()) {
            return serverBody;
        }

        // The indent of the first `location` line in the body is reused for every inserted or
        // replaced block.
        String locationIndent = detectLocationIndent(serverBody);

        List<LocationBlock> existing = parseLocationBlocksInServerBody(serverBody);
        // Duplicate normalized paths in the body collapse into one entry here.
        Set<String> existingPaths = new LinkedHashSet<String>();
        for (LocationBlock b : existing) {
            existingPaths.add(b.normalizedPath);
        }

        // 需要“新增插入”的 location（已存在的 location 优先原地替换）
        Set<String> insertPaths = new LinkedHashSet<String>();
        // Template order is kept, so new blocks are inserted in the order they appear in
        // newLocationsConfig.
        for (String p : newBlocks.keySet()) {
            if (!existingPaths.contains(p)) {
                insertPaths.add(p);
            }
        }
        // /api/file/visitstatic 不原地替换：旧块总是删除，新块随其它新增 location 一起插入
        if (newBlocks.containsKey("/api/file/visitstatic")) {
            // Added even when the body already has it; its old block is dropped in the loop below
            // and the new one is emitted along with the other insertions.
            insertPaths.add("/api/file/visitstatic");
        }

        Set<String> replacePaths = new LinkedHashSet<String>();
        for (String p : newBlocks.keySet()) {
            // Only paths that already exist are replaced in place; this set and insertPaths do not
            // overlap.
            if (existingPaths.contains(p) && !StrUtil.equals(p, "/api/file/visitstatic")) {
                replacePaths.add(p);
            }
        }

        // 插入锚点：优先 /api，其次 /，否则追加到 body 末尾
        String anchorPath = null;
        // The anchor must normalize to exactly `/api`; a body that only has `/api/x` falls back to
        // `/` or to appending at the end.
        if (existingPaths.contains("/api")) {
            anchorPath = "/api";
        } else if (existingPaths.contains("/")) {
            anchorPath = "/";
        }

        StringBuilder out = new StringBuilder(serverBody.length() + 512);
        // lastEnd is the body offset just past the last block copied or dropped, so each gap
        // between blocks is emitted exactly once.
        int lastEnd = 0;
        boolean inserted = false;

        for (LocationBlock loc : existing) {
            // The gap holds whatever lies between blocks, such as directives, comments and the
            // current block's leading indentation.
            String before = serverBody.substring(lastEnd, loc.startIndex);

            // 已存在的 /api/file/visitstatic 块直接删除，稍后重新插入
            if (StrUtil.equals(loc.normalizedPath, "/api/file/visitstatic")
                    && newBlocks.containsKey("/api/file/visitstatic")) {
                // The gap before the dropped block is kept, so its indentation and line break
                // remain in the output.
                out.append(before);
                lastEnd = loc.endExclusive;
                continue;
            }

            // 在锚点 location 之前插入新 location
            if (!inserted && StrUtil.isNotBlank(anchorPath) && StrUtil.equals(loc.normalizedPath, anchorPath)) {
                // New blocks go after the gap and before the anchor's own text. `before` is
                // cleared so the gap is not written a second time just below.
                out.append(before);
                appendInsertBlocks(out, insertPaths, newBlocks, locationIndent, lineSeparator);
                inserted = true;
                before = "";
            }

            // 命中同名 location：直接替换为新模板（相当于先删后加）
            if (replacePaths.contains(loc.normalizedPath) && newBlocks.containsKey(loc.normalizedPath)) {
                // If two body blocks share a path, only the first is replaced: the template entry
                // is removed below, so the second one falls to the else branch and keeps its
                // original text.
                out.append(before);
                // The template is re-indented to the body's location indent; its own indentation
                // is discarded.
                out.append(indentLocationBlock(newBlocks.get(loc.normalizedPath), locationIndent, lineSeparator));
                // 替换后补一个换行
                out.append(lineSeparator);
                // 避免后续重复插入
                newBlocks.remove(loc.normalizedPath);
            } else {
                out.append(before);
                out.append(loc.fullText);
            }
            // Moves the cursor past the whole block, whether it was copied or replaced.
            lastEnd = loc.endExclusive;
        }

        // 输出剩余内容（包含最后一个 location 后的内容，如 if 块等）
        String remaining = serverBody.substring(lastEnd);
        // Text after the last location is always kept, so non-location directives after it
        // survive.
        out.append(remaining);

        // 未找到锚点：直接追加到 body 末尾
        if (!inserted && !insertPaths.isEmpty()) {
            // Makes sure appended blocks start on a new line. After them come two separators and
            // then the server's closing `}`.
            if (!endsWithLineSeparator(out, lineSeparator)) {
                out.append(lineSeparator);
            }
            appendInsertBlocks(out, insertPaths, newBlocks, locationIndent, lineSeparator);
        }

        return out.toString();
    }

    /**
     * Copies each top-level block through its closing brace and puts the single new block right
     * after the first block whose path equals the anchor. It returns the body unchanged if the new
     * path already exists, and throws if there are no locations or no anchor.
     */
    private static String insertLocationAfterAnchor(String serverBody, String normalizedAnchorPath, Map<String, String> newBlocks, String lineSeparator) {
        if (StrUtil.isBlank(serverBody) || StrUtil.isBlank(normalizedAnchorPath) || newBlocks == null || newBlocks.isEmpty()) {
            return serverBody;
        }
        List<LocationBlock> existing = parseLocationBlocksInServerBody(serverBody);
        if (existing.isEmpty()) {
            throw new IllegalStateException("业务 server 块中未找到任何 location，无法按锚点插入");
        }

        // Only the first key is used; the caller has already required exactly one entry.
        String newLocationPath = newBlocks.keySet().iterator().next();
        // 若已存在同名 location，直接保持原样（本方法定位为“缺失时插入”）
        for (LocationBlock block : existing) {
            if (StrUtil.equals(newLocationPath, block.normalizedPath)) {
                return serverBody;
            }
        }

        String locationIndent = detectLocationIndent(serverBody);
        StringBuilder out = new StringBuilder(serverBody.length() + 256);
        int lastEnd = 0;
        boolean inserted = false;

        for (LocationBlock block : existing) {
            // Copies the gap before the block plus the block itself, up to and including its `}`.
            out.append(serverBody, lastEnd, block.endExclusive);
            if (!inserted && StrUtil.equals(normalizedAnchorPath, block.normalizedPath)) {
                // The builder ends with the block's `}` here, so a separator is always added
                // before the new block.
                if (!endsWithLineSeparator(out, lineSeparator)) {
                    out.append(lineSeparator);
                }
                out.append(indentLocationBlock(newBlocks.get(newLocationPath), locationIndent, lineSeparator));
                // The original text after the anchor follows, usually its own line break and
                // indentation, so one blank line ends up between the new block and the next
                // location.
                out.append(lineSeparator).append(lineSeparator);
                inserted = true;
            }
            lastEnd = block.endExclusive;
        }

        out.append(serverBody.substring(lastEnd));
        // The exception comes after the output was built, so no partial result ever leaks out.
        if (!inserted) {
            throw new IllegalStateException("未找到锚点 location：" + normalizedAnchorPath);
        }
        return out.toString();
    }

    /**
     * Emits each path in insertion order, re-indented and followed by two separators, and removes
     * it from newBlocks. A blank template is skipped without changing `first`.
     */
    private static void appendInsertBlocks(StringBuilder out, Set<String> insertPaths, Map<String, String> newBlocks, String locationIndent, String lineSeparator) {
        if (out == null || insertPaths == null || insertPaths.isEmpty() || newBlocks == null) {
            return;
        }
        boolean first = true;
        for (String path : insertPaths) {
            String block = newBlocks.get(path);
            if (StrUtil.isBlank(block)) {
                continue;
            }
            // The first block needs no separator check because callers place it right after a gap
            // or after a separator they added.
            if (!first) {
                // 两段新增之间确保换行
                if (!endsWithLineSeparator(out, lineSeparator)) {
                    out.append(lineSeparator);
                }
            }
            out.append(indentLocationBlock(block, locationIndent, lineSeparator));
            out.append(lineSeparator).append(lineSeparator);
            newBlocks.remove(path);
            first = false;
        }
    }

    private static boolean endsWithLineSeparator(StringBuilder sb, String lineSeparator) {
        // An empty builder counts as already ending a line, so nothing is put before the first
        // output.
        if (sb == null || sb.length() == 0) {
            return true;
        }
        // When the builder is shorter than the separator, the whole builder is compared and cannot
        // be equal.
        String tail = sb.length() >= lineSeparator.length() ? sb.substring(sb.length() - lineSeparator.length()) : sb.toString();
        return StrUtil.equals(tail, lineSeparator);
    }

    /**
     * Trims the block, splits it on any line ending and drops blank lines. Lines starting with
     * `location ` or equal to `}` get baseIndent; every other line gets baseIndent plus four
     * spaces, whatever its nesting. Example with base of four spaces: `location /x {`, `proxy_pass
     * a;`, `}` become lines indented 4, 8 and 4. No trailing separator is added.
     */
    private static String indentLocationBlock(String rawBlock, String baseIndent, String lineSeparator) {
        if (StrUtil.isBlank(rawBlock)) {
            return rawBlock;
        }
        // 内部块使用 4 空格缩进（相对 location 行缩进）
        String innerIndent = baseIndent + "    ";
        String normalized = rawBlock.trim(); // 去掉前后多余换行，避免大量空行
        String[] lines = normalized.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        StringBuilder sb = new StringBuilder(normalized.length() + 32);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty()) {
                // 跳过空行（模板里自带的空行不再输出）
                continue;
            }
            boolean isFirst = sb.length() == 0;
            if (!isFirst) {
                sb.append(lineSeparator);
            }
            // 块首行与块末行使用 baseIndent；内部行使用 innerIndent
            if (trimmed.startsWith("location ") || StrUtil.equals(trimmed, "}")) {
                sb.append(baseIndent).append(trimmed);
            } else {
                sb.append(innerIndent).append(trimmed);
            }
        }
        return sb.toString();
    }

    /**
     * A blank body gives four spaces, and a body with no `location` line gives eight. Otherwise
     * the spaces and tabs before the first `location` line are used. A commented-out `# location`
     * line does not count, since `#` is not allowed in the indent group.
     */
    private static String detectLocationIndent(String serverBody) {
        if (StrUtil.isBlank(serverBody)) {
            return "    ";
        }
        Matcher m = Pattern.compile("(?m)^([ \\t]*)location\\s+").matcher(serverBody);
        if (m.find()) {
            String indent = m.group(1);
            return indent == null ? "    " : indent;
        }
        // 兜底：8 空格
        return "        ";
    }

    /**
     * Uses the same depth-0 scan as the server parser, but for `location`. Offsets are relative to
     * serverBody, and each fullText is kept untrimmed so the caller can copy it back exactly.
     */
    private static List<LocationBlock> parseLocationBlocksInServerBody(String serverBody) {
        List<LocationBlock> blocks = new ArrayList<LocationBlock>();
        if (StrUtil.isBlank(serverBody)) {
            return blocks;
        }
        ScannerState state = new ScannerState();
        int braceDepth = 0;
        int i = 0;
        while (i < serverBody.length()) {
            char c = serverBody.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                i++;
                continue;
            }
            if (c == '{') {
                braceDepth++;
                i++;
                continue;
            }
            if (c == '}') {
                braceDepth = Math.max(0, braceDepth - 1);
                i++;
                continue;
            }

            // body 内部的顶层 location（braceDepth == 0）
            if (braceDepth == 0 && isWordTokenAt(serverBody, i, "location")) {
                int start = i;
                int openBrace = findNextOpenBrace(serverBody, start + "location".length(), state);
                if (openBrace < 0) {
                    i++;
                    continue;
                }
                // location 路径在 location 与 { 之间
                String path = serverBody.substring(start + "location".length(), openBrace).trim();
                int endBrace = findMatchingBrace(serverBody, openBrace);
                if (endBrace < 0) {
                    // An unclosed location stops the scan; the blocks found before it are still
                    // returned.
                    break;
                }
                int endExclusive = endBrace + 1;
                String full = serverBody.substring(start, endExclusive);
                blocks.add(new LocationBlock(start, endExclusive, normalizeLocationPath(path), full));
                // Jumping past the block keeps nested `location` keywords out of the result.
                i = endExclusive;
                state.reset();
                braceDepth = 0;
                continue;
            }
            i++;
        }
        return blocks;
    }

    /**
     * Same scan as parseLocationBlocksInServerBody, but it returns trimmed texts keyed by
     * normalized path, so later duplicates overwrite earlier ones.
     */
    private static Map<String, String> parseLocationBlocksText(String config) {
        Map<String, String> blocks = new LinkedHashMap<String, String>();
        if (StrUtil.isBlank(config)) {
            return blocks;
        }

        ScannerState state = new ScannerState();
        int braceDepth = 0;
        int i = 0;
        while (i < config.length()) {
            char c = config.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                i++;
                continue;
            }
            if (c == '{') {
                braceDepth++;
                i++;
                continue;
            }
            if (c == '}') {
                braceDepth = Math.max(0, braceDepth - 1);
                i++;
                continue;
            }
            if (braceDepth == 0 && isWordTokenAt(config, i, "location")) {
                int start = i;
                int openBrace = findNextOpenBrace(config, start + "location".length(), state);
                if (openBrace < 0) {
                    i++;
                    continue;
                }
                String path = config.substring(start + "location".length(), openBrace).trim();
                int endBrace = findMatchingBrace(config, openBrace);
                if (endBrace < 0) {
                    break;
                }
                int endExclusive = endBrace + 1;
                String full = config.substring(start, endExclusive).trim();
                blocks.put(normalizeLocationPath(path), full);
                i = endExclusive;
                state.reset();
                braceDepth = 0;
                continue;
            }
            i++;
        }
        return blocks;
    }

    /**
     * Strips one leading `=` or `^~`, adds a leading slash and drops one trailing slash. Examples:
     * `= /api/` gives `/api`, `^~ static/` gives `/static`, `/` stays `/`, and `~* \.php$` is
     * returned as written. A null path gives null, and blank gives an empty string.
     */
    private static String normalizeLocationPath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        // 去掉前缀，便于按 path 做“覆盖合并”
        if (trimmed.startsWith("=")) {
            trimmed = trimmed.substring(1).trim();
        } else if (trimmed.startsWith("^~")) {
            trimmed = trimmed.substring(2).trim();
        }
        // 正则 location（~、~*）不做路径归一化
        if (trimmed.startsWith("~")) {
            return trimmed;
        }
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        // 去掉末尾 /（保留根路径 "/"）
        if (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Matches the token case-insensitively and needs a non-word character, or the text edge, on
     * both sides. `my_server` does not match `server`, but `server-x` does, because `-` is not a
     * word character.
     */
    private static boolean isWordTokenAt(String text, int index, String token) {
        if (text == null || token == null) {
            return false;
        }
        int end = index + token.length();
        if (index < 0 || end > text.length()) {
            return false;
        }
        if (!text.regionMatches(true, index, token, 0, token.length())) {
            return false;
        }
        char before = index > 0 ? text.charAt(index - 1) : '\0';
        char after = end < text.length() ? text.charAt(end) : '\0';
        return !isWordChar(before) && !isWordChar(after);
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * Works on a copy of the caller's state so that the main scan position and mode are untouched.
     * It does not stop at `;`, so it returns the first effective `{` anywhere after fromIndex, or
     * -1.
     */
    private static int findNextOpenBrace(String text, int fromIndex, ScannerState sharedState) {
        if (text == null || fromIndex < 0 || fromIndex >= text.length()) {
            return -1;
        }
        ScannerState state = sharedState == null ? new ScannerState() : sharedState.copy();
        for (int i = fromIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                continue;
            }
            if (c == '{') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts depth counting at the given brace and returns the `}` that brings it back to zero.
     * For `{a{b}c}` from 0 it returns 6. Returns -1 if the index is not a `{` or the block never
     * closes.
     */
    private static int findMatchingBrace(String text, int openBraceIndex) {
        if (text == null || openBraceIndex < 0 || openBraceIndex >= text.length() || text.charAt(openBraceIndex) != '{') {
            return -1;
        }
        // A fresh state means the scan assumes the opening brace is not inside a quote or comment.
        ScannerState state = new ScannerState();
        int depth = 0;
        for (int i = openBraceIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String detectLineSeparator(String text) {
        if (text == null) {
            return "\n";
        }
        // One CRLF anywhere makes CRLF the separator for all generated text, even in a file with
        // mixed line endings.
        if (text.contains("\r\n")) {
            return "\r\n";
        }
        return "\n";
    }

    private static String normalizeLineSeparators(String text, String lineSeparator) {
        if (text == null) {
            return null;
        }
        // A lone CR is converted too, so it becomes a full separator in the output.
        String normalized = text.replace("\r\n", "\n").replace("\r", "\n");
        if ("\n".equals(lineSeparator)) {
            return normalized;
        }
        return normalized.replace("\n", lineSeparator);
    }

    /**
     * location 块信息（只用于文本拼接）。
     */
    private static class LocationBlock {
        /**
         * Offset of the `l` in `location`, relative to the string the block was parsed from.
         */
        private final int startIndex;
        /**
         * One past the closing brace, so substring(startIndex, endExclusive) gives back fullText.
         */
        private final int endExclusive;
        /**
         * Result of normalizeLocationPath, which is the key used for every comparison.
         */
        private final String normalizedPath;
        private final String fullText;

        private LocationBlock(int startIndex, int endExclusive, String normalizedPath, String fullText) {
            this.startIndex = startIndex;
            this.endExclusive = endExclusive;
            this.normalizedPath = normalizedPath;
            this.fullText = fullText;
        }
    }

    /**
     * 字符扫描状态：用于跳过字符串与单行注释。
     */
    private static class ScannerState {
        private boolean inSingleQuote;
        private boolean inDoubleQuote;
        /**
         * Set on `#` outside quotes and cleared by CR or LF.
         */
        private boolean inLineComment;

        void reset() {
            inSingleQuote = false;
            inDoubleQuote = false;
            inLineComment = false;
        }

        /**
         * An independent snapshot, so look-ahead scans can advance it without changing the
         * caller's state.
         */
        ScannerState copy() {
            ScannerState s = new ScannerState();
            s.inSingleQuote = this.inSingleQuote;
            s.inDoubleQuote = this.inDoubleQuote;
            s.inLineComment = this.inLineComment;
            return s;
        }

        /**
         * Inside a comment everything is ignored until a line end. A `#` inside quotes is literal,
         * and each quote kind toggles only when the other kind is not open.
         */
        void accept(char c) {
            if (inLineComment) {
                if (c == '\n' || c == '\r') {
                    inLineComment = false;
                }
                return;
            }
            if (!inSingleQuote && !inDoubleQuote && c == '#') {
                inLineComment = true;
                return;
            }
            if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;
                return;
            }
            if (c == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote;
            }
        }

        /**
         * True only outside comments and both quote kinds; this is the one test the scanners use
         * before they look at braces or keywords.
         */
        boolean isEffectiveChar() {
            return !inLineComment && !inSingleQuote && !inDoubleQuote;
        }
    }

    /**
     * 渲染 server 级 location 模板，允许访问当前 server 的文本形态。
     */
    public interface ServerLocationRenderer {
        /**
         * The returned text is parsed as location config. Null, or text without a top-level
         * location, makes the caller throw, and it must hold exactly one top-level location.
         */
        String render(NginxServerBlock server);
    }
}
