/*
 * Runs schema scripts and ad hoc SQL against three targets: a server's own database through
 * UpDBUtils connections, with optional routing through the sharding manager; the common database;
 * and the monitor's own database through the shared Spring JdbcTemplate. The table-creation
 * methods read a table name and a map from database type to SQL scripts out of public static
 * fields of a given class. They run the first script only when the table is absent and run the
 * remaining scripts as best effort. The class also offers paged queries, database-name lookup by
 * server id, id generation, the sharding switch read from a properties file, and a DM-only change
 * of a column to DATE.
 */
package weaver.monitor.rule.common.upgrade.mapper;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingResult;
import weaver.monitor.rule.common.upgrade.util.GenerateUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class UpBaseMapper{

	/**
	 * Answers the "does the table already exist" checks that decide whether the first script of
	 * each create method runs.
	 */
	public UpDBHelper upDbHelper = new UpDBHelper();

	/**
	 * Resolved once, when the class loads, from the Spring context and shared by all instances;
	 * getDbNameByServerId, createTableInEm and queryForPage all run on it.
	 */
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	private static Logger logger =  LogManager.getLogger(UpBaseMapper.class);

	/**
	 * Used only by executeSqlInEc, to look up a server's sharding type and to run statements for
	 * sharded servers.
	 */
	private WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();

	/**
	 * 执行创建sql
	 * @param createSql
	 * @throws Exception
	 */
	public boolean executeSqlInEc(String serverId,String createSql) throws Exception {
		Connection jdbc_conn = null;
		Statement statement = null;
		boolean res = false;
		//1、2、3 为分库分表类型，其余为非分库分表
		int shardingType = 4;
		// The server lookup takes the first matching ServerInfo, so at least one must exist for
		// serverId.
		try {
			jdbc_conn = new UpDBUtils().getConnection(serverId);
			statement = jdbc_conn.createStatement();
			//获取分库分表类型
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
			String checkSharding = getCheckSharding();
			// Only the literal "0" from getCheckSharding turns sharding off; any other value,
			// including the default "1", asks the manager for the server's type.
			if("0".equals(checkSharding)){
				shardingType = 4;
			}else {
				shardingType =  weaverShardingUpdateManager.getShardingInfo(serverInfo.getServerName());
			}
			// Sharded types 1 to 3 bypass the local statement and go through the sharding manager;
			// a failure there is thrown with its per-data-source messages.
			if (shardingType ==1 || shardingType == 2 || shardingType==3){
				//分库分表处理
				UpShardingResult upShardingResult = weaverShardingUpdateManager.executeShardingSql(createSql, serverInfo.getServerName(), true);
				res = upShardingResult.isSuccess();
				if (!res) {
					throw new Exception(upShardingResult.getMsg());
				}

			}else {
				// Per JDBC, execute returns true only when the first result is a ResultSet, so DDL
				// and updates yield false here even on success.
				res = statement.execute(createSql);
			}

		} catch (Exception e) {

			throw e;
		} finally {
			// The connection is closed first and its failure is only logged, while a failure
			// closing the statement propagates to the caller.
			try{
				if (jdbc_conn != null) {
					jdbc_conn.close();
				}
			}
			catch(Exception e){
				logger.error("",e);
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e1) {
				throw e1;
			}
		}
		return res;
	}

	/**
	 * 执行创建sql
	 *
	 * @param createSql
	 * @throws Exception
	 */
	public boolean executeSqlInCommondb(String createSql) throws Exception {
		Connection jdbc_conn = null;
		Statement statement = null;
		boolean res = false;
		try {
			// Same flow as executeSqlInEc, but always on the common database connection and with
			// no sharding check.
			jdbc_conn = new UpDBUtils().getCommondbConnection();
			statement = jdbc_conn.createStatement();
			res = statement.execute(createSql);
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if (jdbc_conn != null) {
					jdbc_conn.close();
				}
			}
			catch(Exception e){
				logger.error("",e);
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e1) {
				throw e1;
			}
		}
		return res;
	}



	/**
	 * 根据ServerID 获取 数据库名称
	 *
	 * @param serverId
	 * @return
	 */
	public static String getDbNameByServerId(String serverId) {
		if(Util.isBlank(serverId)) {
			return null;
		}
		// First source: distinct non-empty main_db of live server_machine and micro_server rows
		// joined on server_name for this machine id.
		String sql = "select distinct main_db from server_machine sm, micro_server ms  where sm.server_name  = ms.server_name  and sm.deleted = 0 and ms.deleted = 0 and  ms.main_db <> '' and sm.id=?";
		List<String> dbName = jdbcTemplate.queryForList(sql, new Object[] {serverId}, String.class);
		if (Util.isEmpty(dbName)) {
			// Fallback when the join finds nothing: the newest live micro_server_detail row for
			// the server, ordered by update_time descending.
			sql = "select  main_db from  micro_server_detail where deleted=0  and server_id =? order by update_time desc";
			dbName = jdbcTemplate.queryForList(sql, new Object[] {serverId}, String.class);
		}
		if (Util.isEmpty(dbName)) {
			return null;
		} else {
			// Only the first row is used; with several distinct values from the first query, the
			// one returned depends on database row order.
			return dbName.get(0);
		}
	}


	/**
	 * 创建表
	 * @param t
	 * @throws Exception
	 */
	public <T>boolean createTableInEc(String serverId,Class<T> t) throws Exception {

		new UpDBUtils();

		try {
			String tableName = (String)getFiled(t,"tableName");
			Map<String,List<String>> sqlmap = (Map<String,List<String>>)getFiled(t,"sqlmap");

			// The server's type is lowercased so it can match the lowercase keys expected in
			// sqlmap.
			String dbtype = UpDBUtils.getOrgindbtype(serverId).toLowerCase();
			String dbtype_eteams = UpDBUtils.getCommondbOrgindbtype().toLowerCase();
			// In every branch dbtype ends equal to the common database's type: a blank value is
			// replaced, and a differing value is replaced as well.
			if(Util.isBlank(dbtype)) {
				dbtype = dbtype_eteams;
			}else {
				//判断下拿到的dbtype应该为启用的数据库类型
				if(!dbtype.equalsIgnoreCase(dbtype_eteams)) {
					dbtype = dbtype_eteams;
				}
			}
			List<String> sqls = sqlmap.get(dbtype);
			for (int i = 0; i < sqls.size(); i++) {
				// Script 0 is treated as the CREATE statement; it runs only when the table is
				// missing. An "already"/"已经" error, as from a concurrent creation, is ignored.
				if(i == 0) {
					if (!upDbHelper.judgeExsitTableInEc(tableName,serverId)) {//判断有无
						try {

							executeSqlInEc(serverId,sqls.get(i));
						}catch (Exception e) {
							if(!e.getMessage().toLowerCase().contains("already") && !e.getMessage().contains("已经")) {
								throw e;
							}
						}
					}
				}else {
					// Later scripts, such as indexes or columns, never abort the method;
					// "duplicate" errors are silently skipped and other errors are only logged.
					try {
						executeSqlInEc(serverId,sqls.get(i));

					}catch (Exception e) {
						if(!e.getMessage().toLowerCase().contains("duplicate")) {

							logger.error("",e);
						}
					}
				}
			}
			return true;
		}catch(Exception e){
			// Every failure, including a rethrown create error, reaches the caller as a plain
			// Exception whose message carries the original exception's text.
			throw new Exception("数据库执行脚本失败！"+e);
		}

	}

	/**
	 * 创建表
	 *
	 * @param t
	 * @throws Exception
	 */
	public <T> boolean createTableInCommondb(Class<T> t) throws Exception {

		new UpDBUtils();

		try {
			String tableName = (String) getFiled(t, "tableName");
			Map<String, List<String>> sqlmap = (Map<String, List<String>>) getFiled(t, "sqlmap");
			// The type key comes only from the common database, unlike createTableInEc, which is
			// given a server id.
			String dbtype = UpDBUtils.getCommondbOrgindbtype().toLowerCase();

			List<String> sqls = sqlmap.get(dbtype);
			for (int i = 0; i < sqls.size(); i++) {
				if (i == 0) {
					if (!upDbHelper.judgeExsitTableInCommondb(tableName)) {//判断有无
						try {

							executeSqlInCommondb(sqls.get(i));
						} catch (Exception e) {
							if (!e.getMessage().toLowerCase().contains("already") && !e.getMessage().contains("已经")) {
								throw e;
							}
						}
					}
				} else {
					try {
						executeSqlInCommondb(sqls.get(i));

					} catch (Exception e) {
						if (!e.getMessage().toLowerCase().contains("duplicate")) {

							logger.error("", e);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			throw new Exception("数据库执行脚本失败！" + e);
		}

	}

	/**
	 * 创建表
	 * @param t
	 * @throws Exception
	 */
	public <T>boolean createTableInEm(Class<T> t) throws Exception {

		try {
			String tableName = (String)getFiled(t,"tableName");

			Map<String,List<String>> sqlmap = (Map<String,List<String>>)getFiled(t,"sqlmap");

			String dbtype = "";
			// Only H2 and MySQL get a key; for any other database dbtype stays empty, normally
			// matches no entry, and the method returns true without running anything.
			if (JdbcTemplateUtil.DataBaseName.isH2()) {
				dbtype = "h2";
			}else if (JdbcTemplateUtil.DataBaseName.isMysql()) {
				dbtype = "mysql";
			}
			if(sqlmap.containsKey(dbtype)) {
				List<String> sqls = sqlmap.get(dbtype);
				for (int i = 0; i < sqls.size(); i++) {
					if(i == 0) {
						if (!upDbHelper.judgeExsitTableInEm(tableName)) {//判断有无
							try {
								// Runs directly on the shared JdbcTemplate, not on a per-server
								// connection.
								jdbcTemplate.execute(sqls.get(i));
							} catch (Exception e) {
								e.printStackTrace();
								if (!e.getMessage().toLowerCase().contains("already") && !e.getMessage().contains("已经")) {
									throw e;
								}
							}
						}
					}else {
						try {
							jdbcTemplate.execute(sqls.get(i));
						}catch (Exception e) {
							if(!e.getMessage().toLowerCase().contains("duplicate")) {
								logger.error("",e);
							}
						}
					}
				}
			}
			return true;
		}catch(Exception e){
			throw new Exception("数据库执行脚本失败！"+e);
		}

	}

	/**
	 * 反射获取另一个bean的属性值
	 * @param t
	 * @param fieldName
	 * @param <T>
	 * @return
	 * @throws Exception
	 */
	public <T> Object  getFiled(Class<T> t,String fieldName)throws Exception {
		// getField finds only public fields, including inherited ones.
		Field field = t.getField(fieldName);
		if(!field.isAccessible()) {
			field.setAccessible(true);
		}
		// The argument to get is ignored for static fields, so this works only when the named
		// field is static; for an instance field, the String passed in is not an instance and get
		// throws.
		return field.get(field.getName());
	}

	/**
	 * 说明：生成主键id的方法，由 GenerateUtil.generateId 生成
	 */
	public static synchronized String generateId() {
		// Synchronized on the class, so concurrent callers going through this method receive ids
		// one at a time.
		return GenerateUtil.generateId();
	}


	/**
	 *  分页查询
	 * @param listSql
	 * @param countSql
	 * @param queryArgs
	 * @param page
	 * @param size
	 * @param rowMapper
	 * @param <T>
	 * @return
	 */
	public <T> PageInfo<T> queryForPage(String listSql, String countSql, Object[] queryArgs, Integer page, Integer size, RowMapper<T> rowMapper){


		// A null argument array becomes an empty one, so both queries can still run.
		Object[] safeArgs = queryArgs == null ? new Object[0] : queryArgs;
		Integer totalSizeObj = jdbcTemplate.queryForObject(countSql, safeArgs, Integer.class);
		int totalSize = totalSizeObj == null ? 0 : totalSizeObj.intValue();

		// An empty count yields a page whose numbers are all 0 and whose list is empty, without
		// running listSql.
		if(totalSize == 0) {
			PageInfo<T> bean = new PageInfo<T>();
			bean.setContent(new ArrayList<T>());
			bean.setElementTotalSize(0);
			bean.setPage(0);
			bean.setSize(0);
			bean.setTotalPage(0);
			bean.setTotalSize(0);
			return bean;
		}


		Integer totalPage = null;
		Integer normalizedPage = page;
		Integer normalizedSize = size;
		Object[] listArgs = safeArgs;
		// Paging is applied only when both page and size are given; otherwise listSql runs with
		// the original arguments, and page, size and totalPage come back as given, with totalPage
		// null.
		if(normalizedPage != null && normalizedSize != null) {
			if(normalizedSize.intValue() <= 0) {
				normalizedSize = 10;
			}
			// Ceiling division: 25 rows at size 10 gives 25/10 + 1 = 3 pages, and 20 rows gives
			// exactly 2.
			totalPage = totalSize % normalizedSize.intValue() == 0 ?  totalSize/normalizedSize.intValue() : totalSize/normalizedSize.intValue() + 1;
			if(normalizedPage.intValue() < 1) {
				normalizedPage = 1;
			}
			// Out-of-range pages are clamped to [1, totalPage]; page 5 of 3 becomes 3, giving
			// offset (3-1)*10 = 20 and limit 10.
			if(normalizedPage.intValue() > totalPage.intValue()) {
				normalizedPage = totalPage.intValue();
			}
			int offset = (normalizedPage.intValue() - 1) * normalizedSize.intValue();
			int limit = normalizedSize.intValue();
			// limit and offset are appended after the caller's arguments in that order, so listSql
			// must end with two placeholders for LIMIT and then OFFSET.
			listArgs = new Object[safeArgs.length + 2];
			System.arraycopy(safeArgs, 0, listArgs, 0, safeArgs.length);
			listArgs[listArgs.length - 2] = limit;
			listArgs[listArgs.length - 1] = offset;
		}
		List<T> list = jdbcTemplate.query(listSql,listArgs,rowMapper);
		PageInfo<T> bean = new PageInfo<T>();
		bean.setContent(list);
		// Holds the row count of this page, while totalSize holds the count query's total.
		bean.setElementTotalSize(list.size());
		bean.setPage(normalizedPage);
		bean.setSize(normalizedSize);
		bean.setTotalPage(totalPage);
		bean.setTotalSize(totalSize);
		return bean;




	}


	/**
	 * 获取分库分表配置
	 * @return 0:禁用 1:启用
	 */
	public String getCheckSharding(){
		// Resolves <monitor root>/app/upgradeCenter/config/upgradeSetting.properties.
		String upSettingPropPath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator)+"app"+ File.separator +
				"upgradeCenter"+File.separator+"config"+File.separator+"upgradeSetting.properties";
		// When the key is absent, "1" is the fallback, which leaves the sharding check enabled.
		String in = Util.null2String(PropUtil.getProperties(upSettingPropPath,"checkSharding"), "1").trim();
		// Keeps the part before the first underscore, so "0_note" yields "0"; if that part is not
		// numeric, the whole trimmed value is returned unchanged.
		String t = in.contains("_") ? in.split("_")[0]:in;
		return Util.isNumeric(t)?t: in;
	}
	
		/**
	 * 在达梦数据库中，尝试将某一列的类型修改为 DATE。
	 * 识别规则：如果列当前类型为 varchar / varchar2 / char 之一，则执行 ALTER TABLE ... MODIFY ... DATE。
	 *
	 * - 使用 UpDBUtils 执行 ALTER TABLE 语句（非查询，使用 executeSqlNew 的 queryStatement=false）；
	 * - 依赖数据库权限与数据兼容性，执行异常会被捕获并记录；
	 * - 若无法判断列当前类型，不执行 ALTER。
	 *
	 * 返回 true 表示方法执行完成（已尝试修改或无需修改），返回 false 表示参数无效、不是达梦库或方法执行出错。
	 * 
	 */
	public <T>  boolean alterDateColumnForDM(String serverId,String columnName,Class<T> t) {
		if(Util.isBlank(serverId) || Util.isBlank(columnName) || t == null)
			return false;
		// Reused as a cursor: each executeSqlNew call loads a result that the following next and
		// getString calls read.
		UpDBUtils rs = new UpDBUtils();
		try {
			String dbtype = UpDBUtils.getOrgindbtype(serverId);
			// Returns false for any server whose original database type is not DM.
			if(Util.isBlank(dbtype) || !DBTypeEnum.DM.orgindbType().equalsIgnoreCase(dbtype))
				return false;//不是达梦库，直接返回
			String tableName = (String)getFiled(t,"tableName");
			if(Util.isBlank(tableName) || Util.isBlank(columnName.trim())) return false;
			String col = columnName.trim();
			boolean needAlter = false;
		//依次尝试通过 USER_TAB_COLUMNS、ALL_TAB_COLUMNS 查询列类型
			boolean querySucceeded = false;
			String[] strategies = new String[] {
					"SELECT DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?",
					"SELECT DATA_TYPE FROM ALL_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?"
			};
			// The loop ends at the first dictionary query that runs without error, even if it
			// found no row for the column, so ALL_TAB_COLUMNS is tried only after a
			// USER_TAB_COLUMNS failure.
			for(String strategy : strategies){
				try {
					// Table and column names are uppercased before they are compared with the data
					// dictionary.
					boolean has = rs.executeSqlNew(serverId, strategy, true, tableName.toUpperCase(), col.toUpperCase());
					if(has){
						querySucceeded = true;
						while(rs.next()) {
							String dataType = rs.getString("DATA_TYPE");
							if(dataType == null) continue;
							String dt = dataType.trim().toLowerCase();
							// Matching "char" alone already covers VARCHAR and VARCHAR2, so any
							// character type, such as CHAR(10), triggers the change.
							if(dt.contains("varchar") || dt.contains("varchar2") || dt.contains("char")) {
								needAlter = true; break;
							}
						}
						if(querySucceeded) break;
					}
				} catch(Exception ex){
					//忽略并尝试下一个策略
					logger.info("查询列类型失败，尝试下一个策略: " + ex.getMessage());
				}
			}
			// 以上查询都未成功时，使用当前用户过滤 ALL_TAB_COLUMNS 再判断一次
			if(!needAlter && !querySucceeded) {
				try {
					String owner = null;
					// 查询当前用户作为 OWNER
					boolean ok = rs.executeSqlNew(serverId, "SELECT USER AS CUR_USER FROM DUAL", true);
					if(ok && rs.next()){
						owner = rs.getString("CUR_USER");
					}
					if(!Util.isBlank(owner)){
						String ownerSql = "SELECT DATA_TYPE FROM ALL_TAB_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?";
						boolean has2 = rs.executeSqlNew(serverId, ownerSql, true, owner.toUpperCase(), tableName.toUpperCase(), col.toUpperCase());
						if(has2){
							while(rs.next()){
								String dataType = rs.getString("DATA_TYPE");
								if(dataType==null) continue;
								String dt = dataType.trim().toLowerCase();
								if(dt.contains("varchar") || dt.contains("varchar2") || dt.contains("char")) { needAlter = true; break; }
							}
						}
					}
				}catch(Exception ex){
					logger.info("使用 OWNER 查询列类型失败，可能没有权限或当前用户无法访问数据字典: " + ex.getMessage());
				}
			}
			if(needAlter){
				// Table and column names go into the statement as given, not uppercased.
				String alterSql = "ALTER TABLE " + tableName + " MODIFY (" + col + " DATE)";
				logger.info("尝试在服务["+serverId+"]上将表["+tableName+"]的列["+col+"]改为 DATE 类型："+alterSql);
				// 非查询语句：执行异常仅记录，不影响返回结果
				try {
					rs.executeSqlNew(serverId, alterSql, false);
					logger.info("alterDateColumn: 列已修改为 DATE（如果数据库执行成功）。");
					return true;
				} catch(Exception ex){
					logger.info("执行 ALTER 语句失败（可能无权限或数据不兼容）："+ex.getMessage());
					// A failed ALTER still returns true, so true means only that the attempt was
					// made.
					return true;
				}
			}
			// 列无需修改或无法判断，直接返回成功
			return true;
		} catch(Exception e){
			logger.info("alterDateColumn 遇到异常但继续执行后续逻辑："+e.getMessage());
			// false covers invalid arguments, a non-DM server, a blank table name, and any
			// exception outside the inner try blocks, such as a failed type lookup or field read.
			return false;
		}
	}
}
