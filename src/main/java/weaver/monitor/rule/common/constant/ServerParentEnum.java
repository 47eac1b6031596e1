/*
 * Lists the parent services a server can belong to. Each one carries a server name, a project
 * name, a numeric type and a description. Static lookups map a type, server name or project name
 * back to a constant, and every lookup falls back to DEFAULT when nothing matches, so they never
 * return null. The name lookups ignore case and return DEFAULT straight away for blank input.
 */
package weaver.monitor.rule.common.constant;

import weaver.monitor.util.Util;

public enum ServerParentEnum {
    /**默认*/
    DEFAULT("default","",0,"默认"),
    /**EB服务*/
    EB("weaver-ebuilder-runtime-service","weaver-ebuilder-runtime-service",1,"EB服务"),
    /**二开服务*/
    SECONDEV("weaver-secondev-service","weaver-secondev-service",2,"二开服务");

    /**
     * All four fields are final and set only in the constructor, so each constant's values are
     * fixed for the life of the program.
     */
    private final String serverName;
    private final String projectName;
    private final int type;
    private final String desc;

    ServerParentEnum(String serverName, String projectName, int type, String desc) {
        this.serverName = serverName;
        this.projectName = projectName;
        this.type= type;
        this.desc = desc;
    }

    // Getter methods
    public String getServerName() {
        return serverName;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    // 根据type查找对应的枚举值
    public static ServerParentEnum typeOf(int type) {
        // Linear scan over the three constants. An unknown type, for example 5, falls through to
        // DEFAULT, whose type is 0, so the result is never null.
        for (ServerParentEnum enumInstance : ServerParentEnum.values()) {
            if (enumInstance.type == type) {
                return enumInstance;
            }
        }
        return ServerParentEnum.DEFAULT;
    }

    // 根据serverName查找对应的枚举值，忽略大小写
    public static ServerParentEnum serverNameOfStatic(String serverParentName) {
        // Blank input short-circuits to DEFAULT before the scan. Otherwise matching ignores case,
        // so "WEAVER-SECONDEV-SERVICE" resolves to SECONDEV.
        if(Util.isBlank(serverParentName)){
            return ServerParentEnum.DEFAULT;
        }
        for (ServerParentEnum enumInstance : ServerParentEnum.values()) {
            if (enumInstance.serverName.equalsIgnoreCase(serverParentName)) {
                return enumInstance;
            }
        }
        return ServerParentEnum.DEFAULT;
    }

    // 根据serverName获取对应的type
    public static int getTypeOfStatic(String serverParentName) {
        // The result follows from serverNameOfStatic: "weaver-ebuilder-runtime-service" gives 1,
        // and any unmatched or blank name gives 0 (DEFAULT).
        ServerParentEnum enumValue = serverNameOfStatic(serverParentName);
        return enumValue != null ? enumValue.getType() : ServerParentEnum.DEFAULT.getType();
    }

    // 根据projectName查找对应的枚举值
    public static ServerParentEnum projectNameOfStatic(String projectName) {
        if(Util.isBlank(projectName)){
            return ServerParentEnum.DEFAULT;
        }
        // EB and SECONDEV use the same string for project and server name, so both lookups agree
        // for them. DEFAULT's project name is "", so an input of "default" is returned as DEFAULT
        // only through the fall-through, not by matching.
        for (ServerParentEnum enumInstance : ServerParentEnum.values()) {
            if (enumInstance.projectName.equalsIgnoreCase(projectName)) {
                return enumInstance;
            }
        }
        return ServerParentEnum.DEFAULT;
    }

}
