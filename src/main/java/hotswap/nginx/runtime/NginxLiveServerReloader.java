/*
 * Reloads Nginx on a target by running a shell script through RemoteShellUtils with the target's
 * install path and a 60-second limit; failures are logged and rethrown. Docker targets run a fixed
 * binary path inside the container named nginx. Other targets try nginx on PATH, then two relative
 * sbin paths, then that same fixed path. Every branch runs nginx -t before -s reload, so a failed
 * config test stops the reload, and a missing binary exits with status 127.
 */
package hotswap.nginx.runtime;

import hotswap.nginx.model.NginxServerTarget;

import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;

public class NginxLiveServerReloader implements NginxServerReloader {

    private static final String DOCKER_NGINX_BINARY = "/opt/weaver/slb/sbin/nginx";

    @Override
    public void reload(NginxServerTarget serverTarget) {
        try {
            String command = buildReloadCommand(serverTarget);
            String result = RemoteShellUtils.executeCommandStrict(serverTarget.getInstallPath(), command,
                    "nginx config test and reload", 60_000L, serverTarget.getMachineId());
            LoggerUtil.writeInfoLog("Nginx 配置修改-reload " + serverTarget.getIp() + " "
                    + serverTarget.getServerName() + " 完成，结果：" + result);
        } catch (RuntimeException e) {
            LoggerUtil.writeErrorLog(e, "reload Nginx 失败");
            throw e;
        }
    }

    private String buildReloadCommand(NginxServerTarget serverTarget) {
        if (!"docker".equals(serverTarget.getDeployType())) {
            return buildHostReloadScript();
        }
        // The script uses only double quotes inside, so wrapping it in single quotes for sh -lc
        // keeps it as one argument.
        return "docker exec nginx sh -lc '" + buildFixedNginxReloadScript(DOCKER_NGINX_BINARY) + "'";
    }

    private String buildHostReloadScript() {
        StringBuilder script = new StringBuilder();
        // The branch for nginx on PATH comes first, so it wins over every file candidate appended
        // after it.
        script.append("if command -v nginx >/dev/null 2>&1; then nginx -t && nginx -s reload; ");
        appendNginxCandidate(script, "./sbin/nginx");
        appendNginxCandidate(script, "./nginx/sbin/nginx");
        appendNginxCandidate(script, DOCKER_NGINX_BINARY);
        script.append("else echo \"nginx binary not found\" >&2; exit 127; fi");
        return script.toString();
    }

    private String buildFixedNginxReloadScript(String nginxPath) {
        return "if [ -x " + nginxPath + " ]; then " + nginxPath + " -t && " + nginxPath
                + " -s reload; else echo \"nginx binary not found: " + nginxPath + "\" >&2; exit 127; fi";
    }

    /**
     * Each call adds an elif branch; call order sets priority, and the branch runs only if the
     * path is an executable file.
     */
    private void appendNginxCandidate(StringBuilder script, String nginxPath) {
        script.append("elif [ -x ").append(nginxPath).append(" ]; then ")
                .append(nginxPath).append(" -t && ").append(nginxPath).append(" -s reload; ");
    }
}
