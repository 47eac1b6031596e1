-- Stand-in for a DM (Dameng) database server: H2 holding the dynamic views that the platform's DM monitoring reads
-- (DMService). The same views serve the ShenTong stand-in (st.sql runs this script first).
-- Reached through the dbSetting url, e.g.
--   jdbc:h2:mem:<name>;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db/dm.sql'
-- The sessions of the "server" are the rows of SESSIONS and V$SESSION_STAT, written by whoever plays the server's load.
-- SYSDATE is a constant: the time the stand-in was created.
CREATE CONSTANT IF NOT EXISTS SYSDATE VALUE LOCALTIMESTAMP;
CREATE TABLE IF NOT EXISTS SESSIONS(SESS_ID BIGINT PRIMARY KEY, STATE VARCHAR(16), LAST_SEND_TIME TIMESTAMP,
    USER_NAME VARCHAR(64), CLNT_TYPE VARCHAR(64), CLNT_IP VARCHAR(64), SQL_TEXT VARCHAR(1000));
-- SESSID: the session that reads the view
CREATE OR REPLACE VIEW V$SESSIONS AS SELECT S.*, SESSION_ID() AS SESSID FROM SESSIONS S;
CREATE TABLE IF NOT EXISTS V$SESSION_STAT(SESSID BIGINT PRIMARY KEY, NET_BYTES_R BIGINT DEFAULT 0, NET_BYTES_S BIGINT DEFAULT 0,
    SEL_SQL_CNT BIGINT DEFAULT 0, INS_SQL_CNT BIGINT DEFAULT 0, DEL_SQL_CNT BIGINT DEFAULT 0, UPD_SQL_CNT BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS V$LOCK(ID BIGINT PRIMARY KEY, BLOCKED INT DEFAULT 0);
CREATE ALIAS IF NOT EXISTS SF_GET_SESSION_SQL FOR "stub.db.StandInFunctions.sessionSql";
