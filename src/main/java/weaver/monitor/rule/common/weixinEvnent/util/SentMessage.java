package weaver.monitor.rule.common.weixinEvnent.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 * 读取已发出的告警（表 warning_message），最新的在前。
 */
public class SentMessage {

    private SentMessage() {
    }

    private static class SentMessageHolder {
        private static final SentMessage INSTANCE = new SentMessage();
    }

    public static SentMessage getInstance() {
        return SentMessageHolder.INSTANCE;
    }

    /**
     * 分页取告警，按时间倒序。除页码与每页条数外，各条件为 null 时不参与筛选：
     * level 告警级别，ip 机器，serverId 服务，title 标题（包含），inWhiteList 是否在白名单，
     * startTime、endTime 告警时间范围（yyyy-MM-dd HH:mm:ss，含端点）。
     */
    public IPage<WarningMessage> getNew10Msg(int current, int size, Integer level, String ip, String serverId, String title,
                                            Integer inWhiteList, String startTime, String endTime) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        StringBuilder where = new StringBuilder(" where 1=1");
        List<Object> args = new ArrayList<>();
        if (level != null) {
            where.append(" and wm.level=?");
            args.add(level);
        }
        if (StringUtils.isNotEmpty(ip)) {
            where.append(" and wm.ip=?");
            args.add(ip);
        }
        if (StringUtils.isNotEmpty(serverId)) {
            where.append(" and wm.server_id=?");
            args.add(serverId);
        }
        if (StringUtils.isNotEmpty(title)) {
            where.append(" and wm.title like ?");
            args.add("%" + title + "%");
        }
        if (inWhiteList != null) {
            where.append(" and wm.in_white_list=?");
            args.add(inWhiteList);
        }
        if (StringUtils.isNotEmpty(startTime)) {
            where.append(" and wm.time>=?");
            args.add(startTime);
        }
        if (StringUtils.isNotEmpty(endTime)) {
            where.append(" and wm.time<=?");
            args.add(endTime);
        }
        String from = " from warning_message wm left join server_info si on wm.server_id=si.id";
        Page<WarningMessage> page = new Page<>(current, size);
        Long total = jdbcTemplate.queryForObject("select count(*)" + from + where, Long.class, args.toArray());
        page.setTotal(total == null ? 0 : total);
        List<Object> pageArgs = new ArrayList<>(args);
        pageArgs.add(size);
        pageArgs.add((long) (current - 1) * size);
        page.setRecords(jdbcTemplate.query("select wm.id, wm.ip, wm.title, wm.msg_type, wm.server_id, wm.time, wm.level, wm.in_white_list,"
                        + " wm.warn_way, wm.stack_trace, si.server_name" + from + where + " order by wm.time desc limit ? offset ?",
                new BeanPropertyRowMapper<>(WarningMessage.class), pageArgs.toArray()));
        return page;
    }
}
