/*
 * Catalogs the supported database types as enum constants and derives per-type connection settings
 * from them. Each constant carries a lowercase key, a mixed-case type name, a dialect family, a
 * JDBC driver class and an optional label. A string resolves to a constant by key (nameOf), by
 * constant name (typeOf) or by driver class (driverOf). Most String-taking helpers go through
 * nameOf to an enum overload that switches on the constant. The URL builders produce templates
 * with ${ip}, ${port}, ${dbName} and ${service} placeholders. Other helpers supply script
 * delimiters, identifier quote characters, error-text fragments, validation queries and a per-type
 * name string.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.ui.bean.DbSslProp;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;

public enum DBTypeEnum {
	/**
	 * Arguments are, in order: dbName (lowercase lookup key), orgindbType (mixed-case name that
	 * equals the constant name when uppercased), dbType (dialect family MYSQL, ORACLE, SQLSERVER,
	 * PG or DB2), driver class, and an optional showName.
	 */
	MYSQL("mysql", "Mysql", "MYSQL","com.mysql.cj.jdbc.Driver", "Mysql"),
	ORACLE("oracle", "Oracle", "ORACLE","oracle.jdbc.driver.OracleDriver", "Oracle"),
	SQLSERVER("sqlserver", "SQLServer", "SQLSERVER","com.microsoft.sqlserver.jdbc.SQLServerDriver", "SQLServer"),
	/**
	 * Constants built with four arguments, such as DB2, keep showName null. Those with an empty
	 * driver string (DB2, JC, GS, NT, HG, POSTGRE) have no case in the URL and driver switches
	 * below, so those switches take their default branch.
	 */
	DB2("db2", "DB2", "DB2",""),
	DM("dm", "DM", "ORACLE","dm.jdbc.driver.DmDriver", "DM"),
	ST("st", "ST", "ORACLE","com.oscar.Driver", "ST"),
	JC("jc", "JC", "ORACLE",""),
	GS("gs", "GS", "ORACLE",""),
	OB("ob", "OB", "MYSQL","com.alipay.oceanbase.jdbc.Driver", "Oceanbase(mysql租户)"),
	OBORACLE("oboracle", "OBORACLE", "ORACLE","com.alipay.oceanbase.jdbc.Driver"),
	NT("nt", "NT", "MYSQL", ""),
	PG("pg", "PG", "PG","org.postgresql.Driver", "PG"),
	HG("hg", "HG", "PG", ""),
	OG("og", "OG", "PG", "org.opengauss.Driver", "opengauss"),
	OGORACLE("ogoracle", "OGORACLE", "PG", "org.opengauss.Driver", "opengauss-A"),
	GOLDENDB("goldendb","goldendb", "MYSQL","com.goldendb.jdbc.Driver", "goldendb"),
	YAS("yas","YAS", "ORACLE","com.yashandb.jdbc.Driver", "崖山"),
	POSTGRE("postgre","Postgre", "PG","");

	/**
	 * Lowercase key that nameOf matches case-insensitively and that getDbTypeEnumMap uses as its
	 * map key.
	 */
	private String dbName="";
	private String orgindbType="";
	/**
	 * Dialect family shared by several constants. For example, OB and GOLDENDB both report MYSQL,
	 * which is how getScriptbreak gives them the ';' delimiter.
	 */
	private String dbType="";
	private String driver="";
	private String showName;
	private String SQLscriptdirectory;
	
	/**
	 * Builds a fresh map from each key to its mixed-case name, in declaration order thanks to
	 * LinkedHashMap. All 18 keys are distinct, so the map has 18 entries, e.g. "sqlserver" ->
	 * "SQLServer".
	 */
	public static LinkedHashMap<String,String> getDbTypeEnumMap(){

		LinkedHashMap<String, String> dbTypeEnumMap = new LinkedHashMap<String,String>();
		for(DBTypeEnum dbTypeEnum:DBTypeEnum.values()) {
			dbTypeEnumMap.put(dbTypeEnum.dbName(), dbTypeEnum.orgindbType);
		}
		return dbTypeEnumMap;
	}
	
	/**
	 * Matches on the constant name rather than dbName. For example, "oboracle" becomes OBORACLE
	 * via toUpperCase.
	 */
	public static DBTypeEnum typeOf(String orgindbTypeStr) {
		DBTypeEnum dbTypeEnum = null;
		try {
			// A null argument throws NullPointerException and an unknown name throws
			// IllegalArgumentException. Both are caught, printed, and turned into a null return,
			// so callers must check for null.
			dbTypeEnum = DBTypeEnum.valueOf(orgindbTypeStr.toUpperCase());
		}catch (Exception e){
			e.printStackTrace();	
		}
		return dbTypeEnum;
	}
	
	/**
	 * Returns the first constant whose key equals dbName ignoring case, or null if none does. A
	 * null argument also yields null, because equalsIgnoreCase(null) is false. Every enum overload
	 * below switches on this result, so a null return makes those switches throw
	 * NullPointerException.
	 */
	public static DBTypeEnum nameOf(String dbName) {
		DBTypeEnum[] enumList = DBTypeEnum.values();
		for(DBTypeEnum enumInstance:enumList) {
			
			if(enumInstance.dbName().equalsIgnoreCase(dbName)) {
				return enumInstance;
			}
		}
		return null;
	}
	
	/**
	 * Scans in declaration order and returns the first match. Shared drivers therefore resolve to
	 * the earlier constant: the oceanbase driver gives OB rather than OBORACLE,
	 * org.opengauss.Driver gives OG, and "" gives DB2.
	 */
	public static DBTypeEnum driverOf(String driver) {
		DBTypeEnum[] enumList = DBTypeEnum.values();
		for(DBTypeEnum enumInstance:enumList) {
			
			if(enumInstance.driver().equalsIgnoreCase(driver)) {
				return enumInstance;
			}
		}
		return null;
	}

	/**
	 * Leaves showName null.
	 */
	private DBTypeEnum(String dbName, String orgindbType,String dbType,String driver) {
		this.dbName = dbName;
		this.dbType = dbType;
		this.orgindbType = orgindbType;
		this.driver = driver;
	}

	private DBTypeEnum(String dbName, String orgindbType,String dbType,String driver,String showName) {
		this.dbName = dbName;
		this.dbType = dbType;
		this.orgindbType = orgindbType;
		this.driver = driver;
		this.showName = showName;
	}
	
	
	
	/**
	 * 获取数据库script的分割符
	 * @param dbtype
	 * @return
	 */
	public static String getScriptbreak(String dbtype) {
		// Lowercased and trimmed copy used for the direct comparisons. The family lookup on the
		// mysql line still passes the raw dbtype to nameOf.
		String orgindbtype = dbtype.toLowerCase().trim();
		
		String scriptbreak="";
		
		// Only the key "oracle" and three keys from the ORACLE family are listed here. Other
		// ORACLE-family keys such as "dm", "st" and "yas" reach '/' through later branches or the
		// final else.
		boolean isoracle = orgindbtype.equals("oracle")  ||
				"jc".equals(orgindbtype)  || "gs".equals(orgindbtype) || "oboracle".equals(orgindbtype);
		boolean isdb2 = orgindbtype.equals("db2");
		// All flags are computed before any branch. So unless the input is exactly "mysql",
		// nameOf(dbtype) is dereferenced, and dbtype must match a known key or a
		// NullPointerException follows.
		boolean ismysql = orgindbtype.equals("mysql") || nameOf(dbtype).dbType.equalsIgnoreCase("mysql");
		boolean isdm = orgindbtype.equals("dm") ;
		boolean isst = orgindbtype.equals("st") ;
		boolean issqlserver = orgindbtype.equals("sqlserver") ;
		
		// Branch order decides the result. Examples: "ob" is in the MYSQL family and gets ';';
		// "sqlserver" gets "GO"; "ogoracle" and "pg" match no flag and get '/'.
		if (isoracle) {
			scriptbreak = "/";
		} else if (isdb2) {
			scriptbreak = ";";
		} else if (ismysql) {
			scriptbreak = ";";
		} else if (isdm) {
			scriptbreak = "/";
		} else if (isst) {
			scriptbreak = "/";
		} else if (issqlserver) {
			scriptbreak = "GO";
		} else {
			scriptbreak = "/";
		}
		
		return scriptbreak;
		
	}
	
	public String dbtype() {
		return dbType;
	}
	
	public String orgindbType() {
		return orgindbType;
	}
	
	public String dbName() {
		return dbName;
	}

	public String driver() {
		return driver;
	}

	public String showName() {
		return showName;
	}
	
	/**
	 * 获取jdbc的连接信息
	 * @param dbType
	 * @return
	 */
	public static Map<String,String> getUrlAndDriver(String dbType,String ip,String port,String dbName,String dbInstance) {
		// A key that nameOf cannot resolve passes null to the switch and throws
		// NullPointerException.
		return getUrlAndDriver(nameOf(dbType),ip,port,dbName,dbInstance);
	}
	
	/**
	 * Chooses a driver and a URL template per constant, substitutes the caller's values, then
	 * returns a new map with keys "dbtype" (lowercased type name), "url" and "driver".
	 */
	public static Map<String,String> getUrlAndDriver(DBTypeEnum dbType,String ip,String port,String dbName,String dbInstance) {
		String url = "";
		String driver = "";
		switch (dbType) {
			case MYSQL:
				driver = "com.mysql.cj.jdbc.Driver";
				url = "jdbc:mysql://${ip}:${port}/${dbName}?"+
						"characterEncoding=utf8" +
						"&useSSL=false" + 
						"&autoReconnect=true" + 
						"&failOverReadOnly=false" + 
						"&serverTimezone=Asia/Shanghai" + 
						"&allowPublicKeyRetrieval=true"+
						"&allowMultiQueries=true";
				// With SSL enabled, the MySQL URL turns on certificate verification. It also
				// embeds the keystore path and password from DbSslProp directly in the URL text.
				if (JdbcUtil.isOpenDbSSL()) {
					DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
					url = "jdbc:mysql://${ip}:${port}/${dbName}?"+
							"characterEncoding=utf8" +
							"&useSSL=true" +
							"&verifyServerCertificate=true" +
							"&requireSSL=true" +
							"&trustCertificateKeyStoreUrl="+dbSslProp.getKeyStorPath()+
							"&trustCertificateKeyStorePassword="+dbSslProp.getKeyStorePassword()+
							"&autoReconnect=true" +
							"&failOverReadOnly=false" +
							"&serverTimezone=Asia/Shanghai" +
							"&allowPublicKeyRetrieval=true"+
							"&allowMultiQueries=true";
				}
				break;
			case ORACLE:
				driver = "oracle.jdbc.driver.OracleDriver";
				url = "jdbc:oracle:thin:@${ip}:${port}/${service}";
				break;
			case SQLSERVER:
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				url = "jdbc:sqlserver://${ip}:${port};DatabaseName=${dbName};SelectMethod=cursor";
				// Windows-user login is chosen by DBUtil and adds integratedSecurity to the SQL
				// Server URL.
				if (DBUtil.isSqlserverByWinUser()) {
					url = url +";integratedSecurity=true";
				}
				break;
			case PG:
				driver = "org.postgresql.Driver";
				// The database segment is the literal "ecology10", not a placeholder. It can only
				// be changed by the pgDbName property applied further down.
				url = "jdbc:postgresql://${ip}:${port}/ecology10?"+
						"connectTimeout=0&socketTimeout=0&stringtype=unspecified";
				break;
			case DM:
				driver = "dm.jdbc.driver.DmDriver";
				// The DM template has no database placeholder, so any dbName passed in is ignored
				// for DM.
				url = "jdbc:dm://${ip}:${port}";
				break;
			case ST:
				driver = "com.oscar.Driver";//驱动class
				url = "jdbc:oscar://${ip}:${port}/osrdb"+
						"?anonymousSupportPrepare=true";
				break;
			case OBORACLE:
				driver = "com.alipay.oceanbase.jdbc.Driver";//驱动class
				url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
				break;
			case OB:
				driver = "com.alipay.oceanbase.jdbc.Driver";//驱动class
				url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
				break;
			case OG:
				driver = "org.opengauss.Driver";
				url = "jdbc:opengauss://${ip}:${port}/ecology10?"+
						"connectTimeout=0&socketTimeout=0&stringtype=unspecified";
				break;
			case OGORACLE:
				driver = "org.opengauss.Driver";
				url = "jdbc:opengauss://${ip}:${port}/ecology10?"+
						"connectTimeout=0&socketTimeout=0&stringtype=unspecified";
				break;
			case YAS:
				driver = "com.yashandb.jdbc.Driver";
				url = "jdbc:yasdb://${ip}:${port}/${dbName}"+
						"?allowSemicolonTerminator=true"+
						"&mapDateToTimestamp=true";
				break;
			case GOLDENDB:
				driver = "com.goldendb.jdbc.Driver";
				url = "jdbc:goldendb://${ip}:${port}/${dbName}";
				break;
			// Types without a case (DB2, JC, GS, NT, HG, POSTGRE) log a message and return empty
			// url and driver values rather than throwing.
			default:
				LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType());
				break;
		}
		
		// Substitution is skipped for the empty URL of unsupported types. Otherwise ip and port
		// must be non-null, since String.replace throws on a null replacement.
		if(StringUtils.isNoneBlank(url)) {
			url = url.replace("${ip}", ip).replace("${port}", port);
			// A blank dbName or dbInstance is not substituted, so its placeholder stays in the URL
			// as literal text. For example, ORACLE with host "dbhost", port "1521" and instance
			// "orcl" gives "jdbc:oracle:thin:@dbhost:1521/orcl".
			if(StringUtils.isNotBlank(dbName)) {
				url = url.replace("${dbName}", dbName);
			}
			if(StringUtils.isNotBlank(dbInstance)) {
				url = url.replace("${service}", dbInstance);
			}
			
			// A non-blank pgDbName property replaces every "ecology10" in the URL. In the
			// templates above, that text appears only in the PG, OG and OGORACLE URLs.
			String pgDbName = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "pgDbName");
			if(StringUtils.isNotBlank(pgDbName)) {
				url = url.replace("ecology10", pgDbName);
			}
		}
		
		Map<String,String> map=new HashMap<String,String>();
		// The type name is lowercased for the "dbtype" entry, e.g. SQLSERVER gives "sqlserver".
		String type=dbType.orgindbType;
		map.put("dbtype", type.toLowerCase());
		map.put("url", url);
		map.put("driver", driver);
		return map;
	}
	
	/**
	 * 获取basejdbc连接
	 * @param dbType
	 * @return
	 */
	public static String getBaseUrl(DBTypeEnum dbType) {
		// Holds the same per-type templates as getUrlAndDriver, with the same MySQL SSL and SQL
		// Server integrated-security variants. Unlike that method, it returns no driver,
		// substitutes no placeholders and does not apply the pgDbName override.
		String url = "";
		switch (dbType) {
			case MYSQL:
				url = "jdbc:mysql://${ip}:${port}/${dbName}?"+
						"characterEncoding=utf8" +
						"&useSSL=false" + 
						"&autoReconnect=true" + 
						"&failOverReadOnly=false" + 
						"&serverTimezone=Asia/Shanghai" + 
						"&allowPublicKeyRetrieval=true" +
						"&allowMultiQueries=true";
				if (JdbcUtil.isOpenDbSSL()) {
					DbSslProp dbSslProp = JdbcUtil.getDbSslProp();
					url = "jdbc:mysql://${ip}:${port}/${dbName}?"+
							"characterEncoding=utf8" +
							"&useSSL=true" +
							"&verifyServerCertificate=true" +
							"&requireSSL=true" +
							"&trustCertificateKeyStoreUrl="+dbSslProp.getKeyStorPath()+
							"&trustCertificateKeyStorePassword="+dbSslProp.getKeyStorePassword()+
							"&autoReconnect=true" +
							"&failOverReadOnly=false" +
							"&serverTimezone=Asia/Shanghai" +
							"&allowPublicKeyRetrieval=true" +
							"&allowMultiQueries=true";
				}
				
				break;
			case ORACLE:
				url = "jdbc:oracle:thin:@${ip}:${port}/${service}";
				break;
			case SQLSERVER:
				url = "jdbc:sqlserver://${ip}:${port};DatabaseName=${dbName};SelectMethod=cursor";
				if (DBUtil.isSqlserverByWinUser()) {
					url = url +";integratedSecurity=true";
				}
				break;
			case PG:
				url = "jdbc:postgresql://${ip}:${port}/ecology10?"+
						"connectTimeout=0&socketTimeout=0&stringtype=unspecified";
				break;
			case DM:
				url = "jdbc:dm://${ip}:${port}";
				break;
			case ST:
				url = "jdbc:oscar://${ip}:${port}/osrdb"+
						"?anonymousSupportPrepare=true";
				break;
			case OBORACLE:
				url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
				break;
			case OB:
				url = "jdbc:oceanbase://${ip}:${port}/${dbName}";
				break;
			case OG:
				url = "jdbc:opengauss://${ip}:${port}/ecology10?"+
						"connectTimeout=0&socketTimeout=0&stringtype=unspecified";
				break;
			case OGORACLE:
				url = "jdbc:opengauss://${ip}:${port}/ecology10?"+
						"connectTimeout=0&socketTimeout=0&stringtype=unspecified";
				break;	
			case YAS:
				url = "jdbc:yasdb://${ip}:${port}/${dbName}"+
					"?allowSemicolonTerminator=true"+
					"&mapDateToTimestamp=true";
				break;
			case GOLDENDB:
				url = "jdbc:goldendb://${ip}:${port}/${dbName}";
				break;	
			default:
				LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType());
				break;
		}
		
		// Unsupported types return "" after logging.
		return url;
	}
	
	/**
	 * 获取jdbc驱动类
	 * @param dbType
	 * @return
	 */
	public static String getDriver(String dbType) {
		return getDriver(nameOf(dbType));
	}
	
	/**
	 * The types with an empty driver fall to the default and return "".
	 */
	public static String getDriver(DBTypeEnum dbType) {
		String driver = "";
		// Each case here yields the same class name as that constant's driver field. The constants
		// without a case all have an empty driver field, so for every constant the result equals
		// dbType.driver(), with a log line added for the uncased ones.
		switch (dbType) {
			case MYSQL:
				driver = "com.mysql.cj.jdbc.Driver";
				break;
			case ORACLE:
				driver = "oracle.jdbc.driver.OracleDriver";
				break;
			case SQLSERVER:
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				break;
			case PG:
				driver = "org.postgresql.Driver";
				break;
			case DM:
				driver = "dm.jdbc.driver.DmDriver";
				break;
			case ST:
				driver = "com.oscar.Driver";//驱动class
				break;
			case OBORACLE:
				driver = "com.alipay.oceanbase.jdbc.Driver";//驱动class
				break;
			case OB:
				driver = "com.alipay.oceanbase.jdbc.Driver";//驱动class
				break;
			case OG:
				driver = "org.opengauss.Driver";
				break;
			case OGORACLE:
				driver = "org.opengauss.Driver";
				break;
			case YAS:
				driver = "com.yashandb.jdbc.Driver";
				break;
			case GOLDENDB:
				driver = "com.goldendb.jdbc.Driver";
				break;
			default:
				LogUtil.writeLog("尚未支持的数据库类型："+dbType.orgindbType());
				break;
		}
		
		return driver;
	}
	
	/**
	 * 多数据库作用下字段开头
	 * @param dbType
	 * @return
	 */
	public static String columStart(String dbType) {
		// Returns only the opening quote character for identifiers, chosen per type.
		return columStart(nameOf(dbType));
	}
	
	public static String columStart(DBTypeEnum dbType) {
		String start = "";
		switch (dbType) {
			case MYSQL:
				start = "`";
				break;
			case ORACLE:
				start = "\"";
				break;
			case SQLSERVER:
				start = "[";
				break;
			// PG gets an empty string, so identifiers are left unquoted.
			case PG:
				start = "";
				break;
			case DM:
				start = "\"";
				break;
			case ST:
				start = "\"";
				break;
			case OBORACLE:
				start = "\"";
				break;
			case OB:
				start = "`";
				break;
			// Every type without its own case, including OG, YAS, GOLDENDB and DB2, gets a
			// backtick.
			default:
				start = "`";
				break;
		}
		return start;
	}
	
	public static String[] getIgnoreError(String dbType) {
		// The properties file overrides the built-in lists. Its key is the dbType string exactly
		// as passed, with no case folding.
		File file = new File(InstallConstant.PACKAGE_PATH+"config"+File.separator+"sqlIgnoerError.properties");
		if(file.exists()) {
			String properties = PropUtil.getProperties(file.getAbsolutePath(), dbType);
			if(StringUtils.isNotBlank(properties)) {
				// Full-width commas are normalized first so either comma separates entries. Each
				// entry is then trimmed and stripped of double quotes. Example: "\"already
				// exists\"，Duplicate key" becomes ["already exists", "Duplicate key"].
				properties = properties.replace("，", ",");
				// String.split keeps empty entries between adjacent commas but drops trailing
				// empty entries.
				String[] split = properties.split(",");
				List<String> list = new ArrayList<String>();
				for(String s:split) {
					list.add(s.trim().replace("\"", ""));
				}
				return list.toArray(new String[] {});
			}
		}
		// The built-in list is used when the file is missing or the key's value is blank. This
		// path needs dbType to resolve through nameOf.
		return getIgnoreError(nameOf(dbType));
	}
	
	public static String [] getIgnoreError(DBTypeEnum dbType) {
		String [] ignoreError ;
		// Each list holds fragments of database error text about objects, columns, indexes, keys
		// or constraints that already exist, duplicate or unique-key violations, extra primary
		// keys, or REVOKE of unheld privileges. Some lists include ORA- or YAS- code prefixes.
		switch (dbType) {
		case MYSQL:
			ignoreError = new String[] {
					"already exists",
					"Duplicate key",
					"Duplicate column",
					"Duplicate entry",
					"Multiple primary key defined"};
			break;
		case ORACLE:
			ignoreError = new String[] {
					"此列列表已索引",
					"表中已存在要添加的列",
					"重复的列名",
					"名称已由现有对象使用",
					"set define off",
					"set sqlblankline on",
					"column being added already exists in table",
					"ORA-00955:",//对象已经存在
					"ORA-01408:",//此列的列表以及索引现有列表一致
					"ORA-02260: table can have only one primary key",//您正在为表的多列添加主关键字
					"ORA-01927: 无法对您未授权的权限进行 REVOKE",//无法被回收
					"cannot REVOKE privileges"
					};//忽略的语句

			break;
		case SQLSERVER:
			ignoreError = new String[] {
					"各表中的列名必须唯一",
					"上已存在名称为",
					"违反了 PRIMARY KEY 约束",
					"数据库中已存在名为",
					"已在列上绑定了 DEFAULT"		//约束的默认值已存在，无需再次添加
					};//忽略的语句
			break;
		case PG:
			ignoreError = new String[] {
					"already exists",
					"duplicate key",
					"multiple primary keys",
					"已经存在",
					"重复键违反唯一约束",
					"指定多个主键是不允许的"
					};//忽略的语句
			break;
		case DM:
			ignoreError = new String[] {
					"Violate unique constraint on",// 违反了列上的唯一约束
					"唯一性约束",// 违反唯一性约束
					"already exists", // 约束名已经存在
					"已存在",
					"unique pk index already",// 表上的 unique pk index already 存在
					"此列列表已索引",//存在多个同名索引等情况
					"无法对您未授权的权限进行回收",
					"Cannot REVOKE privileges",//无法对您未授权的权限进行回收
					"already indexed"
					};//忽略的语句
			break;
		case ST:
			ignoreError = new String[] {
					"already exists",
					"表已经存在",
					"列已经存在",
					"插入重复键值",
					"multiple primary keys for table",//表上定义了多个主键
					"不能在相同列上重复建立索引"
					};//忽略的语句
			break;
		case OBORACLE:
			ignoreError = new String[] {
					"name already used by an existing constraint",
					"ORA-00955: name is already used by an existing object",
					"ORA-02264: name already used by an existing constraint",
					"Duplicate column name",
					"such column list already indexed",
					"ORA-00001",//违反唯一约束条件
					"ORA-01451",
					"Duplicate key name",//已经存在
					"ORA-01442", 
					"Multiple primary key defined", 
					"cannot REVOKE privileges"};
			break;
		case OB:
			ignoreError = new String[] {
					"already exists",
					"Duplicate key",
					"Duplicate column",
					"Duplicate entry",
					"Duplicated primary key",
					"Multiple primary key defined"};
			break;
		case OG:
			ignoreError = new String[] {
					"already exists",
					"duplicate key",
					"multiple primary keys",
					"已经存在",
					"重复键违反唯一约束",
					"指定多个主键是不允许的"
					};//忽略的语句
			break;
		case OGORACLE:
			ignoreError = new String[] {
					"already exists",
					"duplicate key",
					"multiple primary keys",
					};//忽略的语句
			break;
		case YAS:
			ignoreError = new String[] {
					"already used",// 系统中已经存在该编码
					"already exists",// 表已经存在
					"columns have been indexed",// 列已建索引或者设置了唯一性约束
					"nonexistent constraint",// 未定义约束
					"table can have only one primary key",// 表上定义了多个主键
					"index does not exist",// 索引不存在
					"YAS-02030 unique constraint" //违反唯一性约束
					};//忽略的语句
			break;
		case GOLDENDB:
			ignoreError = new String[] {
					"already exists",
					"Duplicate key",
					"Duplicate column",
					"Duplicate entry",
					"Multiple primary key defined"};
			break;
		// Types without a list get a one-element array holding an empty string, not an empty
		// array.
		default:
			ignoreError = new String[] {""};
			break;
		}
		return ignoreError;
	}
	
	public static String getValidationQuery(String dbType) {
		return getValidationQuery(nameOf(dbType));
	}
	
	/**
	 * MYSQL, ORACLE, DM, ST and YAS select from DUAL, while SQLSERVER and PG use a bare SELECT 1.
	 */
	public static String getValidationQuery(DBTypeEnum dbType) {
		String validationQuery;
		switch (dbType) {
		case MYSQL:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case ORACLE:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case SQLSERVER:
			validationQuery = "SELECT 1";
			break;
		case PG:
			validationQuery = "SELECT 1";
			break;
		case DM:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case ST:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		case YAS:
			validationQuery = "SELECT 1 FROM DUAL";
			break;
		default:
			// Remaining types, such as OB, OBORACLE, OG and GOLDENDB, get "SELECT 1 " with a
			// trailing space.
			validationQuery = "SELECT 1 ";
			break;
		}
		
		return validationQuery;
	}
	
	/**
	 * 返回提交人
	 * @param dbType
	 * @return
	 */
	
	public static String getDirector(String dbType) {
		return getDirector(nameOf(dbType));
	}
	
	/**
	 * Returns one of three fixed name strings. ORACLE and SQLSERVER share one value, MYSQL has its
	 * own, and PG, DM, ST and every other type share the default.
	 */
	public static String getDirector(DBTypeEnum dbType) {
		String directorName;
		switch(dbType) {
		case MYSQL:
			directorName="李明";
			break;
		case ORACLE:
			directorName="王强";
			break;
		case SQLSERVER:
			directorName="王强";
			break;
		case PG:
			directorName="赵磊";
			break;
		case DM:
			directorName="赵磊";
			break;
		case ST:
			directorName="赵磊";
			break;
		default:
			directorName="赵磊";
			break;
		}
		
		return directorName;
	}
	
}
