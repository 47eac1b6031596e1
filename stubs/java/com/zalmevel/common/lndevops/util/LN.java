// Stand-in for the maker's licence library class LN: the program only looks it up as a Spring bean and calls nothing on it.
package com.zalmevel.common.lndevops.util;

/**
 * Registered as a bean by the application; it carries no behaviour because no caller uses any.
 */
public class LN {
}
