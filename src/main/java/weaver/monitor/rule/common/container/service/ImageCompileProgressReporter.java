/*
 * Declares callbacks that receive a task-level text message and per-server start,
 * success-with-message and failure-with-error events.
 */
package weaver.monitor.rule.common.container.service;

import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 镜像编解译进度回调接口。
 */
public interface ImageCompileProgressReporter {
    void onTaskMessage(String message);

    void onItemStarted(ServerInfo server);

    void onItemSuccess(ServerInfo server, String message);

    void onItemFailed(ServerInfo server, Throwable error);
}
