/*
 * Filters multi-line scan output into rows of whitespace-split tokens. A line is kept only if it
 * contains at least one OR keyword and every AND keyword, its lowercased form contains every
 * lowercase keyword and no lowercase ban word, and it contains no ban word. Each keyword setting
 * is one comma-separated string. When ScanTraceManager returns a context, every line gets a trace
 * record with one step per check. Otherwise the same checks run in the same order, with early
 * continues. Both paths produce the same rows.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.base.scan.trace.ScanTraceContext;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceManager;
import weaver.monitor.rule.common.base.scan.trace.ScanTracePhase;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceRecord;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceStep;

/**
 * Filter settings are set only in the constructor, and this code has no setters for them.
 */
public class ScanAdapter {
	// 扫描适配器的名称
	public static final String SCAN_ADAPTER_NAME = "scanAdapterName";

	public static final String SCAN_ADAPTER_WEB_NAME = "scanAdapterWebName";

	public static final String SCAN_ADAPTER_LOWERCASE_WORDS = "scanAdapterLowerCaseWords";

	public static final String SCAN_OR_ADAPTER_WORDS = "scanOrAdapterWords";

	public static final String SCAN_AND_ADAPTER_WORDS = "scanAndAdapterWords";

	public static final String SCAN_ADAPTER_LOWERCASE_BAN_WORDS = "scanAdapterLowerCaseBanWords";

	public static final String SCAN_ADAPTER_BAN_WORDS = "scanAdapterBanWords";

	// 扫描解析适配器命名
	private String scanAdapterName;

	// web容器名称，如tomcat
	private String scanAdapterWebName;

	// 适配关键字
	private String scanOrAdapterWords;

	/**
	 * All of these comma-separated words must appear in the line as written.
	 */
	private String scanAndAdapterWords;
	// 若适配不严格,请补充排除的关键字
	private String scanAdapterBanWords;
	
	/**
	 * Matched against the lowercased line, so only lowercase entries can match, e.g. "java"
	 * matches a line containing "JAVA".
	 */
	private String scanAdapterLowerCaseWords;
	
	/**
	 * Also matched against the lowercased line; any hit rejects the line.
	 */
	private String scanAdapterLowerCaseBanWords;
	


	/**
	 * Parameter order differs from field order: the lowercase words come before the ban words.
	 */
	public ScanAdapter(String scanAdapterName, String scanAdapterWebName, String scanOrAdapterWords,
			String scanAndAdapterWords, String scanAdapterLowerCaseWords, String scanAdapterBanWords,
			String scanAdapterLowerCaseBanWords) {
		this.scanAdapterName = scanAdapterName;
		this.scanAdapterWebName = scanAdapterWebName;
		this.scanOrAdapterWords = scanOrAdapterWords;
		this.scanAndAdapterWords = scanAndAdapterWords;
		this.scanAdapterLowerCaseWords = scanAdapterLowerCaseWords;
		this.scanAdapterBanWords = scanAdapterBanWords;
		this.scanAdapterLowerCaseBanWords = scanAdapterLowerCaseBanWords;
	}

	/**
	 * Same parameter order as the constructor.
	 */
	public static ScanAdapter getScanAdapter(String scanAdapterName, String scanAdapterWebName, String scanOrAdapterWords,
             String scanAndAdapterWords, String scanAdapterLowerCaseWords, String scanAdapterBanWords,
             String scanAdapterLowerCaseBanWords) {

		return new ScanAdapter(scanAdapterName,scanAdapterWebName,scanOrAdapterWords,
               scanAndAdapterWords,scanAdapterLowerCaseWords,scanAdapterBanWords,
               scanAdapterLowerCaseBanWords);

	}

