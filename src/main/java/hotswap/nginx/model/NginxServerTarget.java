/*
 * Immutable description of one server a rule set runs on. The executor passes it to file access
 * and the reloader, uses its IP in log and error messages, and lists candidate files from the
 * directory resolveConfDir builds.
 */
package hotswap.nginx.model;

import java.io.File;

public class NginxServerTarget {
        private final String id;
        private final String serverName;
        private final String machineId;
        private final String ip;
        private final String installPath;
        private final String deployType;
        private final boolean masterMonitor;

        public NginxServerTarget(String id, String serverName, String machineId, String ip,
                                 String installPath, String deployType, boolean masterMonitor) {
            this.id = id;
            this.serverName = serverName;
            this.machineId = machineId;
            this.ip = ip;
            this.installPath = installPath;
            this.deployType = deployType;
            this.masterMonitor = masterMonitor;
        }

        public String getId() {
            return id;
        }

        public String getServerName() {
            return serverName;
        }

        public String getMachineId() {
            return machineId;
        }

        public String getIp() {
            return ip;
        }

        public String getInstallPath() {
            return installPath;
        }

        public String getDeployType() {
            return deployType;
        }

        public boolean isMasterMonitor() {
            return masterMonitor;
        }

        /**
         * A server named exactly "nginx" keeps conf.d directly under its install path. Any other
         * name, including null, adds an nginx directory: install path /opt/app with name front
         * gives /opt/app/nginx/conf.d on Unix. The path is joined with File.separator, so it
         * follows the separator of the platform this runs on.
         */
        public String resolveConfDir() {
            if ("nginx".equals(serverName)) {
                return installPath + File.separator + "conf.d";
            }
            return installPath + File.separator + "nginx" + File.separator + "conf.d";
        }
    }
