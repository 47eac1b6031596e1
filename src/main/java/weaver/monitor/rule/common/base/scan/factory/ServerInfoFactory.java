/*
 * Turns process-scan output into a map of server-info builders keyed by pid string, adding to that
 * map one scan rule at a time. Raw command output is cached per scan mode name and parsed rows per
 * adapter name in two static concurrent maps, so rules that share a mode or adapter run the
 * command and parse it only once until initCache swaps in empty maps. Non-pid rules return the map
 * unchanged while it is empty, so a PidScanRule pass has to seed it first. Later rules match each
 * parsed row to a seeded builder by pid and fill in paths, web config and database connections.
 */
package weaver.monitor.rule.common.base.scan.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.scanRule.PidScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.ServerPathScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.WebConfScanRule;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceContext;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceManager;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * Singleton reached through getFactory, so the static caches are shared by every caller.
 */
public class ServerInfoFactory implements ScanFactory{
	
	
	private static Logger logger =LogManager.getLogger(ServerInfoFactory.class);

	/**
	 * Raw command output keyed by scan mode name, stored even when blank.
	 */
	public static Map<String,String> scanResults = new ConcurrentHashMap<>();
	
	/**
	 * Parsed rows keyed by adapter name rather than mode name, so two rules with the same adapter
	 * reuse whichever parse ran first.
	 */
	public static Map<String,List<List<String>>> scanParsedResults = new ConcurrentHashMap<>();

	/**
	 * Replaces both caches instead of clearing them, so the next rules run their scan commands and
	 * parse again.
	 */
	public static void initCache(){
		scanResults = new ConcurrentHashMap<>();
		scanParsedResults = new ConcurrentHashMap<>();
	}

	
	/**
	 * Returns null when the scan output is blank or a parsed row is null; otherwise returns the
	 * same map, updated in place.
	 */
	public  Map<String, ServerInfo.ServerInfoBuilder> buildServerInfo(Map<String,ServerInfo.ServerInfoBuilder> serverInfoBuilders,ScanRuleGui scanRule) 
					 throws ScanRuleException{
			serverInfoBuilders = rucBuildServerInfo( serverInfoBuilders,scanRule);
		return serverInfoBuilders;
	}
	