	public Object parseScanResult(Object... params) {

		// Tokens come from splitting on whitespace, so a line with leading spaces yields an empty
		// first token, e.g. "  123 java" gives ["", "123", "java"].
		String scanResult = (String) params[0];
		List<String> lines = Arrays.asList(scanResult.split("\n"));
		List<List<String>> resultLines = new ArrayList<List<String>>();

		// 埋点：获取trace上下文（如果存在）
		ScanTraceContext traceCtx = ScanTraceManager.getCurrentContext();

		for (String line : lines) {
			if (traceCtx != null) {
				// 记录详细的过滤步骤
				ScanTraceRecord record = new ScanTraceRecord(line);
				record.setAdapterName(scanAdapterName);
				// After the first failed check, later checks are skipped and record no step, so a
				// record ends at the step where the line failed.
				boolean pass = true;

				// 1. OR关键字匹配
				if (!parseOrScanAdapterWords(line, scanOrAdapterWords)) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							false, "OR关键字不匹配, 需包含[" + scanOrAdapterWords + "]中的任意一个"));
					pass = false;
				} else {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							true, "OR关键字匹配通过"));
				}

				// 2. AND关键字匹配
				if (pass && !parseScanAdapterWords(line, scanAndAdapterWords)) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							false, "AND关键字不匹配, 需全部包含[" + scanAndAdapterWords + "]"));
					pass = false;
				} else if (pass) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							true, "AND关键字匹配通过"));
				}

				// 3. 小写AND关键字匹配
				if (pass && !parseScanAdapterLowerCaseWords(line, scanAdapterLowerCaseWords)) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							false, "小写AND关键字不匹配, 需全部包含[" + scanAdapterLowerCaseWords + "]"));
					pass = false;
				} else if (pass) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							true, "小写AND关键字匹配通过"));
				}

				// 4. 小写排除关键字检查
				if (pass && !parseScanAdapterLowerCaseBanWords(line, scanAdapterLowerCaseBanWords)) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							false, "命中小写排除关键字[" + scanAdapterLowerCaseBanWords + "]"));
					pass = false;
				} else if (pass) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							true, "小写排除关键字检查通过"));
				}

				// 5. 排除关键字检查
				if (pass && !parseScanAdapterBanWords(line, scanAdapterBanWords)) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							false, "命中排除关键字[" + scanAdapterBanWords + "]"));
					pass = false;
				} else if (pass) {
					record.addStep(new ScanTraceStep(ScanTracePhase.ADAPTER_FILTER, scanAdapterName,
							true, "排除关键字检查通过"));
				}

				// Only matched lines become rows; the row-building split is the same as in the
				// untraced path.
				if (pass) {
					record.markMatched();
					List<String> rs = Arrays.asList(line.split("\\s+"));
					resultLines.add(rs);
				}

				// A record is handed over for every line, whether it matched or not.
				traceCtx.recordAdapterFilter(scanAdapterName, record);
			} else {
				// 无trace时直接过滤
				if (!parseOrScanAdapterWords(line, scanOrAdapterWords)) {
					continue;
				}
				if (!parseScanAdapterWords(line, scanAndAdapterWords)) {
					continue;
				}
				if (!parseScanAdapterLowerCaseWords(line, scanAdapterLowerCaseWords)) {
					continue;
				}

				if (!parseScanAdapterLowerCaseBanWords(line, scanAdapterLowerCaseBanWords)) {
					continue;
				}
				if (!parseScanAdapterBanWords(line, scanAdapterBanWords)) {
					continue;
				}
				List<String> rs = Arrays.asList(line.split("\\s+"));
				resultLines.add(rs);
			}

		}
		return resultLines;
	}
	/**
	 * Only the line is lowercased; the words are used as given.
	 */
	private boolean parseScanAdapterLowerCaseWords(String line,String words){
		line =line.toLowerCase();
		return parseScanAdapterWords(line, words);
	}
	
	/**
	 * True if any entry is contained. An empty words string splits to [""], which every line
	 * contains, so an empty OR list keeps all lines.
	 */
	private boolean parseOrScanAdapterWords(String line,String words){
		List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
		for (String saw : scanAdapterWordsList) {
			if (line.contains(saw)) {//适配器扫描进程
			  return true;
			}
		}
		return false;
		
	}
	

	/**
	 * True only if every entry is contained. Empty entries, e.g. the gap in "a,,b", always pass.
	 */
	private boolean parseScanAdapterWords(String  line,String words){
		List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
		for (String saw:scanAdapterWordsList){
			if (!line.contains(saw)){//适配器扫描进程
				return false;
			}
		}
		return true;
	}

	private boolean parseScanAdapterLowerCaseBanWords(String line,String words){
		line =line.toLowerCase();
		return parseScanAdapterBanWords(line, words);
	}
	/**
	 * True means keep the line. Empty entries are skipped, so an empty ban string rejects nothing.
	 */
	private boolean parseScanAdapterBanWords(String  line,String words){
		List<String> scanAdapterWordsList = Arrays.asList(words.split(","));
		for (String saw:scanAdapterWordsList){
			if (StringUtils.isNotEmpty(saw) && line.contains(saw)){//适配排除进程
				return false;
			}
		}
		return true;
	}


	public String getScanAdapterName() {
		return scanAdapterName;
	}

	/**
	 * The factory lowercases this value and compares it with "tomcat" to decide how to find the
	 * web root.
	 */
	public String getScanAdapterWebName() {
		return scanAdapterWebName;
	}


	public String getScanOrAdapterWords() {
		return scanOrAdapterWords;
	}

	public String getScanAndAdapterWords() {
		return scanAndAdapterWords;
	}

	public String getScanAdapterLowerCaseWords() {
		return scanAdapterLowerCaseWords;
	}

	public String getScanAdapterBanWords() {
		return scanAdapterBanWords;
	}

	public String getScanAdapterLowerCaseBanWords() {
		return scanAdapterLowerCaseBanWords;
	}
}
