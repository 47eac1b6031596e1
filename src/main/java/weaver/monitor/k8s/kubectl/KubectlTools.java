package weaver.monitor.k8s.kubectl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import io.kubernetes.client.openapi.ApiException;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 通过 kubectl 命令（PATH 上的 kubectl，当前上下文的命名空间）操作 k8s。用到的命令：
 * <pre>
 * kubectl get pods|deployments|statefulsets -o wide --no-headers
 * kubectl get deployment|statefulset NAME -o jsonpath={.spec.replicas}
 * kubectl get deployment|statefulset|pod NAME -o yaml
 * kubectl describe deployment|statefulset NAME
 * kubectl scale deployment|statefulset NAME --replicas=N
 * kubectl rollout restart deployment|statefulset NAME
 * kubectl annotate pod NAME controller.kubernetes.io/pod-deletion-cost=-1000 --overwrite
 * kubectl delete pod NAME
 * kubectl exec POD -- sh -c COMMAND
 * </pre>
 * kubectl 失败时抛出异常；资源不存在（NotFound）时异常的 cause 为 ApiException（消息含 "Not Found"）。
 */
public class KubectlTools extends BaseTools {
    private static final Logger logger = Logger.getLogger(KubectlTools.class);
    private static final long TIMEOUT = 60000L;

    /**
     * 服务在容器中的端口，取端口管理表 server_container_port；没有登记时为 null
     */
    public static Integer getIntPort(String serverName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Integer> ports = jdbcTemplate.queryForList(
                "select server_container_port from server_container_port where server_name=?", Integer.class, serverName);
        return ports.isEmpty() ? null : ports.get(0);
    }

    public static String getPort(String serverName) {
        Integer port = getIntPort(serverName);
        return port == null ? null : String.valueOf(port);
    }

    /**
     * 名称以 podName 开头的 pod，lineFilter 不为空时只保留 kubectl 输出行满足它的 pod
     */
    public List<PodInfo> getPodInfos(String podName, long timeout, Predicate<String> lineFilter) {
        List<PodInfo> podInfos = new ArrayList<>();
        for (String line : lines(kubectl(timeout, "get", "pods", "-o", "wide", "--no-headers"))) {
            // RESTARTS 可能带“(5m ago)”，去掉后各列以空白分隔：NAME READY STATUS RESTARTS AGE IP NODE ...
            String[] columns = line.replaceAll("\\(\\S+ ago\\)", "").trim().split("\\s+");
            if (columns.length < 6 || !columns[0].startsWith(podName) || (lineFilter != null && !lineFilter.test(line))) {
                continue;
            }
            podInfos.add(new PodInfo(columns[0], columns[1], columns[5], columns[2], parsePodStatus(columns[2])));
        }
        return podInfos;
    }

    public List<DeploymentInfo> getDeploymentInfos(long timeout) {
        List<DeploymentInfo> deploymentInfos = new ArrayList<>();
        // NAME READY UP-TO-DATE AVAILABLE AGE CONTAINERS IMAGES SELECTOR
        for (String line : lines(kubectl(timeout, "get", "deployments", "-o", "wide", "--no-headers"))) {
            String[] columns = line.trim().split("\\s+");
            if (columns.length >= 7) {
                deploymentInfos.add(new DeploymentInfo(columns[0], columns[1], Long.parseLong(columns[2]), columns[6]));
            }
        }
        return deploymentInfos;
    }

    public List<StatefulsetsInfo> getStatefulsetsInfos(long timeout) {
        List<StatefulsetsInfo> statefulsetsInfos = new ArrayList<>();
        // NAME READY AGE CONTAINERS IMAGES
        for (String line : lines(kubectl(timeout, "get", "statefulsets", "-o", "wide", "--no-headers"))) {
            String[] columns = line.trim().split("\\s+");
            if (columns.length >= 5) {
                statefulsetsInfos.add(new StatefulsetsInfo(columns[0], columns[1], columns[4]));
            }
        }
        return statefulsetsInfos;
    }

    /**
     * 在 pod 中执行命令，返回输出的各行
     */
    public List<String> doCommandInPod(String command, String podName, long timeout) {
        return lines(exec(command, podName, timeout).out);
    }

    /**
     * 在 pod 中执行命令，返回输出的文本
     */
    public String doCommandInPod(String command, String podName, int timeout) {
        return exec(command, podName, timeout).out;
    }

    /**
     * 服务在 pod 中的目录，即容器的工作目录
     */
    public String getServerPathInPod(String podName) {
        return checked(exec("pwd", podName, TIMEOUT)).out.trim();
    }

    /**
     * pod 中第一个 java 进程的 pid，没有时为 null
     */
    public Integer getMasterJavaPid(String podName) {
        String pid = exec("ps -ef | grep java | grep -v grep | head -n 1 | awk '{print $2}'", podName, TIMEOUT).out.trim();
        return pid.matches("\\d+") ? Integer.valueOf(pid) : null;
    }

    public boolean existInPod(String path, String podName) {
        return existsInPod(Arrays.asList(path), podName).get(path);
    }

