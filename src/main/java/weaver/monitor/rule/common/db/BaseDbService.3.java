package weaver.monitor.rule.common.db;

import java.util.List;
import weaver.monitor.rule.common.system.SystemInfoService;
import weaver.monitor.util.ContainerUtil;

/**
 * Holds the seed SQL for the monitoring tables: warning options, monitoring datasources, warning
 * ways, operations and after-operations. The method shown only appends SQL text to a list. Nothing
 * in it opens a connection or runs a statement.
 */
public class BaseDbService {
    /**
     * initSqls must be a non-null, mutable list. Statements are only ever appended, never removed
     * or reordered. Several updates below have an effect only when they run after the insert of
     * the same id, so whatever runs the list must keep its order. The text uses MySQL syntax:
     * backtick-quoted names, CONCAT, multi-row VALUES, and AUTO_INCREMENT and COMMENT in the table
     * definition. Another SQL dialect would reject parts of it.
     */
    private void initSqlInformation(List<String> initSqls) {
        // 服务器负载阈值按CPU核数计算，取不到核数时使用默认值
        String cpuInfoHigh = "'50'";
        String cpuInfoMiddle = "'20'";
        String cpuInfoLow = "'10'";
        // No exception leaves this block, so the rest of the seed list is always built, whether or
        // not the core count could be read.
        try {
            // parseInt reads getCpu() as a decimal int. A null, empty or non-numeric value makes
            // it throw NumberFormatException, which the catch below absorbs, and the three
            // defaults stay in place.
            Integer cpuCount = Integer.parseInt(new SystemInfoService().getSystemInfo().getCpu());
            // A core count of zero or less also keeps the defaults, so thresholds are never '0' or
            // negative.
            if (cpuCount != null && cpuCount > 0) {
                // Thresholds scale as 5x, 3x and 1x the core count. For example, 4 cores gives
                // high '20', middle '12', low '4', and 16 cores gives '80', '48', '16'. The
                // multiplication is plain int arithmetic, so only a count above Integer.MAX_VALUE
                // / 5 would wrap.
                cpuInfoHigh = "'" + (5 * cpuCount) + "'";
                cpuInfoMiddle = "'" + (3 * cpuCount) + "'";
                cpuInfoLow = "'" + cpuCount + "'";
            }
        } catch (Throwable e1) {
            // Catching Throwable also covers Errors raised while building SystemInfoService. Only
            // the stack trace is printed, and the server-load row falls back to '50', '20', '10'.
            e1.printStackTrace();
        }

        // Every warn_center_option insert uses this column order. The high, middle and low
        // thresholds are quoted strings, and the three frequency columns follow as bare numbers.
        // datasource_id names a monitor_datasource id that is inserted further down the list. Here
        // datasource '3' is the pool-usage percentage, so this row warns at 70, 80 and 90 percent.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('8022acdf-e57c-4f69-918a-23aba8294e39', '应用连接数已使用百分比告警', null, 1, '应用连接数已使用百分比', '1', null,"
                + " '3', 1, '90', '80', '70', 300, 500, 600, '2022-04-21 18:12:21', '2022-06-16 18:13:05', 1);");
        // This is a message-type option. The high column carries the alert text instead of a
        // number, and middle and low are null, so only one level exists for it.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('fbe78c06-859b-8fce-6269-7dca9f9185be', '用户在运维平台停止服务', null, 1, '用户在运维平台停止服务', '1', null,"
                + " '18', 1, '服务已停止!', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('faa85548-6200-4438-986d-3e0d7f45085d', '应用总线程数告警', null, 1, '应用总线程数告警', '1', null,"
                + " '2', 1, '1000', '800', '500', 300, 500, 600, '2022-04-21 18:06:56', '2022-06-16 17:51:45', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('e5aa16d7-c501-41ec-adcf-9d802653187b', '服务访问状态告警', null, 1, '服务访问状态告警', '2', null, '15', " +
                "1, '服务无法访问!', null, null, 300, 500, 600, '2022-06-30 15:02:17', '2022-06-30 15:02:20', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('d59f15ae-3287-4be6-9466-364cc132908f', '服务器登录用户数', null, 1, '服务器登录用户数', '2', null, '10', " +
                "2, '10', '8', '6', 300, 500, 600, '2022-06-06 15:00:03', '2022-06-06 15:00:05', 1);");
        // This is the only statement whose values depend on the running machine. The three
        // threshold strings are concatenated as they stand, with no extra quoting. For 4 cores the
        // VALUES part reads 2, '20', '12', '4', 300, ...
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('ce236e6e-9771-4c2a-907f-c62c5e96f434', '服务器负载', null, 1, '服务器负载', '2', null, '9', " +
                "2, " + cpuInfoHigh + ", " + cpuInfoMiddle + ", " + cpuInfoLow + ", 300, 500, 600, '2022-06-06 14:59:13', '2022-06-06 14:59:15', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('c819b712-97f3-4f57-a4c4-9c2fc3f55fd1', '服务器内存使用率(%)', null, 1, '服务器内存使用率(%)', '2', null, '6', " +
                "2, '95', '92', '90', 300, 500, 600, '2022-06-06 14:56:35', '2022-06-06 14:56:38', 1);");

        // This writes the same 95/92/90 thresholds the insert above uses. A default row (def=1)
        // that already existed before this list ran therefore ends up matching a new one. Rows
        // with def other than 1 keep their own values.
        initSqls.add("update warn_center_option set low='90',middle='92',high='95' where id='c819b712-97f3-4f57-a4c4-9c2fc3f55fd1' and def=1");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('c6ded94c-714b-4732-828e-0fdb80fb441d', 'mysql数据库日志状态', null, 1, 'mysql数据库日志状态', '2', null, '16', " +
                "0, 'mysql 日志没有开启！这可能会导致数据丢失，请及时处理！', null, null, 300, 500, 600, '2022-07-01 15:56:56', '2022-07-01 15:56:59', 1);");

        // This must stay after the insert of c6ded94c. On a fresh table it then overrides that
        // insert's high text and high_frequency, so the final row carries 'Mysql BinLog检测到异常！' and
        // 86400. There is no def filter, so the row is rewritten whatever its def value.
        initSqls.add("update warn_center_option set high_frequency=86400,high='Mysql BinLog检测到异常！' where id='c6ded94c-714b-4732-828e-0fdb80fb441d' ");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('ab437264-f01a-47f4-865c-c8755e00579c', '服务器端口打开数', null, 1, '服务器端口打开数', '2', null, " +
                "'13', 2, '40000', '35000', '30000', 300, 500, 600, '2022-06-06 15:03:35', '2022-06-06 15:03:37', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('930af63d-9f32-4381-8508-82459e28b1bc', '服务器磁盘读取速度(kb/s)', null, 1, '服务器磁盘读取速度(kb/s)'," +
                " '1', null, '7', 2, '200000', '150000', '100000', 300, 500, 600, '2022-06-06 14:57:43', '2022-06-06 14:57:46', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('0fc991b1-d77d-4e5a-98ab-56c464c9a1de', '服务器磁盘写入速度(kb/s)', null, 1, '服务器磁盘写入速度(kb/s)', '1', null, " +
                "'8', 2, '200000', '150000', '100000', 300, 500, 600, '2022-06-06 14:58:30', '2022-06-06 14:58:33', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('6f57ef66-5b9b-1a21-2594-c0fab14400b7', '代理失联告警', null, 1, '代理失联告警', '1', null, '20', 2, '代理失联,请检查！', null, null, 300, 500, 600, '2023-06-15 15:46:11', '2023-06-15 15:46:13', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('52d10070-f406-3469-e55f-cdbe0aa46842', '操作系统杀服务进程告警', null, 1, '操作系统杀服务进程告警', '2', null, '17', 1, '进程被操作系统kill！', null, null, 300, 500, 600, '2023-06-15 00:47:34', '2023-06-15 00:47:35', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('4b25c836-9439-4e73-a782-52085a49f4c6', '服务器网络接收速度(kb/s)', null, 1, '服务器网络接收速度(kb/s)', '1', null, " +
                "'11', 2, '20000', '18000', '17000', 300, 500, 600, '2022-06-06 15:00:58', '2022-06-06 15:01:00', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b', '服务器cpu使用率(%)', null, 1, '服务器cpu使用率(%)', '2', null, '5', " +
                "2, '90', '85', '80', 300, 500, 600, '2022-06-06 14:55:50', '2022-06-06 14:55:52', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('3e9c9936-eb94-4f36-92ae-ea369401fd8a', '服务器磁盘空间使用率(%)', null, 1, '服务器磁盘空间使用率(%)', '2', null, '4', " +
                "2, '90', '85', '80', 300, 500, 600, '2022-06-06 00:32:36', '2022-06-06 00:34:53', 1);");

        // This option is seeded with enable 0, unlike its neighbours, so it exists but does not
        // fire until someone turns it on.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('2e8dfc75-52a7-2926-3367-37df2116d087', '服务异常停止告警', null, 0, '用户未在运维平台操作停止服务，但服务进程已停止', '1', null, '19', 1, '服务异常停止！', null, null, 300, 500, 600, '2023-06-15 14:59:13', '2023-06-15 14:59:15', 1);");

        //GC频繁
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('28bd97ea-8067-46e7-8dfb-694111c1a508', 'JVM-FGC频繁', null, 1, 'JVM-FGC频繁', '1', null, '1', " +
                "1, '5', '4', '3', 300, 500, 600, '2022-04-21 17:44:09', '2022-04-21 17:44:09', 1);");

        //服务核心配置文件发生变动
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('eb883399-a37c-a835-b8d7-d7a2f5a2c50b', '服务核心配置文件发生变动', null, 1, '服务核心配置文件发生变动', '2', null, '22', " +
                "1, ',', null, null, 300, 500, 600, '2023-08-02 10:57:44', '2023-08-02 10:57:46', 1);");

        // The warn_way_id lists such as '2,3,4,5' refer to the warn_center_warn_way ids seeded
        // near the end of the method. Because this insert comes before the CONCAT update further
        // down, its value becomes '2,3,4,5,6' once that update runs.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('3334b139-143b-4f9e-9875-d11408486227', '数据库表大小告警(GB)', null, 1, '数据库表大小告警(单位:GB)', '2,3,4,5', null, '33',\n" +
                "        0, '100', '70', '50', 300, 500, 600, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('082c434b-e504-4f84-84fd-7863383e3d85', '周边服务状态异常告警', null, 1, '周边服务状态异常告警', '2,3,4,5', null, '34', 3, '服务状态异常!', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('b7a0b475-e7b4-4b8e-a263-5be333426c54', 'nfs挂载告警', null, 1, 'nfs挂载告警', '2,3,4,5', null, '35', 2, 'nfs挂载告警', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1)");

        // This sets warn_name, description and high to the same text as the insert, so a row with
        // this id that existed with different texts is brought in line. A new row is left
        // unchanged.
        initSqls.add("update warn_center_option set warn_name='nfs挂载告警',description='nfs挂载告警',high='nfs挂载告警' where id='b7a0b475-e7b4-4b8e-a263-5be333426c54'");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('780a0796-c189-421d-8eca-2e2b64e5220a', '服务进程权限异常', null, 1, '服务进程权限异常', '2,3,4,5', null, '36', 1,\n" +
                "        '服务进程权限异常', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('a09a3bbd-d375-baa0-39ff-10251e6291ac', '服务数据库连接状态', null, 1, '服务数据库连接状态', '2,3,4,5', null, '37', 1, '服务数据库无法连接', null, null, 300, 500, 600, '2024-05-08 10:14:30', '2024-05-08 10:14:32', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('feab4add-d381-de13-8e44-17889459927b', '服务器根目录及临时目录磁盘占用', null, 1, '服务器根目录及临时目录磁盘占用', '2,3,4,5', null, '38', 2, '90', null, null, 300, 500, 600, '2024-05-20 15:56:17', '2024-05-20 16:10:25', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('6b2b27a8-c406-747d-74ee-1ba2d974108a', '服务目录文件权限告警', null, 1, '服务所在目录两层目录权限', '2,3,4,5', null, '39', 4, '服务目录权限异常', null, null, 300, 500, 600, '2024-06-24 17:25:32', '2024-06-24 17:25:35', 1);");

        // This row's three frequencies differ from each other (360 / 1000 / 1000) rather than
        // following the common 300 / 500 / 600 pattern. It points at datasource '101', whose class
        // name is rewritten after it is inserted.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('8a9c98ce-2180-c9c3-fe62-1b7d500a970f', '日志关键字告警', null, 1, '日志关键字告警', '2,3,4,5', null, '101', 1, '日志存在错误信息', null, null, 360, 1000, 1000, '2024-06-29 18:11:37', '2024-06-29 18:11:39', 1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('ee259db8-0c4f-2c4e-226b-0e71256fd5f3', 'Oracle数据库表空间使用率(%)', null, 1, 'Oracle数据库表空间使用率(%)', '2,3,4,5',\n" +
                "        null, '201', 0, '95', '92', '90', 86400, 86400, 86400, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1)");

        // From here on some inserts list the deleted column and set it to 0. Inserts that leave
        // the column out take whatever default the table defines for it.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('812d0e3e-9e51-4a1d-8710-00075bfb49dc', 'Oracle数据库归档空间使用率(%)', null, 1, 'Oracle数据库归档空间使用率(%)', '2,3,4,5', null, '203', 0, '97', '95', '92', 3600, 3600, 3600, '2023-12-12 10:41:59', '2024-09-10 15:18:02', 1, 0);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('336cb7f9-f8fe-c323-f7fc-008ba1cc9d89', 'SqlServer备份未开启', null, 1, 'SqlServer备份未开启', '2,3,4,5', null, '204', 0, 'SqlServer备份未开启', null, null, 86400, 30, 30, '2024-11-22 10:41:59', '2024-11-22 10:41:59', 1, 0)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('f8cab4b3-126e-e09c-c308-2b4f012ef3e2', 'SqlServer事务日志大小（单位M）', null, 1, 'SqlServer事务日志大小（单位M）', '2,3,4,5', null, '205', 0, '153600', '133120', '102400', 86400, 86400, 86400, '2024-11-22 10:42:59', '2024-11-22 10:42:59', 1, 0)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('82a01f58-fbc3-1c57-a6cd-73c079edaecb', '达梦数据库未定时收集统计信息', null, 1, '达梦数据库未定时收集统计信息', '2,3,4,5,6', null, '206', 0,\n" +
                "        '达梦数据库未定时收集统计信息', null, null, 86400, 86400, 86400, '2024-09-12 15:17:35', '2024-09-12 15:17:37', 1, 0)");
        // The description says the threshold is the number of days left. high '10' is therefore
        // the smallest value, and the order runs opposite to the percentage rows: 10 days left is
        // the most severe level and 30 the least.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('6ba24a82-f029-d99b-ff2e-a28aaf0c9e4d', 'Oracle数据库用户即将过期', null, 1, 'Oracle数据库用户即将过期（阈值为剩余天数）',\n" +
                "        '2,3,4,5', null, '202', 0, '10', '20', '30', 86400, 86400, 86400, '2023-12-12 10:41:59', '2024-09-10 14:29:03',\n" +
                "        1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('2bf6dbca-8c1b-dbd8-4222-1f7445a43018', 'Nfs挂载目录权限', null, 1, 'Nfs挂载目录权限与服务进程用户权限是否一致',\n" +
                "        '2,3,4,5', null, '41', 1, '权限异常', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2024-09-12 15:17:37',\n" +
                "        1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('9d82601e-eb9b-4851-dd43-ceb8bc6df9e4', '服务P90-Http平均响应时间告警', null, 1, '服务P90-Http平均响应时间告警',\n" +
                "        '1,2,3,4,5', null, '102', 1,\n" +
                "        '5000', '3500', '3000', 1800, 1800, 1800, '2025-03-13 17:40:29', '2025-03-13 17:40:29', 1, 0)");
        // The match is on the exact string triple high '1000', middle '800', low '700'. Only a row
        // still holding those values is moved to 5000/3500/3000 with all frequencies at 1800. A
        // row whose thresholds were changed to anything else is left as it is. Running the
        // statement twice changes nothing more.
        initSqls.add("update warn_center_option set high='5000',middle='3500',low='3000',high_frequency=1800,middle_frequency=1800,low_frequency=1800 where id='9d82601e-eb9b-4851-dd43-ceb8bc6df9e4' and high='1000' and middle='800' and low='700'");
        // This sets warn_way_id to 1 and the disk write thresholds to the same
        // 200000/150000/100000 the insert uses. The numbers are written unquoted here, while the
        // inserts quote them.
        initSqls.add("update warn_center_option set warn_way_id=1,high=200000,middle=150000,low=100000 where id='0fc991b1-d77d-4e5a-98ab-56c464c9a1de';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='27f9d371-4641-4b30-b6db-aeb7c9f44175';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='4b25c836-9439-4e73-a782-52085a49f4c6';");
        initSqls.add("update warn_center_option set warn_way_id=1,high=200000,middle=150000,low=100000 where id='930af63d-9f32-4381-8508-82459e28b1bc';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='ab437264-f01a-47f4-865c-c8755e00579c';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='d59f15ae-3287-4be6-9466-364cc132908f';");
        // Matching is by substring, so every warn_way_id containing the character 2 but not 6 gets
        // ',6' appended. For example, '2' becomes '2,6', '1,2' becomes '1,2,6' and '2,3,4,5'
        // becomes '2,3,4,5,6', while '1' and anything already containing 6 are untouched. Each
        // result contains 6, so the statement is idempotent. It only reaches rows that exist when
        // it runs; rows inserted later in this list keep their literal values.
        initSqls.add("UPDATE warn_center_option\n" +
                "SET warn_way_id =\n" +
                "        CASE\n" +
                "            WHEN warn_way_id NOT LIKE '%6%' AND warn_way_id LIKE '%2%' THEN\n" +
                "                CONCAT(warn_way_id, ',6')\n" +
                "            ELSE\n" +
                "                warn_way_id\n" +
                "            END\n" +
                "WHERE warn_way_id NOT LIKE '%6%' AND warn_way_id LIKE '%2%';");
        // This rewrites the FGC option's name and description to the same text the insert uses, so
        // an existing row with other texts is aligned.
        initSqls.add("update warn_center_option set warn_name='JVM-FGC频繁',description='JVM-FGC频繁' where id='28bd97ea-8067-46e7-8dfb-694111c1a508';");
        // This runs after the inserts of 4b25c836, 0fc991b1, 930af63d and d59f15ae, all of which
        // insert with enable 1. The final state of those rows is therefore disabled.
        initSqls.add("update warn_center_option set enable=0 where id='4b25c836-9439-4e73-a782-52085a49f4c6';");
        initSqls.add("update warn_center_option set enable=0 where id='27f9d371-4641-4b30-b6db-aeb7c9f44175';");
        initSqls.add("update warn_center_option set enable=0 where id='0fc991b1-d77d-4e5a-98ab-56c464c9a1de';");
        initSqls.add("update warn_center_option set enable=0 where id='930af63d-9f32-4381-8508-82459e28b1bc';");
        initSqls.add("update warn_center_option set enable=0 where id='d59f15ae-3287-4be6-9466-364cc132908f';");


        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('27f9d371-4641-4b30-b6db-aeb7c9f44175', '服务器网络发送速度(kb/s)', null, 1, '服务器网络发送速度(kb/s)', '1', null, " +
                "'12', 2, '20000', '18000', '17000', 300, 500, 600, '2022-06-06 15:01:45', '2022-06-06 15:01:47', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('1c2e6be1-1cd8-4dc9-a8fc-eda3e45eb530', '服务器时间差告警(s)', null, 1, '服务器时间差告警(s)', '2', null, '14', " +
                "2, '180', '120', '60', 300, 500, 600, '2022-06-30 14:45:09', '2022-06-30 14:45:12', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('fbe78c06-859b-8fce-6269-7dca9f9185be', '用户在运维平台停止服务', null, 1, '用户在运维平台停止服务', '1', null, '18', 1, " +
                "'服务已停止!', null, null, 30, 500, 600, '2023-06-15 11:16:00', '2023-06-16 17:26:55', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('cdfd89c9-3d53-f3a6-d8ca-3ce8b58d0d44', 'JVM内存溢出告警', null, 1, 'JVM内存溢出告警', '2', null, '21', " +
                "1, 'JVM内存溢出!', null, null, 30, 180, 600, '2023-07-13 17:57:00', '2023-07-13 17:57:01', 1);");

        //服务核心配置文件发生变动告警恢复
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('c4ccf13e-9f91-8c8e-e2a9-b6ef99902b27', '服务核心配置文件修改告警恢复', null, 1, '服务核心配置文件修改告警恢复', '1', null, '23', " +
                "1, ',', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");

        initSqls.add("delete from warn_center_option where id in ('3d93fb08-5116-feb4-20b3-a8d8273ee4eb','a510c3de-3414-c08b-0fda-b952d7f185fd','6e3777bf-f20e-fbed-6550-ceed90e5bd8c')");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('17f2d4f9-7855-1e9a-e666-cff8ae0b8b31', 'RedisQPS', null, 1, 'RedisQPS', '2', null, '30', " +
                "3, '300000', '250000', '200000', 300, 500, 600, '2023-08-28 15:45:21', '2023-08-28 15:45:22', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('1d0a7f6e-3b8b-fbd3-a670-7f4fa5d18eb4', 'RabbitMQ内存百分比(%)', null, 1, 'RabbitMQ内存百分比(%)', '2', null, '27', " +
                "3, '100', '90', '80', 300, 500, 600, '2023-08-28 09:42:49', '2023-08-28 09:42:54', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('483aa654-a865-386a-7005-f4fc2fa47679', 'Mysql线程数', null, 1, 'Mysql线程数', '2', null, '31', " +
                "0, '100', '80', '70', 300, 500, 600, '2023-08-28 17:58:56', '2023-08-28 17:58:58', 1);");

        // category 0 is the value the insert already uses. This brings a pre-existing row with
        // another category to 0.
        initSqls.add("UPDATE warn_center_option SET category = 0 WHERE id='483aa654-a865-386a-7005-f4fc2fa47679'");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('4cc086be-c014-87bc-90d7-0a03c1675998', 'Redis客户端连接数', null, 1, 'Redis客户端连接数', '2', null, '29', " +
                "3, '20000', '18000', '15000', 300, 500, 600, '2023-08-28 15:43:42', '2023-08-28 15:43:44', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('b2dd99dd-0721-e74c-9a18-8816159ea275', 'Redis内存百分比(%)', null, 1, 'Redis内存百分比(%)', '2', null, '28', " +
                "3, '100', '95', '90', 300, 500, 600, '2023-08-28 14:45:36', '2023-08-28 14:45:39', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('f147cb24-e274-4099-95a0-15632c09f362', 'Nacos-AccessLog被开启', null, 1, 'nacos请求日志(accessLog)被开启，可能导致占用大量磁盘空间', '2', null, '32', " +
                "3, 'nacos请求日志(accessLog)被开启，可能导致占用大量磁盘空间,请及时关闭！', null, null, 10800, 3600, 1800, '2023-11-02 14:02:43', '2023-11-02 14:02:44', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('3334b139-143b-4f9e-9875-d11408486227', '数据库表大小告警(GB)', null, 1, '数据库表大小告警(单位:GB)', '2,3,4,5', null, '33',\n" +
                "        0, '100', '70', '50', 300, 500, 600, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('082c434b-e504-4f84-84fd-7863383e3d85', '周边服务状态异常告警', null, 1, '周边服务状态异常告警', '2,3,4,5', null, '34', 3, '服务状态异常!', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('b7a0b475-e7b4-4b8e-a263-5be333426c54', 'nfs挂载告警', null, 1, 'nfs挂载告警', '2,3,4,5', null, '35', 2, 'nfs挂载告警', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1)");

        initSqls.add("update warn_center_option set warn_name='nfs挂载告警',description='nfs挂载告警',high='nfs挂载告警' where id='b7a0b475-e7b4-4b8e-a263-5be333426c54'");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('5312a427-ec17-4569-9470-27bd70f38de4', '服务器编码设置错误', null, 1, '服务器编码设置错误', '2,3,4,5', null, '40', 2, '服务器编码应设置为en_US.UTF-8', null, null, 86400, 500, 600, '2024-04-10 12:00:00', '2024-03-15 12:00:00', 1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('a09a3bbd-d375-baa0-39ff-10251e6291ac', '服务数据库连接状态', null, 1, '服务数据库连接状态', '2,3,4,5', null, '37', 1, '服务数据库无法连接', null, null, 300, 500, 600, '2024-05-08 10:14:30', '2024-05-08 10:14:32', 1);");

        // This sets high_frequency to the same 86400 the insert of 5312a427 uses. Here it is
        // written as a quoted string, whereas the insert gives it as a number.
        initSqls.add("UPDATE warn_center_option SET high_frequency = '86400' WHERE id = '5312a427-ec17-4569-9470-27bd70f38de4';");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('780a0796-c189-421d-8eca-2e2b64e5220a', '服务进程权限异常', null, 1, '服务进程权限异常', '2,3,4,5', null, '36', 1,\n" +
                "        '服务进程权限异常', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1);");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('feab4add-d381-de13-8e44-17889459927b', '服务器根目录及临时目录磁盘占用', null, 1, '服务器根目录及临时目录磁盘占用', '2,3,4,5', null, '38', 2, '90', null, null, 300, 500, 600, '2024-05-20 15:56:17', '2024-05-20 16:10:25', 1);");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('6b2b27a8-c406-747d-74ee-1ba2d974108a', '服务目录文件权限告警', null, 1, '服务所在目录两层目录权限', '2,3,4,5', null, '39', 4, '服务目录权限异常', null, null, 300, 500, 600, '2024-06-24 17:25:32', '2024-06-24 17:25:35', 1);");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('8a9c98ce-2180-c9c3-fe62-1b7d500a970f', '日志关键字告警', null, 1, '日志关键字告警', '2,3,4,5', null, '101', 1, '日志存在错误信息', null, null, 360, 1000, 1000, '2024-06-29 18:11:37', '2024-06-29 18:11:39', 1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('ee259db8-0c4f-2c4e-226b-0e71256fd5f3', 'Oracle数据库表空间使用率(%)', null, 1, 'Oracle数据库表空间使用率(%)', '2,3,4,5',\n" +
                "        null, '201', 0, '95', '92', '90', 86400, 86400, 86400, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('812d0e3e-9e51-4a1d-8710-00075bfb49dc', 'Oracle数据库归档空间使用率(%)', null, 1, 'Oracle数据库归档空间使用率(%)', '2,3,4,5', null, '203', 0, '97', '95', '92', 3600, 3600, 3600, '2023-12-12 10:41:59', '2024-09-10 15:18:02', 1, 0);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('336cb7f9-f8fe-c323-f7fc-008ba1cc9d89', 'SqlServer备份未开启', null, 1, 'SqlServer备份未开启', '2,3,4,5', null, '204', 0, 'SqlServer备份未开启', null, null, 86400, 30, 30, '2024-11-22 10:41:59', '2024-11-22 10:41:59', 1, 0)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('f8cab4b3-126e-e09c-c308-2b4f012ef3e2', 'SqlServer事务日志大小（单位M）', null, 1, 'SqlServer事务日志大小（单位M）', '2,3,4,5', null, '205', 0, '153600', '133120', '102400', 86400, 86400, 86400, '2024-11-22 10:42:59', '2024-11-22 10:42:59', 1, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('82a01f58-fbc3-1c57-a6cd-73c079edaecb', '达梦数据库未定时收集统计信息', null, 1, '达梦数据库未定时收集统计信息', '2,3,4,5,6', null, '206', 0,\n" +
                "        '达梦数据库未定时收集统计信息', null, null, 86400, 86400, 86400, '2024-09-12 15:17:35', '2024-09-12 15:17:37', 1, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('6ba24a82-f029-d99b-ff2e-a28aaf0c9e4d', 'Oracle数据库用户即将过期', null, 1, 'Oracle数据库用户即将过期（阈值为剩余天数）',\n" +
                "        '2,3,4,5', null, '202', 0, '10', '20', '30', 86400, 86400, 86400, '2023-12-12 10:41:59', '2024-09-10 14:29:03',\n" +
                "        1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('2bf6dbca-8c1b-dbd8-4222-1f7445a43018', 'Nfs挂载目录权限', null, 1, 'Nfs挂载目录权限与服务进程用户权限是否一致',\n" +
                "        '2,3,4,5', null, '41', 1, '权限异常', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2024-09-12 15:17:37',\n" +
                "        1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable,\n" +
                "                                           description, warn_way_id, rule_id, datasource_id, category, high, middle, low,\n" +
                "                                           high_frequency, middle_frequency, low_frequency, create_time, modify_time, def)\n" +
                "           VALUES ('bc30b475-e7b4-4b8e-a263-5be333426c56', '检查内置容器化数据库', null, 1, '检查是不是使用了内置容器化数据库，如果使用了且不是E10TEST用户，需要告警提醒', '1',\n" +
                "                   null, '42', 0, '检测到应用当前使用的数据库是内置容器化数据库，有宕机风险，建议更换数据库，如有疑问，请联系王明、李华', null, null, 43200, 43200, 43200, '2024-03-15\n" +
                "           10:44:11', '2024-03-15 10:44:12', 1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('9d82601e-eb9b-4851-dd43-ceb8bc6df9e4', '服务P90-Http平均响应时间告警', null, 1, '服务P90-Http平均响应时间告警',\n" +
                "        '1,2,3,4,5', null, '102', 1,\n" +
                "        '5000', '3500', '3000', 1800, 1800, 1800, '2025-03-13 17:40:29', '2025-03-13 17:40:29', 1, 0)");
        initSqls.add("update warn_center_option set high='5000',middle='3500',low='3000',high_frequency=1800,middle_frequency=1800,low_frequency=1800 where id='9d82601e-eb9b-4851-dd43-ceb8bc6df9e4' and high='1000' and middle='800' and low='700'");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('dfabf9f1-f121-b1d9-1efc-e5dd0e35f9ee', 'RabbitMQ消息堆积量', null, 1,\n" +
                "        'RabbitMQ消息堆积量', '2,3,4,5', null, '43', 3, '200000', '150000', '100000', 300, 500, 600,\n" +
                "        '2024-05-20 15:56:17', '2025-08-12 14:08:18', 1, 0)");
        // category 3 matches the insert above. This moves an existing RabbitMQ backlog row to
        // category 3 as well.
        initSqls.add("update warn_center_option set category=3 where id='dfabf9f1-f121-b1d9-1efc-e5dd0e35f9ee'");
        // The three ES rows that follow are the ones seeded with def 0. Statements filtered on
        // def=1, like the memory threshold update earlier, do not reach them.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('dc8307c5-7550-e13d-9ccd-09806ecda399', 'ES堆内存使用率', null, 1, 'ES堆内存使用率', '1', null,\n" +
                "        '44', 3, '100', '98', '97', 300, 500, 600, '2024-05-20 15:56:17', '2025-08-12 14:08:18', 0, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('e5c8a872-97cf-b4ec-e5de-17bf0fef6ea3', 'ES读取平均耗时', null, 1, 'ES读取平均耗时', '1', null,\n" +
                "        '45', 3, '100', '80', '60', 300, 500, 600, '2024-05-20 15:56:17', '2025-08-12 14:08:18', 0, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('cdd081ff-c9df-5cdf-1b78-bb16b90e47e9', 'ES写入平均耗时', null, 1, 'ES写入平均耗时', '1', null,\n" +
                "        '46', 3, '100', '80', '60', 300, 500, 600, '2024-05-20 15:56:17', '2025-08-12 14:08:18', 0, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('8f132b5c-8679-075f-e210-c4dca4b49131', 'ES健康状态', null, 1, 'ES健康状态',\n" +
                "        '2,3,4,5', null, '47', 3, 'ES健康状态异常', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2024-09-12 15:17:37',\n" +
                "        1, 0)");
        // The container status option and its datasource row '49' are each guarded by their own
        // call to ContainerUtil.isNewContainerDeploy(). Both calls must return the same result for
        // this option to have a datasource to point at. When the call returns false, neither row
        // is appended.
        if (ContainerUtil.isNewContainerDeploy()) {
            initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('68260739-7bce-f9a5-ac1e-647f167d21e3', '容器状态异常告警', null, 1, '容器状态异常告警', '2,3,4,5,6', null, '49', 1, '容器状态异常告警', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2025-09-04 15:29:00', 1, 0)");
        }
        // This option points at datasource '48', which reads the raw ActiveCount rather than a
        // percentage. Its thresholds 150/100/80 are connection counts, not percent.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('a384c5d7-f07a-917a-c64a-67de0969ec6f', '应用活动连接数告警', null, 1, '应用端数据库活动连接数告警', '1,2,3,4,5,6',\n" +
                "        null, '48', 1, '150', '100', '80', 300, 500, 600, '2026-01-06 18:11:16', '2026-01-06 18:11:16', 1, 0)");
        //二开服务文件告警
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('c175bea5-89fd-489e-848c-a137e5004915', '二开服务文件告警', null, 1, '二开服务文件告警', '1,2', null, '501', 0, '二开服务文件告警', null, null, 10800, 3600, 3600, '2025-07-28 10:44:11', '2025-07-28 10:44:12', 1)");
        // Here all three frequencies are 300, so every level repeats at the same interval.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('ed60fe48-4869-0f25-a9db-e4c09e19c5bc', 'Mysql数据库磁盘满告警', null, 1, 'Mysql数据库磁盘满告警，通过执行sql判断是否抛出空间满异常进行告警', '1,2,3,4,5,6', null, '207', 0, 'Mysql数据库磁盘满', null, null, 300, 300, 300, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1, 0)");
        // jvm元空间使用率告警
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('b9acf7ed-0c02-9154-7648-15ba193420fb', '服务JVM元空间使用率告警(%)', null, 1, 'java服务的jvm元空间使用率告警，单位%', '1,2,3,4,5,6', null, '50', 1, '90', '95', '98', 300, 500, 600, '2025-03-13 17:40:29', '2025-03-13 17:40:29', 1, 0)");
        // The filter needs both the option id and the old datasource_id 49, so only the metaspace
        // option is moved to datasource 50. The container status option also holds datasource_id
        // '49' but has a different id, so it keeps pointing at 49. The matching fix for
        // monitor_datasource further down keys on datasource_name for the same reason, so the
        // container_status datasource keeps id 49.
        initSqls.add("update warn_center_option set datasource_id=50 where id='b9acf7ed-0c02-9154-7648-15ba193420fb' and datasource_id=49");
        // CPU IO等待
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, table_name, fields, time_field, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('53', 4, 'cpu_wa', 'monitor_db', 'cpu_detail_info', 'wa', 'INFO_TIME', 'IP', 'CPU IO等待(wa%)', 'CPU IO等待(wa%)', 1, 1, '2026-06-03 10:00:00', '2026-06-03 10:00:00');");
        // These thresholds are 30/20/15 on the wa% value of datasource '53'. Frequencies grow from
        // 300 to 600 to 1200 as severity drops.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('9d3a5e61-3c7d-4f21-a3b5-7e8f9c01d345', 'CPU IO等待(wa%)', null, 1, 'CPU IO等待(wa%)', '1,2,3,4,5,6', null, '53', 2, '30', '20', '15', 300, 600, 1200, '2026-06-03 10:00:00', '2026-06-03 10:00:00', 1);");
        // This must run after the insert of c175bea5, which is seeded with 10800/3600/3600. On a
        // fresh table all three frequencies end at 43200, and an existing row is moved to 43200
        // too.
        initSqls.add("update warn_center_option set high_frequency='43200', middle_frequency='43200', low_frequency ='43200'  where id = 'c175bea5-89fd-489e-848c-a137e5004915'");

        // 监控项基线数据
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('1', 3, 'e10_jvm_data', 'monitor_db', null, null, null, null, 'JVM_MEM_INFO', 'FGC', 'INFO_TIME', null, null, 'SERVERID', 'JVM内存FGC次数', 'JVM内存FGC次数', 1, 1, '2022-04-21 17:30:23', '2022-04-21 17:30:26');");
        // class_name is the prefix 'rule-WarningRule/' followed by a fully qualified class name.
        // The package part has to match the class's real package exactly as spelled, including the
        // 'dfault' segment.
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('10', 1, 'server_loginCount', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LoginCountServerWarning', 'machine_id', '服务器登录数', '服务器登录数', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('11', 1, 'server_net_read', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NetReadServerWarning', 'machine_id', '服务器网络读取速度', '服务器网络读取速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('12', 1, 'server_net_write', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NetWriteServerWarning', 'machine_id', '服务器网络写入速度', '服务器网络写入速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('13', 1, 'server_portCount', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.PortCountServerWarning', 'machine_id', '服务器端口打开数', '服务器端口打开数', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('14', 1, 'server_time', null, null, null, null, null, null, 'WrongTime', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SystemTimeWarning', 'machine_id', '服务器时间', '服务器时间', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('15', 1, 'e10_access', null, null, null, null, null, null, '', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppAccessStatusWarning', 'SERVERID', '服务访问状态', '服务访问状态', 2, 1, '2022-06-30 14:59:53', '2022-06-30 14:59:55');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('16', 1, 'database_mysqllog', null, null, null, null, null, null, '', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MysqlLogWarning', '', 'mysql日志状态', 'mysql日志状态', 2, 1, '2022-06-30 14:59:53', '2022-06-30 14:59:55');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('17', 1, 'system_log_event', 'monitor_db', null, null, null, null, 'system_log_event', null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SystemKillProcessWarning', 'server_id', '操作系统杀服务进程', '操作系统杀服务进程', 2, 1, '2023-06-15 00:46:00', '2023-06-15 09:36:03');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('18', 1, 'operationlog', 'monitor_db', null, null, null, null, 'operationlog', null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.UserOnMonitorStopServerWarning', 'server_id', '用户在运维平台停止服务', '用户在运维平台停止服务', 2, 1, '2023-06-15 11:13:47', '2023-06-15 11:13:48');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('19', 1, 'appStopStatus', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppStopStatusWarning', 'server_id', '服务异常停止', '服务异常停止', 2, 1, '2023-06-15 14:58:24', '2023-06-15 14:58:27');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('2', 4, 'e10_thread', 'monitor_db', null, null, null, null, 'CONCURRENT_INFO', 'WEAVER_THREAD_COUNT', 'INFO_TIME', null, null, 'SERVERID', '应用总线程数', '应用总线程数', 1, 1, '2022-04-21 17:40:29', '2022-04-21 17:40:31');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('20', 1, 'monitoragent', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning', 'machine_id', '代理状态', '代理状态', 2, 1, '2023-06-15 15:45:31', '2023-06-15 15:45:32');");
        // fields is an expression, not a column. It yields the used share of the pool as a
        // percentage. For example, ActiveCount 40 with MaxActive 50 gives 80, which reaches the
        // middle threshold '80' of option 8022acdf.
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('3', 5, 'e10_DB_pool', 'monitor_db', null, null, null, null, 'e10druidpoolinfo', '100*ActiveCount/MaxActive', 'INFO_TIME', null, null, 'SERVERID', '应用已用连接数百分比', '应用已用数据库连接数百分比', 1, 1, '2022-04-21 18:11:16', '2022-04-21 18:11:19');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('4', 1, 'server_disk', null, null, null, null, null, null, 'disk', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskWarnData', 'machine_id', '服务器磁盘空间', '服务器磁盘空间', 1, 1, '2022-06-06 00:31:24', '2022-06-06 00:31:28');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('5', 1, 'server_cpu', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CpuServerWarning', 'machine_id', '服务器cpu', '服务器cpu', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('6', 1, 'server_mem', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MemServerWarning', 'machine_id', '服务器内存', '服务器内存', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('7', 1, 'server_disk_read', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskReadServerWarning', 'machine_id', '服务器磁盘读速度', '服务器磁盘读速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('8', 1, 'server_disk_write', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskWriteServerWarning', 'machine_id', '服务器磁盘写速度', '服务器磁盘写速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('9', 1, 'server_loadAvg', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LoadAvgServerWarning', 'machine_id', '服务器负载', '服务器负载', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('21', 1, 'e10_jvm_oom', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.JvmOOMWarning', 'SERVERID', 'JVM内存溢出', 'JVM内存溢出', 2, 1, '2023-07-13 17:52:41', '2023-07-13 17:52:43');");

        //服务核心配置文件发生变动
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('22', 1, 'core_config_change_log', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CoreConfigWarning', 'SERVERID', '服务核心配置文件修改日志', '服务核心配置文件修改日志', 3, 1, '2023-08-02 10:48:48', '2023-08-02 10:48:51');");
        //服务核心配置文件发生变动告警恢复
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('23', 1, 'core_config_change_recover', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CoreConfigWarningRecover', 'SERVERID', '服务核心配置文件修改告警恢复', '服务核心配置文件修改告警恢复', 4, 1, '2023-08-02 10:48:48', '2023-08-02 10:48:51');");
        //停用('24','25','26')数据源
        initSqls.add("update monitor_datasource set enable=0 where id in ('24','25','26')");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('27', 1, 'around_server_mq_mem', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MqMemWarning', 'SERVERID', 'RabbitMQ内存占用', 'RabbitMQ内存占用', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('28', 1, 'around_server_redis_mem', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.RedisMemWarning', 'SERVERID', 'Mysql内存占用', 'Mysql内存占用', 1, 1, '2023-08-28 14:36:39', '2023-08-28 14:36:42');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('29', 1, 'around_server_redis_client', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.RedisClientWarning', 'SERVERID', 'Redis客户端连接数', 'Redis客户端连接数', 1, 1, '2023-08-28 14:38:52', '2023-08-28 14:38:53');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('30', 1, 'around_server_redis_qps', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.RedisQPSWarning', 'SERVERID', 'RedisQPS', 'RedisQPS', 1, 1, '2023-08-28 14:40:05', '2023-08-28 14:40:06');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('31', 1, 'around_server_mysql_thread', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MysqlThreadWarning', 'SERVERID', 'Mysql线程数', 'Mysql线程数', 1, 1, '2023-08-28 17:57:01', '2023-08-28 17:57:02');");

        //nacos-access.log
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('32', 1, 'around_server_nacos_access_log', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NacosAccessLogWarning', 'SERVERID', 'Nacos-AccessLog开启', 'Nacos-AccessLog开启', 2, 1, '2023-11-02 13:58:56', '2023-11-02 13:58:58');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('33', 1, 'database_table_size', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DataBaseTableSizeWarning', null, '数据库表大小',\n" +
                "        '数据库表大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('34', 1, 'around_server_status', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', '周边服务状态',\n" +
                "        '周边服务状态', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('35', 1, 'server_nfs', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsWarning', 'machine_id', 'Nfs挂载检查', 'Nfs挂载检查', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES('40', 1, 'server_charset', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerCharsetWarning','machine_id', '服务器编码检查', '服务器编码检查', 3, 1, '2024-04-10 12:00:00', '2024-04-10 12:00:00')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('36', 1, 'server_process_permission', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerProcessPermissionsWarning', 'SERVERID',\n" +
                "        '服务进程权限',\n" +
                "        '服务进程权限', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('38', 1, 'server_system_disk', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskSystemGenDirWarnData', 'machine_id', '服务器系统磁盘', '服务器系统磁盘', 3, 1, '2024-05-20 15:52:57', '2024-05-20 15:52:59');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('39', 1, 'server_dir_permission', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerDirPermissionsWarning', 'SERVERID', '服务目录权限', '服务目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('101', 1, 'server_logKeyword', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.secondev.warn.LogKeywordWarning', 'SERVERID', '日志关键字告警', '日志关键字告警', 3, 1, '2024-06-29 18:08:04', '2024-06-29 18:08:08')");
        // This comes right after the insert of '101' and replaces its secondev package with the
        // common.dfault one. A freshly inserted row and a pre-existing one both end up naming the
        // same class.
        initSqls.add("update monitor_datasource set class_name='rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LogKeywordWarning' where id='101'");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('201', 1, 'oracle_tableSpace', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleTableSpaceUsedWarning', null, 'oracle表空间大小',\n" +
                "        'oracle表空间大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('202', 1, 'oracle_userOverTime', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUserOverTimeWarning', null,\n" +
                "        'oracle数据库用户过期', 'oracle数据库用户过期', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('203', 1, 'oracle_usedSpace', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUsedSpaceWarning', null, 'oracle归档空间使用率', 'oracle归档空间使用率', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('204', 1, 'sqlserver_backup', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerBackupWarning', null, 'sqlserver数据库备份', 'sqlserver数据库备份', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('205', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerLogNumWarning', null, 'sqlserver日志大小', 'sqlserver日志大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('206', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DMLastAnalyzedWarning', null,\n" +
                "        '达梦数据库未定时收集统计信息',\n" +
                "        '达梦数据库未定时收集统计信息', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('41', 1, 'server_nfs_dir_permission', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsDirPermissionsWarning', 'SERVERID', 'nfs目录权限',\n" +
                "        'nfs目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url,\n" +
                "                                username,\n" +
                "                                password, database_name, table_name, fields, time_field, query_sql, class_name,\n" +
                "                                condition_fields, show_name, description, result_type, enable, create_time,\n" +
                "                                modify_time)\n" +
                "VALUES ('42', 1, 'check_inner_container_mysql', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CheckInnerContainerMysql',\n" +
                "        null, '内置容器化数据库检查', '检查是不是使用了内置容器化数据库，如果使用了且不是E10TEST用户，需要告警提醒', 3, 1, '2025-03-12 10:00:00',\n" +
                "        '2025-03-12 10:00:00')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('102', 1, 'e10_p90_http', null, null, null, null, null, null, null,\n" +
                "        null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.PnHttpResponseTimeWarning', 'SERVERID', '服务P90-Http平均响应时间', '服务P90-Http平均响应时间', 1, 1, '2025-03-13 17:40:29',\n" +
                "        '2025-03-13 17:40:29')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username,\n" +
                "password, database_name, table_name, fields, time_field, query_sql, class_name,\n" +
                "condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES\n" +
                "('501', 1, 'sec_file_warn', null, null, null, null, null, null, null, null, null,\n" +
                "'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SecServerFileWarning', null, '二开服务文件告警', '二开服务文件告警', 3, 1, '2025-07-28 15:37:35', '2025-07-28 15:37:36')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('43', 1, 'around_server_mq_message_tital', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MqMessageTotalWarning', 'SERVERID',\n" +
                "        'RabbitMQ消息堆积量',\n" +
                "        'RabbitMQ消息堆积量', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('44', 1, 'around_server_es_mem', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsMemWarning', 'SERVERID',\n" +
                "        'ES堆内存使用率', 'ES堆内存使用率', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('45', 1, 'around_server_es_read_time', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsReadTimeWarning', 'SERVERID',\n" +
                "        'ES读取平均耗时', 'ES读取平均耗时', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('46', 1, 'around_server_es_write_time', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsWriteTimeWarning', 'SERVERID',\n" +
                "        'ES写入平均耗时', 'ES写入平均耗时', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('47', 1, 'around_server_es_health', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsHealthWarning', 'SERVERID', 'ES健康状态',\n" +
                "        'ES健康状态', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

        // This uses the same guard as the container status option above. The two rows are appended
        // together or not at all, as long as both calls agree.
        if (ContainerUtil.isNewContainerDeploy()) {
            initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('49', 1, 'container_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ContainerStatusWarning', 'SERVERID', '容器状态异常告警', '容器状态异常告警', 3, 1, '2026-02-13 10:36:40', '2026-02-13 10:36:42')");
        }

        // This reads the same e10druidpoolinfo table as datasource '3' but takes the raw
        // ActiveCount with query_way 6 instead of a percentage expression. Option a384c5d7
        // therefore compares plain counts against it.
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('48', 6, 'e10_DB_pool_fixed', 'monitor_db', null, null, null, null, 'e10druidpoolinfo', 'ActiveCount',\n" +
                "        'INFO_TIME', null, null, 'SERVERID', '应用活动连接数', '应用活动数据库连接数', 1, 1,\n" +
                "        '2026-01-06 18:11:16', '2026-01-06 18:11:19')");

        //mysql数据库磁盘空间
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('207', 1, 'mysql_diskspace', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MysqlDiskSpaceWarning', null, 'Mysql数据库磁盘空间满告警', 'Mysql数据库磁盘空间满告警', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

        // jvm元空间使用率告警
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('50', 1, 'e10_jvm_metaspace', 'monitor_db', null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.JvmMetaspaceWarning', 'SERVERID', 'Jvm元空间使用率', 'Jvm元空间使用率', 1, 1, '2026-04-27 08:11:16', '2026-04-27 08:11:19')");
        // jvm元空间使用率告警id修复
        initSqls.add("update monitor_datasource set id=50 where id=49 and datasource_name='e10_jvm_metaspace'");

        // 服务器句柄数和进程句柄使用率
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('51', 1, 'server_handle', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerHandleWarning', 'machine_id', '服务器句柄数使用率(%)', '服务器句柄数使用率(%)', 1, 1, '2026-06-03 10:00:00', '2026-06-03 10:00:00');");
        // This option is appended after its datasource '51'. Its thresholds are 90/80/70 percent
        // with frequencies 300/600/1200.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('9e1d5f35-2f8e-4320-b36e-7a3f9e06b253', '服务器句柄数使用率(%)', null, 1, '服务器句柄数使用率(%)', '1,2,3,4,5,6', null, '51', 2, '90', '80', '70', 300, 600, 1200, '2026-06-03 10:00:00', '2026-06-03 10:00:00', 1);");
        // Datasource '52' and its option on the next line form a pair. The option's datasource_id
        // '52' must match this id.
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('52', 1, 'process_handle', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ProcessHandleWarning', 'SERVERID', '进程句柄数使用率(%)', '进程句柄数使用率(%)', 1, 1, '2026-06-03 10:00:00', '2026-06-03 10:00:00');");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('ab7ea38c-50c2-4f1b-a0e4-2c3f8e57e2e1', '进程句柄数使用率(%)', null, 1, '进程句柄数使用率(%)', '1,2,3,4,5,6', null, '52', 1, '90', '80', '70', 300, 600, 1200, '2026-06-03 10:00:00', '2026-06-03 10:00:00', 1, 0);");
        // Ids '1' to '6' here are the values the comma-separated warn_way_id lists above use. For
        // example, '1,2' names the log and WeChat ways, and the CONCAT update appends '6', the
        // webHook way. The VALUES list is positional, so it relies on the table having exactly
        // these seven columns in this order.
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('1', 'log_way', '日志', NULL, '日志', '2022-04-15 16:27:17', '2022-04-15 16:27:19');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('2', 'weixin_way', '微信公众号', NULL, '微信公众号', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('3', 'sms_way', '短信', NULL, '短信', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('4', 'im_way', 'IM', NULL, 'IM', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('5', 'email_way', '邮件', NULL, '邮件', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('6', 'webHook_way', 'webHook', NULL, 'webHook', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");

        // These operation rows are positional with four values. They depend on the table's column
        // order, while the upgrade row further down names its columns.
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '一键dump', 'getDump.json', '一键dump');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '修改配置', 'batchModifyConfig.json', '修改配置');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '修改预警规则', 'wc_updateWarnOption.json', '修改预警规则');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '容器化调整服务节点', 'changeDeployment.json', '容器化调整服务节点');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '停止服务', 'stopserver.json', '停止服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '停止服务(容器化)', 'stopDeployment.json', '停止服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '停止服务(资源中心)', 'rc_stopApp.json', '停止服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '创建服务器', 'rc_createServer.json', '创建服务器');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '删除预警', 'wc_deleteWarnOption.json', '删除预警');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '启动服务', 'startserver.json', '启动服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '启动服务(容器化)', 'startDeployment.json', '启动服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '启动服务(资源中心)', 'rc_startApp.json', '启动服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '导入服务器', 'rc_batchReportServer.json', '导入服务器');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '开启预警', 'wc_turnOnWarnOption.json', '开启预警');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '新增定时重启设置', 'restartSave.json', '新增定时重启设置');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '添加预警规则', 'wc_addWarnOption.json', '添加预警规则');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '禁用预警', 'wc_turnOffWarnOption.json', '禁用预警');");
        /*治理-服务升级*/
        initSqls.add("INSERT INTO `operation`  (operation_type, operation_name, operation_url, operation_detail) VALUES ('server_option', '服务升级', 'emonitorUp_autoUpgrade', '服务升级');");
        // 后置告警
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('1', '3e9c9936-eb94-4f36-92ae-ea369401fd8a', '清理日志', '清理日志', 1, 1, 1, 1, null, '2023-11-02 13:41:48', '2023-11-02 13:41:51', 1, 1);");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('2', '3d93fb08-5116-feb4-20b3-a8d8273ee4eb', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        // option_id points at a warn_center_option id seeded above, here the FGC option 28bd97ea.
        // The row ids are given as strings from '1' upward.
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('3', '28bd97ea-8067-46e7-8dfb-694111c1a508', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('4', '8022acdf-e57c-4f69-918a-23aba8294e39', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('5', 'cdfd89c9-3d53-f3a6-d8ca-3ce8b58d0d44', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('6', 'ce236e6e-9771-4c2a-907f-c62c5e96f434', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('7', 'e5aa16d7-c501-41ec-adcf-9d802653187b', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('8', 'faa85548-6200-4438-986d-3e0d7f45085d', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('10', '4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('11', '082c434b-e504-4f84-84fd-7863383e3d85', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:52:44', '2024-10-21 14:52:46', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('12', '483aa654-a865-386a-7005-f4fc2fa47679', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:53:39', '2024-10-21 14:53:41', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('13', '4cc086be-c014-87bc-90d7-0a03c1675998', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:54:46', '2024-10-21 14:54:47', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('14', 'a09a3bbd-d375-baa0-39ff-10251e6291ac', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:56:14', '2024-10-21 14:56:16', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('15', 'ab437264-f01a-47f4-865c-c8755e00579c', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:56:52', '2024-10-21 14:56:53', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('16', '17f2d4f9-7855-1e9a-e666-cff8ae0b8b31', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 15:31:09', '2024-10-21 15:31:11', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('17', '9d82601e-eb9b-4851-dd43-ceb8bc6df9e4', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 15:31:09', '2024-10-21 15:31:11', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('18', 'a384c5d7-f07a-917a-c64a-67de0969ec6f', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 15:31:09', '2024-10-21 15:31:11', 1, 1)");
        // Option 4b20d24d already has after-operation '10'. An option can carry several
        // after-operations, each with its own id and operation_type.
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('19', '4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b', '输出CpuTop日志', '输出CpuTop日志', 1, 1, 1, 4, null, '2026-05-27 18:03:37', '2026-05-27 18:03:39', 1, 1)");

        // Both white-list rows go in one multi-row VALUES statement with explicit ids 1 and 2.
        initSqls.add("INSERT INTO secondev_check_white (id, file_name) VALUES (1, 'weaver-loom-sdk'),(2,'weaver-emonitor-api')");

        // Both helpers receive the same list. Whatever they append lands after the after-operation
        // seeds and before the settings row and the warn_way_id update below.
        systemViewInit(initSqls);
        userMenuInit(initSqls);

        // The VALUES list is positional with seven values, so it depends on the column order of
        // server_waring_setting.
        initSqls.add("INSERT INTO `server_waring_setting` VALUES (1,0,2,2,0,1,1800);");
        // Only rows whose warn_way_id is exactly '2' are rewritten, giving '2,3,4,5'. Rows the
        // CONCAT update already turned into '2,6' do not match and keep that value. Rows inserted
        // after that update with a plain '2', such as the Redis and RabbitMQ options, are the ones
        // changed here.
        initSqls.add("update warn_center_option set warn_way_id='2,3,4,5' where warn_way_id='2';");
        // This is the last statement in the list. id is AUTO_INCREMENT, so inserts into this table
        // do not supply it. The COMMENT clauses are MySQL syntax stored with the column
        // definitions. Because this is a plain CREATE TABLE, running it against a database that
        // already has config_modify_record raises an error.
        initSqls.add("CREATE TABLE config_modify_record (\n" +
                "  id INTEGER PRIMARY KEY AUTO_INCREMENT COMMENT '主键',\n" +
                "  username VARCHAR(100) COMMENT '数据库用户名',\n" +
                "  ip_port VARCHAR(300) COMMENT '数据库IP:端口(支持IPv6和域名)',\n" +
                "  old_value VARCHAR(500) COMMENT '旧密码',\n" +
                "  new_value VARCHAR(500) COMMENT '新密码',\n" +
                "  create_time DATETIME COMMENT '修改时间'\n" +
                ");");
    }

}
