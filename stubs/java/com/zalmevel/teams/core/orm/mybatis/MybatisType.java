// Stand-in for the maker's ORM marker interface (not served by a registry).
package com.zalmevel.teams.core.orm.mybatis;

public interface MybatisType {
}