    public Map<String, Boolean> existsInPod(List<String> paths, String podName) {
        String command = paths.stream().map(path -> "if [ -e " + quote(path) + " ]; then echo 1; else echo 0; fi")
                .collect(Collectors.joining("; "));
        List<String> flags = lines(checked(exec(command, podName, TIMEOUT)).out);
        if (flags.size() != paths.size()) {
            throw new RuntimeException("检查pod " + podName + " 中的文件失败：" + flags);
        }
        Map<String, Boolean> exists = new LinkedHashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            exists.put(paths.get(i), "1".equals(flags.get(i).trim()));
        }
        return exists;
    }

    public String readInPod(String path, String podName) {
        return checked(exec("cat " + quote(path), podName, TIMEOUT)).out;
    }

    public void startServer(String name, int podNum, PodControl podControl) {
        kubectl(TIMEOUT, "scale", podControl.name(), name, "--replicas=" + podNum);
    }

    /**
     * 停止 podNum 个节点：副本数减少 podNum，最少为 0
     */
    public void stopServer(String name, int podNum, PodControl podControl) {
        int replicas = getReplicas(name, podControl);
        kubectl(TIMEOUT, "scale", podControl.name(), name, "--replicas=" + Math.max(replicas - podNum, 0));
    }

    /**
     * 停止一个 pod：所属工作负载的副本数减一。deployment 先把该 pod 标为优先删除；statefulset 停止的是序号最大的 pod。
     *
     * @return 被停止的 pod 名称，失败时为 null
     */
    public String stopServer(String podName) {
        try {
            String owner = null;
            PodControl podControl = null;
            for (DeploymentInfo deploymentInfo : getDeploymentInfos(TIMEOUT)) {
                if (podName.startsWith(deploymentInfo.getName() + "-") && (owner == null || deploymentInfo.getName().length() > owner.length())) {
                    owner = deploymentInfo.getName();
                    podControl = PodControl.deployment;
                }
            }
            for (StatefulsetsInfo statefulsetsInfo : getStatefulsetsInfos(TIMEOUT)) {
                if (podName.startsWith(statefulsetsInfo.getName() + "-") && (owner == null || statefulsetsInfo.getName().length() > owner.length())) {
                    owner = statefulsetsInfo.getName();
                    podControl = PodControl.statefulset;
                }
            }
            if (owner == null) {
                logger.error("未找到pod {} 所属的工作负载", podName);
                return null;
            }
            int replicas = getReplicas(owner, podControl);
            if (replicas <= 0) {
                return null;
            }
            String stopped = podName;
            if (podControl == PodControl.deployment) {
                kubectl(TIMEOUT, "annotate", "pod", podName, "controller.kubernetes.io/pod-deletion-cost=-1000", "--overwrite");
            } else {
                stopped = owner + "-" + (replicas - 1);
            }
            kubectl(TIMEOUT, "scale", podControl.name(), owner, "--replicas=" + (replicas - 1));
            return stopped;
        } catch (Exception e) {
            logger.error("停止pod {} 失败", podName, e);
            return null;
        }
    }

    public void restartDeployment(String name) {
        kubectl(TIMEOUT, "rollout", "restart", PodControl.deployment.name(), name);
    }

    public void restartStatefulsets(String name) {
        kubectl(TIMEOUT, "rollout", "restart", PodControl.statefulset.name(), name);
    }

    public void deletePod(String podName) {
        kubectl(TIMEOUT, "delete", "pod", podName);
    }

    public String describeDeploy(String name) {
        return kubectl(TIMEOUT, "describe", PodControl.deployment.name(), name);
    }

    public String describeStatefulsets(String name) {
        return kubectl(TIMEOUT, "describe", PodControl.statefulset.name(), name);
    }

    public String getDeployYaml(String name) {
        return kubectl(TIMEOUT, "get", PodControl.deployment.name(), name, "-o", "yaml");
    }

    public String getStatefulsetsYaml(String name) {
        return kubectl(TIMEOUT, "get", PodControl.statefulset.name(), name, "-o", "yaml");
    }

    public String getPodYaml(String podName) {
        return kubectl(TIMEOUT, "get", "pod", podName, "-o", "yaml");
    }

    private int getReplicas(String name, PodControl podControl) {
        String replicas = kubectl(TIMEOUT, "get", podControl.name(), name, "-o", "jsonpath={.spec.replicas}").trim();
        return replicas.isEmpty() ? 0 : Integer.parseInt(replicas);
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    private static List<String> lines(String text) {
        return Arrays.stream(text.split("\\r?\\n")).filter(line -> !line.trim().isEmpty()).collect(Collectors.toList());
    }

    /**
     * 在 pod 中用 sh 执行命令；命令本身的退出码不视为失败
     */
    private static Result exec(String command, String podName, long timeout) {
        return run(timeout, "exec", podName, "--", "sh", "-c", command);
    }

    /**
     * 执行 kubectl，失败时抛出异常，返回标准输出
     */
    private static String kubectl(long timeout, String... args) {
        return checked(run(timeout, args)).out;
    }

    private static Result checked(Result result) {
        if (result.exitCode != 0) {
            String message = "kubectl 执行失败：" + result.err.trim();
            if (result.err.contains("(NotFound)")) {
                throw new RuntimeException(message, new ApiException(404, "Not Found: " + result.err.trim()));
            }
            throw new RuntimeException(message);
        }
        return result;
    }

    private static Result run(long timeout, String... args) {
        List<String> command = new ArrayList<>();
        command.add("kubectl");
        command.addAll(Arrays.asList(args));
        Process process = null;
        try {
            process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            Process started = process;
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(started.getInputStream()));
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(started.getErrorStream()));
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("kubectl 执行超时：" + String.join(" ", command));
            }
            return new Result(process.exitValue(), out.get(), err.get());
        } catch (IOException e) {
            throw new RuntimeException("无法执行 kubectl：" + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private static String read(InputStream inputStream) {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static class Result {
        private final int exitCode;
        private final String out;
        private final String err;

        private Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }
}
