package weaver.monitor.rule.template;

import weaver.monitor.log.Logger;

/**
 * 规则模板：调度器按规则登记的间隔或 cron 调用 process()。
 */
public abstract class ExecutableTemplate {
    protected Logger logger = Logger.getLogger(getClass());

    public abstract void process();
}
