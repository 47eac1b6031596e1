package hotswap.nginx.runtime;

import hotswap.nginx.model.NginxServerScope;
import hotswap.nginx.model.NginxServerTarget;

import java.util.List;

/**
 * 根据 scope 解析出 nginx、前端服务或混合目标集合。
 */
public interface NginxServerResolver {
	/**
	 * 返回给定 scope 对应的目标集合。
	 */
	List<NginxServerTarget> resolve(NginxServerScope serverScope);
}
