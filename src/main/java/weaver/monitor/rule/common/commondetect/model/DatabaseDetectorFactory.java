/*
 * Maps a database type name to the detector that checks it. The name is matched without regard to
 * case. Several names share one implementation: goldendb uses the MySQL detector, and og and
 * ogoracle use the PostgreSQL detector. Each call builds a new detector instance.
 */
package weaver.monitor.rule.common.commondetect.model;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.service.iml.DaMengDetector;
import weaver.monitor.rule.common.commondetect.service.iml.MySqlDetector;
import weaver.monitor.rule.common.commondetect.service.iml.OBDetector;
import weaver.monitor.rule.common.commondetect.service.iml.OBOracleDetector;
import weaver.monitor.rule.common.commondetect.service.iml.OracleDetector;
import weaver.monitor.rule.common.commondetect.service.iml.PostgreDetector;
import weaver.monitor.rule.common.commondetect.service.iml.ShenTongDetector;
import weaver.monitor.rule.common.commondetect.service.iml.SqlServerDetector;
import weaver.monitor.rule.common.commondetect.service.iml.YasDetector;

@Component
public class DatabaseDetectorFactory {
    public static DatabaseDetector createDetector(String database){
        if("mysql".equalsIgnoreCase(database)){
            return new MySqlDetector();
        }else if("oracle".equalsIgnoreCase(database)){
            return new OracleDetector();
        }else if("goldendb".equalsIgnoreCase(database)){
            return new MySqlDetector();
        }else if ("sqlserver".equalsIgnoreCase(database)){
            return new SqlServerDetector();
        }else if ("dm".equalsIgnoreCase(database)){
            return new DaMengDetector();
        }else if ("st".equalsIgnoreCase(database)){
            return new ShenTongDetector();
        }else if ("pg".equalsIgnoreCase(database)){
            return new PostgreDetector();
        }else if ("og".equalsIgnoreCase(database)){
            return new PostgreDetector();
        }else if("ogoracle".equalsIgnoreCase(database)){
            return new PostgreDetector();
        } else if("ob".equalsIgnoreCase(database)) {
            return new OBDetector();
        } else if("oboracle".equalsIgnoreCase(database)) {
            return new OBOracleDetector();
        }else if ("yas".equalsIgnoreCase(database)){
            return new YasDetector();
        }
        return null ;
    }
}
