package weaver.monitor.rule.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 数据库类型目录（驱动、地址模板、脚本分隔符）与安装配置
 */
class ConstantTest {

    @Test
    void dbTypeCatalogue() {
        Map<String, String> pg = DBTypeEnum.getUrlAndDriver("pg", "10.0.0.1", "5432", null, null);
        assertTrue(pg.get("url").startsWith("jdbc:postgresql://10.0.0.1:5432/ecology10?"), pg.get("url"));
        assertEquals("org.postgresql.Driver", pg.get("driver"));
        assertEquals("pg", pg.get("dbtype"));
        Map<String, String> oracle = DBTypeEnum.getUrlAndDriver("oracle", "h", "1521", null, "orcl");
        assertEquals("jdbc:oracle:thin:@h:1521/orcl", oracle.get("url"));
        assertEquals(DBTypeEnum.OB, DBTypeEnum.driverOf("com.alipay.oceanbase.jdbc.Driver"));
        assertEquals(DBTypeEnum.OBORACLE, DBTypeEnum.typeOf("oboracle"));
        assertEquals(";", DBTypeEnum.getScriptbreak("goldendb"));
        assertEquals("GO", DBTypeEnum.getScriptbreak("sqlserver"));
        assertEquals("/", DBTypeEnum.getScriptbreak("dm"));
        assertTrue(DBTypeEnum.getBaseUrl(DBTypeEnum.YAS).endsWith("?allowSemicolonTerminator=true&mapDateToTimestamp=true"));
    }

    @Test
    void installSettingsAndParentServices() {
        assertTrue(InstallConfigConstant.putVaue("f_dbType", "mysql"));
        assertEquals("mysql", InstallConfigConstant.getValue("f_dbType"));
        assertFalse(InstallConfigConstant.putVaue("f_dbType", null));
        assertEquals(2, ServerParentEnum.getTypeOfStatic("WEAVER-SECONDEV-SERVICE"));
        assertEquals(ServerParentEnum.DEFAULT, ServerParentEnum.serverNameOfStatic(""));
        assertEquals(ServerParentEnum.EB, ServerParentEnum.typeOf(1));
    }
}
