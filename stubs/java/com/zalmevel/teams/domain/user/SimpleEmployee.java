// Stand-in for the teams domain's user (not served by a registry): id, name and tenant of the current user.
package com.zalmevel.teams.domain.user;

import java.io.Serializable;

public class SimpleEmployee implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String tenantKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }
}
