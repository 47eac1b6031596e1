/*
 * Checks and reformats text that must consist only of nginx location blocks, and rejects anything
 * else with IllegalArgumentException. normalize first checks brace balance over the whole text,
 * then walks the blocks with a regex and requires only whitespace before, between and after them.
 * Each block's path is checked, and each directive line must use a whitelisted static-file
 * directive, with extra argument checks for try_files and add_header. Accepted blocks are written
 * out with a four-space location line and eight-space directives; all members are static, and no
 * state is kept between calls.
 */
package hotswap.nginx.text;

import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将 UI 临时配置中的 location 块规范化为统一格式。
 *
 * <p>该类本身不做文件落盘，只负责把一段用户输入的多段 location 文本抽取出来、
 * 校验结构，再输出稳定缩进后的文本。</p>
 */
public final class NginxLocationBlockNormalizer {
	/**
	 * 匹配 nginx `location ... { ... }` 块。
	 */
	private static final Pattern LOCATION_BLOCK_PATTERN = Pattern.compile(
					"\\s*location\\s+([^{]+?)\\s*\\{([^}]*)\\}", Pattern.DOTALL);

	/**
	 * 校验块内每一行是否至少具有合法的指令形态。
	 */
	private static final Pattern VALID_DIRECTIVE_PATTERN = Pattern.compile(
					"^\\s*[a-zA-Z_]+.*?;\\s*$");
	/**
	 * The greedy group 2 takes everything up to the last semicolon. So "expires 1d; index a.html;"
	 * yields the arguments " 1d; index a.html", and validateStaticDirective rejects it as two
	 * directives.
	 */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^\\s*([a-zA-Z_]+)\\b(.*);\\s*$");
	/**
	 * Accepts only absolute paths made of letters, digits, dot, underscore, slash and hyphen that
	 * end in a listed static extension, so "/index.html" passes while "/api" or "/a.php" fail.
	 */
	private static final Pattern STATIC_TRY_FILE_PATH_PATTERN = Pattern.compile(
					"^/[A-Za-z0-9._/-]+\\.(html|htm|js|css|png|jpg|jpeg|gif|svg|ico|json|txt|woff|woff2|ttf|eot|map)$",
					Pattern.CASE_INSENSITIVE);
	private static final Set<String> ALLOWED_STATIC_DIRECTIVES = Collections.unmodifiableSet(
					new HashSet<>(Arrays.asList("try_files", "index", "expires", "add_header",
									"default_type", "charset", "log_not_found", "gzip_static", "etag",
									"if_modified_since")));

	private NginxLocationBlockNormalizer() {
	}

	/**
	 * 将输入配置中的 location 块拆解后重新拼装为标准文本。
	 */
	public static String normalize(String nginxConfigContent) {
		if (StrUtil.isBlank(nginxConfigContent)) {
			throw new IllegalArgumentException("nginx 配置内容不能为空");
		}

		// The brace check runs first, so unbalanced input fails with a brace message before any
		// block-level error can be reported.
		validateBraceBalance(nginxConfigContent);
		StringBuilder formattedConfig = new StringBuilder();
		// The block regex excludes '}' from the body, so a nested block would end at its first
		// closing brace and leave stray text, which ensureOnlyWhitespace then rejects.
		Matcher matcher = LOCATION_BLOCK_PATTERN.matcher(nginxConfigContent);
		boolean foundLocation = false;
		int locationCount = 0;
		// cursor 用于确保 location 之间除空白外不能混入其它 nginx 语句。
		int cursor = 0;

		while (matcher.find()) {
			// Text skipped by find() between blocks is checked here, so leftovers such as a stray
			// "root /x;" cannot be dropped from the output without notice.
			ensureOnlyWhitespace(nginxConfigContent.substring(cursor, matcher.start()));
			foundLocation = true;
			locationCount++;
			String path = matcher.group(1).trim();
			String blockContent = matcher.group(2);
			// The path is checked before the body, so a block with a bad path and a bad body
			// reports the path error.
			validateLocationPath(path, locationCount);
			validateLocationBlock(blockContent, path, locationCount);
			formattedConfig.append("    location ")
							.append(normalizePath(path))
							.append(" {\n");
			formattedConfig.append(formatLocationBlock(blockContent));
			formattedConfig.append("    }\n\n");
			cursor = matcher.end();
		}

		// After the loop this checks the tail after the last block; with no match at all, cursor
		// is 0 and the whole input is checked, so non-blank text without a block fails here before
		// reaching the foundLocation check.
		ensureOnlyWhitespace(nginxConfigContent.substring(Math.min(cursor, nginxConfigContent.length())));

		if (!foundLocation) {
			throw new IllegalArgumentException("配置必须包含至少一个有效的location块");
		}

		return formattedConfig.toString();
	}

