package hotswap.nginx.runtime;

import hotswap.nginx.model.NginxServerTarget;

/**
 * 对指定 nginx/前端服务目标执行重载。
 */
public interface NginxServerReloader {
	/**
	 * 对单个服务目标执行 reload。
	 */
	void reload(NginxServerTarget target);
}
