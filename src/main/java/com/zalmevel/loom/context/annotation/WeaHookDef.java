/*
 * Runtime-retained, type-only annotation with a single element, moduleInfo. That element has no
 * default, so every use must supply it.
 */
package com.zalmevel.loom.context.annotation;

import com.zalmevel.loom.api.enums.WeaHookModuleInfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WeaHookDef {

    WeaHookModuleInfo moduleInfo();
}
