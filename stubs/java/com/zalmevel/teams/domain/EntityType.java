// Stand-in for the teams domain's module type (not served by a registry): only the catch-all module is used.
package com.zalmevel.teams.domain;

public enum EntityType {
    all
}
