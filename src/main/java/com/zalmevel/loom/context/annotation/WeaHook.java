/*
 * Runtime-retained marker for methods or types that carries a code, owner, description and
 * description label id. Every element is optional and defaults to an empty string or zero.
 */
package com.zalmevel.loom.context.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WeaHook {

    String code() default "";

    String owner() default "";

    String desc() default "";

    long descLabelId() default 0;

}
