/*
 * Extracts up to two PID strings from one process output line that has already been split into
 * tokens, reading them at configured indexes and optionally checking each with a regular
 * expression through the inherited matching method. Instances come only from the static factory,
 * which passes its arguments straight to the private constructor. scanRuleMethod always returns a
 * two-element list. A PID that fails its check, or a second index that is not configured, is
 * replaced by FAIL_PID, so callers can still read both positions.
 */
package weaver.monitor.rule.common.base.scan.manager.scanRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuler;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceManager;

public class PidScanRule extends ScanRuler implements ScanRuleGui {

    private static Logger logger = ScanTraceManager.logger;

    public static final String PID_SCAN_RULE        = "pidScanRule";
    public static final String PID_INDEX_IN_RESULT  = "pidIndexInResult";
    public static final String WPID_INDEX_IN_RESULT = "wPidIndexInResult";
    public static final String PID_VERIFY_REGULAR   = "pidVerifyRegular";
    public static final String WPID_VERIFY_REGULAR  = "wPidVerifyRegular";
    /**
     * Placeholder put in either result slot when a PID fails its regex check or when the second
     * PID position is not configured.
     */
    public static final String FAIL_PID             = "99999";

    private String scanRuleName;

    private Integer pidIndexInResult;
    /**
     * Set from an int, so it is never null here; the value -1 marks the second PID as not
     * configured.
     */
    private Integer wPidIndexInResult;
    private String pidVerifyRegular;
    private String wPidVerifyRegular;

    private PidScanRule(String pidScanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, int pidIndexInResult,
                        int wPidIndexInResult, String pidVerifyRegular, String wPidVerifyRegular) {
        this.scanRuleName = pidScanRuleName;
        this.scanMode = scanMode;
        this.scanAdapter = scanAdapter;
        this.pidIndexInResult = pidIndexInResult;
        this.wPidIndexInResult = wPidIndexInResult;
        this.pidVerifyRegular = pidVerifyRegular;
        this.wPidVerifyRegular = wPidVerifyRegular;
    }

    public static PidScanRule getPidScanRule(String pidScanRuleName, ScanMode scanMode, ScanAdapter scanAdapter,
                                             int pidIndexInResult, int wPidIndexInResult, String pidVerifyRegular,
                                             String wPidVerifyRegular) {
        return new PidScanRule(pidScanRuleName, scanMode, scanAdapter, pidIndexInResult, wPidIndexInResult,
            pidVerifyRegular, wPidVerifyRegular);
    }

    /**
     * params[0] must be a List<String> of tokens. An index beyond its size throws
     * IndexOutOfBoundsException rather than producing FAIL_PID.
     */
    @Override
    public Object scanRuleMethod(Object... params) throws ScanRuleException {

        List<String> resultArray = (List<String>) params[0];
        List<String> pids = new ArrayList<>();

        // A blank pattern (null, empty or whitespace) disables checking, so the token is taken as
        // is.
        if (StringUtils.isBlank(pidVerifyRegular)) { // 1 不需要校验
            pids.add(resultArray.get(pidIndexInResult));
        } else { // 2 需要校验
            // Example: with tokens ["root","1234","java"], pidIndexInResult 1 and a pattern that
            // accepts "1234", slot 0 becomes "1234"; if the pattern rejects it, slot 0 becomes
            // "99999".
            pids.add(matching(resultArray.get(pidIndexInResult), pidVerifyRegular) ? resultArray.get(pidIndexInResult)
                : FAIL_PID);
        }

        if (wPidIndexInResult != null && wPidIndexInResult != -1) { // 1 配置了第二个PID位置

            if (StringUtils.isBlank(wPidVerifyRegular)) { // 1.1 不需要校验
                pids.add(resultArray.get(wPidIndexInResult));
            } else { // 1.2 需要校验
                pids.add(matching(resultArray.get(wPidIndexInResult), wPidVerifyRegular) ? resultArray
                    .get(wPidIndexInResult) : FAIL_PID);
            }

        } else { // 2 未配置第二个PID位置
            // Keeps the list at two entries so slot 1 always exists. With the second index at -1,
            // the earlier example returns ["1234","99999"].
            pids.add(FAIL_PID);
        }

        return pids;
    }

    @Override
    public ScanMode getScanMode() {
        return this.scanMode;
    }

    @Override
    public ScanAdapter getScanAdapter() {
        return this.scanAdapter;
    }

    @Override
    public String getScanRuleName() {
        return null;
    }

}
