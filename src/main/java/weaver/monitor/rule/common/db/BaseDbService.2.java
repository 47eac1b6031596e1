package weaver.monitor.rule.common.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.H2DatabaseHealthChecker;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.dbmanager.api.EmbeddedDbRestorer;
import weaver.monitor.i18n.cache.LabelComInfo4CN;
import weaver.monitor.i18n.common.CreateLabelJsonThread;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.util.JarUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

public class BaseDbService {

    private static final Logger logger = Logger.getLogger(BaseDbService.class);
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static H2DatabaseHealthChecker h2DatabaseHealthChecker;
    private ServerInfoMapper serverInfoMapper =SpringContextUtil.getBean(ServerInfoMapper.class);
    private String MONITOR_I18N_PATH = RuntimeUtil.getMonitorAppConf() + File.separator + "monitor_i18n.properties";

    private void executeInitSql() {
        //清除用户
        try {
            // Dropping these users applies only to MySQL; any failure, including a user that does
            // not exist, is ignored so startup goes on.
            if (JdbcTemplateUtil.DataBaseName.isMysql()) {
                JdbcTemplate jdbcTemplate_root = new JdbcTemplate(DruidDataSourceManager.getDataSource("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3308/sys?useUnicode=true&useSSL=false&characterEncoding=utf8&serverTimezone=Asia/Shanghai", "root", "<db-root-password>"));
                jdbcTemplate_root.execute("drop user dbsync;");
                jdbcTemplate_root.execute("drop user klj;");
            }
        } catch (Exception e1) {
        }
        //判断数据库类型，如果数据库不是oracle或pg，那么直接使用初始化
        Enum type = PlatformDBHelper.getDbType();
        List<String> initSqls = new ArrayList<>();
        // Filled before the branch, so both database families run these install statements.
        serverInstallTables(initSqls,true);
        if(type!= PlatformDBType.ORACLE && type!=PlatformDBType.PG){
            logger.info("初始化数据库");
            createTable(initSqls,jdbcTemplate,false);
            // The statements run in list order, each in its own try, so one failing statement does
            // not stop the rest.
            initSqls.addAll(this.initSqlFile());
            for(String sql:initSqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Exception e1) {
                }
            }
            // A fresh list, so the first batch is not executed a second time.
            initSqls = new ArrayList<>();
            initSqlInformation(initSqls);
            for(String sql:initSqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Exception e1) {
                }
            }
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE,"false");
            // 默认开启cmd
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.CMD_CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.BASE_DATA_CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.SYSTEM_SETTING_CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM,"50");
            logger.info("初始化国际化数据");
            // 判断i18n开关是不是开启状态
            Properties properties=new Properties();
            FileInputStream fileInputStream=null;
            try {
                fileInputStream = new FileInputStream(MONITOR_I18N_PATH);
                properties.load(fileInputStream);
                String multilingual_switch =properties.getProperty("multilingual_switch");
                logger.info("国际化开关值multilingual_switch："+multilingual_switch);
                // Created outside the Runnable so the background thread can capture them.
                LabelComInfo4CN labelComInfo4CN= new LabelComInfo4CN();
                CreateLabelJsonThread createLabelJsonThread=new CreateLabelJsonThread();
                // Only the value "1" runs the script in a background thread and then refreshes the
                // label cache and label JSON files; any other value, or a missing property, runs
                // it synchronously with no refresh.
                if ("1".equals(multilingual_switch)){
                    //开一个子线程 跑国际化数据
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            executeI18nScript();
                            //更新labelbase缓存
                            labelComInfo4CN.removeLabelCache();
                            // 更新label.JSON文件
                            try {
                                createLabelJsonThread.createAllLabelFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }else {
                    executeI18nScript();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream!=null){
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //判断启动的时候数据库备份是否需要恢复
            if (h2DatabaseHealthChecker.isDamageRecoveryMark() ) {
                EmbeddedDbRestorer restorer = new EmbeddedDbRestorer();
                try {
                    restorer.restoreLatest(jdbcTemplate);
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            }
            logger.info("初始化触发器");
            initMonitorTrigger();
        }else{
            // Oracle and PG get only the install statements plus these; no settings, i18n data or
            // triggers are set up here.
            addExecuteInitSql(initSqls);
            for (String sql : initSqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Throwable t) {
                    logger.error("basedbservice init sql ", t.getMessage());
                }
            }
        }
    }

    /**
     * Every drop and create has its own try, so a missing trigger or a failed create never blocks
     * the next step. Drops come first so each create does not meet an existing trigger.
     */
    private void initMonitorTrigger() {
        //删除触发器
        try {
            serverInfoMapper.deleteUpdateTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoMapper.deleteUpdateContainerTrigger();
        } catch (Exception e) {
        }
        //创建触发器


        if(!ContainerUtil.isNewContainerDeploy()){
            if(PlatformConfigHelper.isXC()&& JdbcTemplateUtil.DataBaseName.isMysql()){

                try {
                    serverInfoMapper.createUpdateTriggerForXC();
                } catch (Exception e) {
                }

            }else{
                try {
                    serverInfoMapper.createUpdateTrigger();
                } catch (Exception e) {
                }
            }


        }else{
            try {
                serverInfoMapper.createUpdateContainerTrigger();
            } catch (Exception e) {
            }
        }



        // The insert triggers follow the same drop-then-choose order as the update triggers above.
        try {
            serverInfoMapper.deleteInsertTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoMapper.deleteInsertContainerTrigger();
        } catch (Exception e) {
        }
        //创建触发器
        if(!ContainerUtil.isNewContainerDeploy()){
            if(PlatformConfigHelper.isXC()&& JdbcTemplateUtil.DataBaseName.isMysql()){
                try {
                    serverInfoMapper.createInsertTriggerForXC();
                } catch (Exception e) {
                }
            }else{
                try {
                    serverInfoMapper.createInsertTrigger();
                } catch (Exception e) {
                }
            }

        }else{
            try {
                serverInfoMapper.createInsertContainerTrigger();
            } catch (Exception e) {
            }
        }


        // The server info trigger is always dropped and recreated, whatever the deploy type.
        try {
            serverInfoMapper.dropServerInfoTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoMapper.createUpdateServerInfoTrigger();
        } catch (Exception e) {
        }
    }

    /**
     * 国际化脚本执行步骤：
     * 直接读取jar包地址去搜索文件路径
     * 跳过已记录执行过的脚本，执行其余脚本
     * 执行完毕后记录脚本名称到i18n_sqlupgradeloginfo
     */
    public void executeI18nScript() {
        logger.info("国际化数据开始");
        String scriptPath = "initDB/" + JdbcTemplateUtil.getDataBaseName().toLowerCase() + "/*.sql";// 只读取当前数据库相关的文件
        // For example, a database name of "MySQL" gives "initDB/mysql/". Entries are matched with
        // contains, so this segment may appear anywhere in the entry path.
        String presentDB = "initDB/" + JdbcTemplateUtil.getDataBaseName().toLowerCase() + "/";
        //按日生成
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // 读取每一行
        String readline = "";
        //一个字符串缓存
        String sqlstr = "";
        String linepara1 = ";";
        List<String> executedSql = new ArrayList<>();
        // 从表里查询关于已经执行过得脚本名称
        String sql0 = "select distinct scriptname from i18n_sqlupgradeloginfo where delete_type=0";
        try {
            List<Map<String, Object>> haveBeenExecuted = jdbcTemplate.queryForList(sql0);
            for (Map<String, Object> map : haveBeenExecuted) {
                String scname = (String) map.get("scriptname");
                if (scname != null && !"".equals(scname)) {
                    executedSql.add(scname.trim());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

        //jar包读取方式读取它下面的文件
        JarFile jarFile;
        try {
            // Takes the text after "file:" and before "!" of the resource URL. For example,
            // "file:/app/lib/x.jar!/pkg/" gives "/app/lib/x.jar". The class is expected to be
            // loaded from a jar.
            jarFile = new JarFile(JarUtils.class.getResource("").getFile().split("file:")[1].split("!")[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Enumeration<JarEntry> entrys = jarFile.entries();// jar文件中所有的文件和文件夹
        scriptPath.substring(0, scriptPath.lastIndexOf("/") + 1);// 路径前缀，结果未使用
        //遍历所有的jarEntry
        while (entrys.hasMoreElements()) {
            JarEntry jar = entrys.nextElement();
            String name = jar.getName();// 这个就是具体的文件名称
            // The skip check uses the full entry name, the same form written to the log below.
            if (!executedSql.contains(name)) {//根据脚本名称判断是否存在已经执行直接过滤
                if (name.endsWith(".sql") && name.contains(presentDB)) {
                    //字符串清空
                    sqlstr = "";
                    boolean excuteRes = true;
                    BufferedReader is = null;
                    try {
                        is = new BufferedReader(new InputStreamReader(JarUtils.class.getClassLoader().getResourceAsStream(name), "UTF-8"));
                    } catch (Exception e) {
                        //文件句柄生成失败，文件读取失败，日志记录
                        excuteRes = false;
                        logger.error(e.getMessage(),e);
                    }
                    try {
                        // A statement ends only on a line that is exactly ";" after trimming. A
                        // semicolon at the end of a text line stays in the statement. Lines
                        // starting with "--" are dropped, and the rest are joined with single
                        // spaces.
                        while ((readline = is.readLine()) != null) {
                            logger.info("启动中，正在初始化i18n国际化脚本，请稍等...");
                            //readline去除前后空格
                            readline = readline.trim();
                            if (readline.equalsIgnoreCase(linepara1)) {
                                if (sqlstr.trim().equals("")) {
                                    continue;
                                } else {
                                    //直接更新数据
                                    try {
                                        // A failing statement is logged and discarded, and the
                                        // file still counts as run.
                                        jdbcTemplate.execute(sqlstr);
                                        sqlstr = "";
                                    } catch (Exception e) {
                                        logger.error("##ExeuteError1.sql##===>File:" + name);
                                        sqlstr = "";
                                    }
                                }
                            } else {
                                if (readline != null) {
                                    //判断注释
                                    if(!readline.startsWith("--")){
                                        sqlstr = sqlstr + " " + readline;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A read error stops this file, but its log row is still written below.
                        logger.error("##ExeuteError2.sql##===>File:" + name);
                    } finally {
                        // 关闭资源文件
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                logger.error(e.getMessage(),e);
                            }
                        }
                    }
                    //最终写入脚本执行成功生成日志
                    String create_time = format.format(date);
                    // excuteRes turns false only when the file cannot be opened. A file whose
                    // statements failed is still logged and is not retried on the next start.
                    if (excuteRes) {
                        String insertLog = "insert into i18n_sqlupgradeloginfo(create_time,delete_type,scriptname) values('" + create_time + "','" + 0 + "','" + name + "')";
                        try {
                            jdbcTemplate.execute(insertLog);
                        } catch (Exception e) {
                            logger.error("##ERROR3##===File:" + name);
                            logger.error(e.getMessage(),e);
                        }
                    }
                }
            }
        }
        logger.info("国际化数据结束");
    }

}
