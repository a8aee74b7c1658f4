package cn.renberio.plugins.dbgenerate.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体对应的表，TableUtil按类名读取
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Table {
    /**
     * 表名，为空时使用类名的下划线形式
     */
    String tableName() default "";

    /**
     * 表注释
     */
    String comment() default "";
}
