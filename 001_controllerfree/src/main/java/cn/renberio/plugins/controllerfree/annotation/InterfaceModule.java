/*
 * Type-level annotation, kept at runtime, that gives a class a module name. The name defaults to
 * an empty string when none is set.
 */
package cn.renberio.plugins.controllerfree.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface InterfaceModule {
    /**
     * 定义一个接口模块的名字
     */
    String value() default "";
}