	/**
	 * 粗粒度校验大括号是否成对。
	 */
	private static void validateBraceBalance(String nginxConfigContent) {
		int openBraces = 0;
		// The order of characters matters, not just the totals: "}{" has one of each, but the
		// counter drops to -1 at the first character and is rejected.
		for (char c : nginxConfigContent.toCharArray()) {
			// 利用计数器替代语法树，足够覆盖当前 location 块文本的基础防呆。
			if (c == '{') {
				openBraces++;
			}
			if (c == '}') {
				openBraces--;
			}
			if (openBraces < 0) {
				throw new IllegalArgumentException("配置文件中存在多余的右大括号 '}'");
			}
		}
		if (openBraces > 0) {
			throw new IllegalArgumentException("配置文件中存在未闭合的左大括号 '{'");
		}
	}

	/**
	 * 除 location 块之间的空白外，不允许存在其它内容。
	 */
	private static void ensureOnlyWhitespace(String text) {
		if (StrUtil.isBlank(text)) {
			return;
		}
		String trimmed = text.trim();
		// The checks run from most to least specific, so a leftover fragment is reported as a
		// malformed location, then as an incomplete block, then as plain illegal content.
		if (trimmed.contains("location")) {
			throw new IllegalArgumentException("发现格式不正确的location块配置:\n" + trimmed);
		}
		if (trimmed.contains("{") || trimmed.contains("}")) {
			throw new IllegalArgumentException("发现不完整的配置块:\n" + trimmed);
		}
		throw new IllegalArgumentException("发现 location 之外的非法内容:\n" + trimmed);
	}

	/**
	 * 对单个 location 块进行逐行语法校验。
	 */
	private static void validateLocationBlock(String blockContent, String path, int locationIndex) {
		if (StrUtil.isBlank(blockContent)) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 配置内容不能为空", locationIndex, path));
		}

		// Splitting on "\n" still handles CRLF input, because the trailing "\r" is removed by each
		// line's trim. Line numbers count from the block's first non-blank line, not from the
		// start of the input.
		String[] lines = blockContent.trim().split("\n");
		int lineNum = 1;
		boolean hasValidDirective = false;

		for (String line : lines) {
			String trimmedLine = line.trim();

			// 空行和注释先放过，不参与结构校验。
			if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
				lineNum++;
				continue;
			}

			// 只接受平铺的 location 文本，不支持在块内继续嵌套 location。
			if (trimmedLine.contains("location")) {
				throw new IllegalArgumentException(
								String.format("Location块 #%d (%s): 第%d行不允许嵌套location配置: %s", locationIndex,
												path, lineNum, trimmedLine));
			}

			// nginx 指令必须以分号结束，这里不补、直接报错。
			if (!trimmedLine.endsWith(";")) {
				throw new IllegalArgumentException(
								String.format("Location块 #%d (%s): 第%d行缺少分号结尾: %s", locationIndex, path,
												lineNum, trimmedLine));
			}

			// 每行需符合基本的指令形态。
			if (!VALID_DIRECTIVE_PATTERN.matcher(trimmedLine).matches()) {
				throw new IllegalArgumentException(String.format("Location块 #%d (%s): 第%d行指令格式不正确: %s",
								locationIndex, path, lineNum, trimmedLine));
			}
			validateStaticDirective(trimmedLine, path, locationIndex, lineNum);

