package weaver.monitor.rule.common.serverOperation;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 服务的 url 访问情况：最近一次采集的访问记录（表 accesslog）
 */
public class UrlTimeHelper {

    private UrlTimeHelper() {
    }

    private static class UrlTimeHelperHolder {
        private static final UrlTimeHelper HOLDER = new UrlTimeHelper();
    }

    public static UrlTimeHelper getInstance() {
        return UrlTimeHelperHolder.HOLDER;
    }

    /**
     * 服务（机器 ip、服务名 servername）最近一次采集中访问次数占比不低于 minRatio（0~1）的 url
     */
    public List<UrlTimeDataVO> captureAppUrlTimeDatas(float minRatio, String ip, String servername) {
        List<UrlTimeDataVO> latest = latest(ip, servername);
        long total = latest.stream().mapToLong(UrlTimeDataVO::getCount).sum();
        return latest.stream().filter(url -> total > 0 && (float) url.getCount() / total >= minRatio).collect(Collectors.toList());
    }

    /**
     * 最近一次采集中 url 含有任一关键字的记录
     */
    public List<UrlTimeDataVO> captureAppUrlTimeDatasByKey(List<String> keys, String ip, String servername) {
        return latest(ip, servername).stream().filter(url -> keys.stream().anyMatch(key -> url.getUrl() != null && url.getUrl().contains(key)))
                .collect(Collectors.toList());
    }

    static List<UrlTimeDataVO> query(String where, Object... args) {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select * from accesslog where " + where + " order by counts desc",
                (rs, i) -> UrlTimeDataVO.builder().url(rs.getString("url")).count(rs.getInt("counts")).time(rs.getLong("collectTime"))
                        .ip(rs.getString("ip")).servername(rs.getString("servername")).build(), args);
    }

    private static List<UrlTimeDataVO> latest(String ip, String servername) {
        return query("ip=? and servername=? and collectTime=(select max(collectTime) from accesslog where ip=? and servername=?)",
                ip, servername, ip, servername);
    }
}
