/*
 * Field-level annotation kept at runtime. It gives a field a required name and an optional
 * description, which is empty by default.
 */
package cn.renberio.plugins.controllerfree.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface InterfaceField {
    /**
     * 字段的名称
     */
    String value();

    /**
     * 字段的描述
     */
    String descr() default "";
}
