/*
 * Method-level annotation that describes one endpoint for generated documentation: its name, its
 * parameters as nested InterfaceForm entries, and the response body class and its groups.
 */
package cn.renberio.plugins.controllerfree.annotation;

import cn.renberio.plugins.controllerfree.entity.EmptyClass;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When entity is left unset, it falls back to EmptyClass, which marks that no response body was
 * given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface InterfaceDoc {
    /**
     * 接口的描述
     */
    String name() default "";

    /**
     * 接口的请求参数说明
     */
    InterfaceForm[] params() default {};

    /**
     * 返回接口的返回体定义
     */
    Class entity() default EmptyClass.class;

    /**
     * 返回体定义时的分组
     */
    Class<?>[] groups() default {};
}
