package weaver.monitor.cache;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维平台内存缓存中的一项，datas 为缓存的数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CacheManagerEntity {
    private Object datas;
}
