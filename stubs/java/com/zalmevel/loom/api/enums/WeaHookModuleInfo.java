// Stand-in for the maker's hook module enum (not served by a registry): the type of WeaHookDef.moduleInfo, which nothing uses.
package com.zalmevel.loom.api.enums;

public enum WeaHookModuleInfo {
}