	/*
	 * 根据规则构建serverInfo对象
	 * 
	 */
	private  Map<String, ServerInfo.ServerInfoBuilder> rucBuildServerInfo(Map<String,ServerInfo.ServerInfoBuilder> serverInfoBuilders,ScanRuleGui scanRule) 
		 throws ScanRuleException {
		ScanAdapter scanAdapter = scanRule.getScanAdapter();
		//获取到扫描的结果
		String scanResult = getScanResult(scanRule);
		// Blank output ends the call with null, not with the unchanged map.
		if (StringUtils.isNotBlank(scanResult)) {
			//处理结果
			List<List<String> > scanParsedResults = getParseScanResult(scanRule);
			if(!(scanRule instanceof PidScanRule) && serverInfoBuilders.size() == 0){
					return serverInfoBuilders;
			}
			for (List<String> scanParsedResult:scanParsedResults) {
				try {
					if (scanParsedResult != null && scanParsedResults.size() > 0) {

						// Used only when no seeded pid matches the row; for the pid rule it
						// becomes the new entry.
						ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
						
						//按pid查找已有的serverInfo
						for(String pid:serverInfoBuilders.keySet()){
							if(scanParsedResult.contains(pid)){
								serverInfoBuilder = serverInfoBuilders.get(pid);
								break;
							}
						}
						//非pid扫描规则， 无pid种子 , 跳过条目不赋值。
						if (!(scanRule instanceof PidScanRule) 
								&& serverInfoBuilder != null 
								  && serverInfoBuilder.getPid() == null) {
							continue;
						}
						List<String> scanRuleRs = (List<String>)scanRule.scanRuleMethod(scanParsedResult, serverInfoBuilder);   
						// The ID is a UUID with its dashes removed and its letters in upper case
						// (32 characters). A non-numeric pid or wPid makes parseInt throw, and the
						// catch below skips that row.
						if (scanRule instanceof PidScanRule) {
							//此处依赖PidScanRule返回之后的顺序,第0个是pid ,第1个是wPid
							serverInfoBuilder.ID(UUID.randomUUID().toString().replace("-", "").toUpperCase()).monitorstatus(1)
							 .pid(Integer.parseInt(scanRuleRs.get(0)))
							.wPid(Integer.parseInt(scanRuleRs.get(1)));
							// A repeated pid replaces the earlier builder under the same key.
							serverInfoBuilders.put(scanRuleRs.get(0), serverInfoBuilder);
							continue;
						}else if (scanRule instanceof ServerPathScanRule) {
							// Result order: 0 server dir, 1 java path, optional 2 dev (defaults to
							// "default"), optional 3 server port.
							serverInfoBuilder.serverDir(scanRuleRs.get(0))
							.javaPath(scanRuleRs.get(1));
							if(scanRuleRs.size()>2) {
								serverInfoBuilder.dev(scanRuleRs.get(2));
							}else {
								serverInfoBuilder.dev("default");
							}
							if(scanRuleRs.size()>3) {
								serverInfoBuilder.serverport(scanRuleRs.get(3));
							}
								
						}else if(scanRule instanceof WebConfScanRule){
							// With fewer than two entries the server is dropped. pid+"" rebuilds
							// the key from the pid rule, e.g. pid 1234 gives "1234".
							if(scanRuleRs.size()<2){
								serverInfoBuilders.remove(serverInfoBuilder.getPid()+"");
								logger.debug(scanRuleRs+"配置文件不存在！忽略此服务:{}",serverInfoBuilder);
									continue;
							}
							// The literal string "null" counts as absent here and below. For
							// example, "file:/opt/app" becomes rootdir "/opt/app/".
							if(scanRuleRs.get(1)!=null&&  !"null".equals(scanRuleRs.get(1))){
								serverInfoBuilder.rootdir(( scanRuleRs.get(1)+File.separator).replace("file:",""));
							}
								//针对tomcat进行二次处理
								if("tomcat".equals(scanAdapter.getScanAdapterWebName().toLowerCase())  ){
									if(StringUtils.isNotBlank(serverInfoBuilder.getServerDir())){
										File serverDir = new File(serverInfoBuilder.getServerDir()+File.separator+"webapps");
										File[] files = serverDir.listFiles();
										//当路径不存在的时候会返回空
										if (files != null) {
											String warName = null;
											for (File chF : files) {
												if (chF.isDirectory()){
													if (scanRuleRs.get(1) != null && !"null".equals(scanRuleRs.get(1))) {
														if (((String) scanRuleRs.get(1)).equals(chF.getName())) {
															serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
															break;
														}
													} else {
														//如果没有获取到既有的rootDir,则判断是否为默认Path Path为ROOT
														if (warName != null && warName.equals(chF.getName())) {
															serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
															break;
														} else {
															//tomcat的默认项目是ROOT
															if (chF.isDirectory() && "ROOT".equals(chF.getName())) {
																serverInfoBuilder.rootdir(chF.getAbsolutePath() + File.separator);
																break;
															}
														}
													}
												}
											}
										}
									}
								}
							// Entries 2 to 7 are port, server name, driver, url, password and
							// account, each applied only when present and not "null".
							if(scanRuleRs.get(2)!=null && !"null".equals(scanRuleRs.get(2))){
								serverInfoBuilder.serverport(scanRuleRs.get(2));
							}
							if(scanRuleRs.get(3)!=null && !"null".equals(scanRuleRs.get(3))){
								serverInfoBuilder.serverName(scanRuleRs.get(3));
							}
							// Keeps the builder's existing list, so each web-config pass can add
							// connections to it.
							List<ConnectionDb> connectionDbs = serverInfoBuilder.getConnectionDbs();
							if(connectionDbs==null){
								connectionDbs = new ArrayList<>();
							}
							ConnectionDb connectionDb = new ConnectionDb();
							if(scanRuleRs.get(4)!=null && !"null".equals(scanRuleRs.get(4))){
								connectionDb.setDriver(scanRuleRs.get(4));
							}
							if(scanRuleRs.get(5)!=null&&  !"null".equals(scanRuleRs.get(5))){
								connectionDb.setUrl(scanRuleRs.get(5));
							}
							if(scanRuleRs.get(6)!=null&&  !"null".equals(scanRuleRs.get(6))){
								connectionDb.setPassword(scanRuleRs.get(6));
							}
							if(scanRuleRs.get(7)!=null&&  !"null".equals(scanRuleRs.get(7))){
								connectionDb.setAccount(scanRuleRs.get(7));
							}
							
							// Duplicates are found by url. Only connections with a non-blank url
							// are added below, so stored entries always have a url to compare.
							boolean noSameDb = true;
							for (ConnectionDb connectionDb1:connectionDbs){
								//去重
								if(connectionDb1.getUrl().equals(connectionDb.getUrl())){
									noSameDb = false;
									break;
								}
							}
							if(noSameDb && StringUtils.isNotBlank(connectionDb.getUrl())){
								connectionDb.setEnable("1");
								connectionDbs.add(connectionDb);
							}
							
							serverInfoBuilder.connectionDbs(connectionDbs);
							// Entry 0 is the config file reference.
							serverInfoBuilder.serverConf(scanRuleRs.get(0));
						}
						
						
					} else {
						// A null row ends the whole call with null.
						return null;
					}
				
				} catch (Exception e) {
					// Any exception in a row is logged and the loop goes on to the next row.
					// Changes already made to that builder stay.
					logger.info("processScanErr进程扫描错误",e );
				}
			}

		}else{
			return null;
		}
		return serverInfoBuilders;

	}
	// 单例
	private ServerInfoFactory(){
	};
	
