// Stand-in functions for the database servers of stubs/db (H2 in compatibility mode): the vendor functions that the platform's monitoring SQL calls.
package stub.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bound in the scripts of stubs/db with {@code CREATE ALIAS ... FOR "stub.db.StandInFunctions.<method>"}.
 */
public class StandInFunctions {

    private StandInFunctions() {
    }

    /**
     * DM / ShenTong sf_get_session_sql(sess_id): the SQL text of a session (table SESSIONS of the script).
     */
    public static String sessionSql(Connection connection, long sessId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("select SQL_TEXT from SESSIONS where SESS_ID=?")) {
            statement.setLong(1, sessId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * SQL Server FILEPROPERTY(name, 'SpaceUsed'): the used pages of a file (column SPACE_USED of SYS.SYSFILES in the
     * script); other properties are null.
     */
    public static Integer fileProperty(Connection connection, String name, String property) throws SQLException {
        if (!"SpaceUsed".equalsIgnoreCase(property)) {
            return null;
        }
        try (PreparedStatement statement = connection.prepareStatement("select SPACE_USED from SYS.SYSFILES where NAME=?")) {
            statement.setString(1, name);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }
}
