package weaver.monitor.rule.common.container;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.rule.common.container.service.ImageCompileProgressReporter;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.ui.UIRule;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 容器部署的镜像编译：serverIds 为空时编译全部微服务，进度推送到页面 targetPage；
 * 应答为服务名到镜像地址（或本地镜像包）的对应。
 */
@Component
public class ContainerRoutes {

    public ContainerRoutes() {
        UIRule.route("makingImages.json", (request, response, params) ->
                ContainerUtil.makingImages(strings(params, "serverIds"), new PageReporter(String.valueOf(params.get("targetPage")))));
    }

    /**
     * 把编译进度推送到页面：每个服务以服务名为 dataType，成功带镜像地址，失败带原因
     */
    static class PageReporter implements ImageCompileProgressReporter {
        private final String targetPage;

        PageReporter(String targetPage) {
            this.targetPage = targetPage;
        }

        @Override
        public void onTaskMessage(String message) {
            SendWsProcessor.getInstance().sendWebsocketHavePage(targetPage, message);
        }

        @Override
        public void onItemStarted(ServerInfo server) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, server.getServerName(), WebsocetRsStatus.LOADING, "开始编译镜像");
        }

        @Override
        public void onItemSuccess(ServerInfo server, String message) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, server.getServerName(), WebsocetRsStatus.SUCCESS, message);
        }

        @Override
        public void onItemFailed(ServerInfo server, Throwable error) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, server.getServerName(), WebsocetRsStatus.FAILURE, error.getMessage());
        }
    }

    /**
     * 列表参数：JSON 数组，或以逗号分隔的文本
     */
    private static List<String> strings(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof List) {
            return JSON.parseArray(JSON.toJSONString(value), String.class);
        }
        return value == null || value.toString().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.toString().split(",")));
    }
}
