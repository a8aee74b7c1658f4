/*
 * Describes a single request parameter: its field, a display name, whether it must be sent, and an
 * optional description.
 */
package cn.renberio.plugins.controllerfree.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty target list means the annotation cannot be placed on any declaration. It can only
 * appear as a value inside another annotation, such as InterfaceDoc.params.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface InterfaceForm {
    /**
     * 参数字段
     */
    String field();

    /**
     * 参数名称
     */
    String name();

    /**
     * 是否是必传值
     */
    boolean force() default false;

    /**
     * 参数的描述
     */
    String descr() default "";
}
