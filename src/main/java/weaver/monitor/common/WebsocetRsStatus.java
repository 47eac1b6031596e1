package weaver.monitor.common;

/**
 * 推送给页面的进度消息的状态：进行中、成功、失败。
 */
public enum WebsocetRsStatus {
    LOADING,
    SUCCESS,
    FAILURE
}