	/**
	 * Holder idiom: the instance is created on first getFactory call, and JVM class initialization
	 * makes that creation thread-safe.
	 */
	private static class ServerInfoFactoryHolder{
		private static final ServerInfoFactory SERVER_INFO_FACTORY = new ServerInfoFactory();
	}
	
	public static ServerInfoFactory getFactory() {
		return ServerInfoFactoryHolder.SERVER_INFO_FACTORY;
	}

	/**
	 * Reads the raw output from scanResults by mode name, so getScanResult must cache it first;
	 * rucBuildServerInfo calls them in that order.
	 */
	public List<List<String> > getParseScanResult(ScanRuleGui scanRule) {
		List<List<String>> result = new ArrayList<>();
		ScanAdapter scanAdapter = scanRule.getScanAdapter();
		if (scanParsedResults.containsKey(scanAdapter.getScanAdapterName()) ) {
			result = scanParsedResults.get(scanAdapter.getScanAdapterName());
		} else {
			String scanResult = scanResults.get(scanRule.getScanMode().getScanModeName());
			Object object = scanAdapter.parseScanResult(scanResult);
			result = (List<List<String>>)object; 
			scanParsedResults.put(scanAdapter
					.getScanAdapterName(), result);
		}
		return result;

	}
	// 有可能第一次调用的是parseScanResult，也有可能是getScanResult
	private String getScanResult(ScanRuleGui scanRule) {
		ScanMode scanMode = scanRule.getScanMode();
		String scanResult;
		if (scanResults.containsKey(scanMode.getScanModeName())) {
			scanResult = scanResults.get(scanMode.getScanModeName());
		} else {
			scanResult = (String) scanMode.getScanResult();
			scanResults.put(scanMode.getScanModeName(), scanResult);
			// 埋点：一次扫描结果记录
			ScanTraceContext traceCtx = ScanTraceManager.getCurrentContext();
			if (traceCtx != null) {
				// The line count comes from split, which drops trailing empty strings, e.g.
				// "a\nb\n" counts 2. Blank output counts 0 and is recorded as empty with a
				// message.
				int lineCount = 0;
				if (StringUtils.isNotBlank(scanResult)) {
					lineCount = scanResult.split("\n").length;
				}
				traceCtx.recordModeResult(scanMode.getScanModeName(),
						scanMode.getScanModeCommandTemplate(),
						lineCount,
						StringUtils.isNotBlank(scanResult),
						StringUtils.isBlank(scanResult) ? "命令输出为空" : null);
			}
		}
		return scanResult;

	}

}
