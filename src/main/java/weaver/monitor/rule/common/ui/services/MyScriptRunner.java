package weaver.monitor.rule.common.ui.services;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.apache.ibatis.jdbc.ScriptRunner;

/**
 * MyBatis's script runner whose statement errors are appended to a log file.
 */
public class MyScriptRunner extends ScriptRunner {

    private PrintWriter errorLogWriter;

    public MyScriptRunner(Connection connection) {
        super(connection);
    }

    public void setErrorLogPath(String errorLogPath) throws IOException {
        closeErrorLog();
        errorLogWriter = new PrintWriter(new FileWriter(errorLogPath, StandardCharsets.UTF_8, true), true);
        setErrorLogWriter(errorLogWriter);
    }

    @Override
    public void closeConnection() {
        closeErrorLog();
        super.closeConnection();
    }

    private void closeErrorLog() {
        if (errorLogWriter != null) {
            errorLogWriter.close();
            errorLogWriter = null;
        }
    }
}
