package weaver.monitor.rule.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.monitorX.bean.MemInfo;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BaseDbServiceTest {
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 采集规则写入的线程数、JVM 内存、连接池记录，服务操作规则按服务 id 或机器 ip + 服务名读回
     */
    @Test
    void metricHistory() {
        BaseDbService db = BaseDbService.getInstance();
        String serverId = "f_srv1";
        for (String table : new String[]{"CONCURRENT_INFO", "JVM_MEM_INFO", "e10druidpoolinfo"}) {
            jdbcTemplate.update("delete from " + table + " where SERVERID=?", serverId);
        }
        jdbcTemplate.update("delete from server_info where id=?", serverId);
        jdbcTemplate.update("insert into server_info(id,machine_id,server_name,enable) values(?,?,'f_app','1')",
                serverId, MachineInfoManager.getInstance().getLocalMachine().getId());
        String ip = MachineInfoManager.getInstance().getLocalMachine().getIp();
        Date now = new Date();
        Date from = new Date(now.getTime() - 3600_000);
        Date to = new Date(now.getTime() + 3600_000);

        ConcurrentInfo c = new ConcurrentInfo();
        c.setInfoTime(now);
        c.setThreadCount(42);
        db.insertConcurrentInfo(c, serverId);
        List<ConcurrentInfo> threads = db.queryConcurrentInfo(from, to, serverId);
        assertEquals(1, threads.size());
        assertEquals(42, threads.get(0).getThreadCount());
        assertEquals(42, db.queryMaxConcurrentInfoCount(from, to, ip, "f_app"));
        assertEquals(1, db.queryConcurrentInfoOverId(threads.get(0).getId().intValue() - 1, 1.0, ip, "f_app").size());

        MemInfo mem = new MemInfo();
        mem.setCurrentTime(now.getTime());
        mem.setSUsed(5);
        mem.setTUsed(77);
        db.insertMemInfo(mem, serverId);
        MemInfo empty = new MemInfo();
        empty.setCurrentTime(now.getTime());
        db.insertMemInfo(empty, serverId);
        assertEquals(List.of(77L), db.queryMemInfo(from, to, serverId).stream().map(MemInfo::getTUsed).collect(Collectors.toList()));

        DruidPoolInfo pool = new DruidPoolInfo();
        pool.setName("f_pool");
        pool.setActiveCount(3L);
        pool.setMaxActive(20);
        db.insertDruidPoolInfo(pool, serverId);
        assertEquals(3, db.queryDBPool(from, to, serverId).get(0).getActiveCount());
        jdbcTemplate.update("delete from server_info where id=?", serverId);
    }
}