			hasValidDirective = true;
			lineNum++;
		}

		if (!hasValidDirective) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 必须包含至少一个有效的指令", locationIndex, path));
		}
	}

	/**
	 * location 路径会被直接拼进 nginx 配置，这里先限制形态和字符集。
	 */
	private static void validateLocationPath(String path, int locationIndex) {
		// The captured path is everything between "location" and "{", so modifier forms such as "=
		// /a" or "~ \.js" fail the leading-slash check below and are never accepted.
		if (StrUtil.isBlank(path)) {
			throw new IllegalArgumentException(String.format("Location块 #%d: 路径不能为空", locationIndex));
		}

		String trimmedPath = path.trim();
		if (!trimmedPath.startsWith("/")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d: 路径必须以/开头，当前路径: %s", locationIndex, path));
		}

		if ("/".equals(trimmedPath)) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d: UI同步不允许修改根location", locationIndex));
		}

		if (trimmedPath.contains("..")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d: 路径不能包含'..'，当前路径: %s", locationIndex, path));
		}

		if (trimmedPath.contains("//")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d: 路径不能包含连续的//，当前路径: %s", locationIndex, path));
		}

		if (trimmedPath.matches(".*[<>\"'|\\\\]+.*")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d: 路径包含非法字符，当前路径: %s", locationIndex, path));
		}

		// Whitespace, braces and semicolons are rejected because the path is written back verbatim
		// between "location " and " {", where any of them would change how nginx parses the line.
		if (trimmedPath.matches(".*[\\s{};]+.*")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d: 路径不能包含空白或配置分隔符，当前路径: %s",
											locationIndex, path));
		}
	}

	/**
	 * 只允许静态资源相关指令，并对 try_files 与 add_header 的参数做额外校验。
	 */
	private static void validateStaticDirective(String trimmedLine, String path, int locationIndex,
					int lineNum) {
		Matcher matcher = DIRECTIVE_PATTERN.matcher(trimmedLine);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行指令格式不正确: %s", locationIndex, path,
											lineNum, trimmedLine));
		}
		// The name is lower-cased before the whitelist check, so "Expires" and "expires" are
		// treated alike; the original casing is still what formatLocationBlock writes out.
		String directiveName = matcher.group(1).toLowerCase(Locale.ROOT);
		String directiveArguments = matcher.group(2);
		if (directiveArguments != null && directiveArguments.contains(";")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行只允许包含一条指令: %s", locationIndex, path,
											lineNum, trimmedLine));
		}
		if (!ALLOWED_STATIC_DIRECTIVES.contains(directiveName)) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行不允许同步非静态资源指令: %s", locationIndex,
											path, lineNum, directiveName));
		}
		if ("try_files".equals(directiveName)) {
			validateTryFilesDirective(directiveArguments, path, locationIndex, lineNum);
		}
		if ("add_header".equals(directiveName)) {
			validateAddHeaderDirective(directiveArguments, path, locationIndex, lineNum);
		}
	}

	private static void validateTryFilesDirective(String directiveArguments, String path,
					int locationIndex, int lineNum) {
		String arguments = directiveArguments == null ? "" : directiveArguments.trim();
		if (StrUtil.isBlank(arguments)) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行try_files指令参数不能为空", locationIndex, path,
											lineNum));
		}
		// Each whitespace-separated argument is checked on its own. For example, "try_files $uri
		// $uri/ /index.html" passes, while "@fallback" fails because it does not start with '/'.
		for (String token : arguments.split("\\s+")) {
			if (!isAllowedTryFilesToken(token)) {
				throw new IllegalArgumentException(
								String.format("Location块 #%d (%s): 第%d行try_files指令包含不安全参数: %s", locationIndex,
												path, lineNum, token));
			}
		}
	}

	private static boolean isAllowedTryFilesToken(String token) {
		if (StrUtil.isBlank(token)) {
			return false;
		}
		if ("$uri".equals(token) || "$uri/".equals(token) || "/$uri".equals(token) || "/$uri/".equals(
						token)) {
			return true;
		}
		// Only the =404 and =403 status fallbacks are accepted; any other "=code" token falls
		// through to the slash test and is rejected.
		if (("=404".equals(token)) || ("=403".equals(token))) {
			return true;
		}
		if (!token.startsWith("/")) {
			return false;
		}
		return STATIC_TRY_FILE_PATH_PATTERN.matcher(token).matches() && !token.contains("..")
						&& !token.contains("//") && !token.contains("://") && !token.contains("@")
						&& !token.contains("$") && !token.contains("\"") && !token.contains("'")
						&& !token.contains("\\");
	}

	private static void validateAddHeaderDirective(String directiveArguments, String path,
					int locationIndex, int lineNum) {
		String arguments = directiveArguments == null ? "" : directiveArguments.trim();
		if (StrUtil.isBlank(arguments)) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行add_header指令参数不能为空", locationIndex, path,
											lineNum));
		}
		// The header name and the shape of the value are checked. For "Cache-Control no-cache" the
		// name Cache-Control is validated, and the value must consist of closed quoted strings or
		// plain words without quotes or backslashes that do not start with '#'. parts[0] is never
		// empty, since the arguments are trimmed and non-blank.
		String[] parts = arguments.split("\\s+");
		if (!parts[0].matches("[A-Za-z0-9-]+")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行add_header响应头名称不合法: %s", locationIndex,
											path, lineNum, parts[0]));
		}
		// An empty value matches, because the whole token sequence in the pattern below is
		// optional. A trailing "always" is accepted as one more bare word.
		String value = arguments.substring(parts[0].length()).trim();
		String token = "(?:\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[^\\s\"'\\\\#][^\\s\"'\\\\]*)";
		if (!value.matches("(?:" + token + "(?:\\s+" + token + ")*)?")) {
			throw new IllegalArgumentException(
							String.format("Location块 #%d (%s): 第%d行add_header响应头取值不合法: %s", locationIndex,
											path, lineNum, value));
		}
	}

	/**
	 * 将合法的 location 块内容按固定缩进重新整理，降低 UI 来源文本带来的格式噪音。
	 */
	private static String formatLocationBlock(String blockContent) {
		StringBuilder formatted = new StringBuilder();
		String[] lines = blockContent.trim().split("\n");

		for (String line : lines) {
			String trimmedLine = line.trim();
			if (trimmedLine.isEmpty()) {
				continue;
			}

			if (trimmedLine.startsWith("#")) {
				formatted.append("        ").append(trimmedLine).append("\n");
			} else {
				// Validation already requires every directive line to end with ';', so this append
				// is not reached on text that came through normalize.
				if (!trimmedLine.endsWith(";")) {
					trimmedLine = trimmedLine + ";";
				}
				formatted.append("        ").append(trimmedLine).append("\n");
			}
		}

		return formatted.toString();
	}

	/**
	 * 统一 location 路径写法。
	 */
	private static String normalizePath(String path) {
		String trimmedPath = path.trim();
		if (!trimmedPath.startsWith("/")) {
			trimmedPath = "/" + trimmedPath;
		}
		// 除了根路径外，去掉末尾斜杠。
		if (trimmedPath.length() > 1 && trimmedPath.endsWith("/")) {
			trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
		}
		return trimmedPath;
	}
}
