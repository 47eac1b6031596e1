package weaver.monitor.common;

/**
 * 中间件类型：命令标识（设置中的取值，也是中间件工具 server.jar、E10Monitor.jar 的首个参数）和显示名。
 * FWCN 为不带中间件运行，TOMCAT 为 Tomcat，其余为信创中间件。
 */
public enum MidType {
    TOMCAT("tomcat", "Tomcat"),
    FWCN("fwcn", "fwcn"),
    TONGWEB("tongweb", "TongWeb7"),
    TONGWEB8("tongweb8", "TongWeb8"),
    TONGWEBCloud("tongwebcloud", "TongWeb7 Cloud"),
    TONGWEB8Cloud("tongweb8cloud", "TongWeb8 Cloud"),
    APUSIC("apusic", "AAS V10"),
    APUSICCloud("apusiccloud", "AAS V10 Cloud"),
    AAS("aas", "AAS V9"),
    BES("bes", "BES"),
    BES955("bes955", "BES 9.5.5"),
    BES955Cloud("bes955cloud", "BES 9.5.5 Cloud"),
    InforSuiteV10("inforsuitev10", "InforSuite AS V10"),
    InforSuiteV10Cloud("inforsuitev10cloud", "InforSuite AS V10 Cloud"),
    PAS("pas", "PAS"),
    TAS("tas", "TAS");

    private final String cmdSignal;
    private final String displayname;

    MidType(String cmdSignal, String displayname) {
        this.cmdSignal = cmdSignal;
        this.displayname = displayname;
    }

    public String getCmdSignal() {
        return cmdSignal;
    }

    public String getdisplayname() {
        return displayname;
    }

    /**
     * 按命令标识或枚举名（不分大小写）取类型，未知的取值为 TOMCAT。
     */
    public static MidType of(String value) {
        for (MidType midType : values()) {
            if (midType.cmdSignal.equalsIgnoreCase(value) || midType.name().equalsIgnoreCase(value)) {
                return midType;
            }
        }
        return TOMCAT;
    }
}
