-- Stand-in for a ShenTong (Oscar) database server: H2 holding the views that the platform's ShenTong monitoring reads
-- (STService): the DM-style session views of dm.sql, plus V_SYS_SESSIONS and V$WAIT_CHAINS.
-- Reached through the dbSetting url, e.g.
--   jdbc:h2:mem:<name>;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db/st.sql'
RUNSCRIPT FROM 'stubs/db/dm.sql';
CREATE TABLE IF NOT EXISTS V_SYS_SESSIONS(ID BIGINT PRIMARY KEY, "CURRENT SQL" VARCHAR(1000), "SQL COUNT" BIGINT DEFAULT 0,
    "X COMMIT" BIGINT DEFAULT 0, "X ROLLBACK" BIGINT DEFAULT 0, "TOTAL BYTES RECV" BIGINT DEFAULT 0, "TOTAL BYTES SEND" BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS V$WAIT_CHAINS(ID BIGINT PRIMARY KEY);
