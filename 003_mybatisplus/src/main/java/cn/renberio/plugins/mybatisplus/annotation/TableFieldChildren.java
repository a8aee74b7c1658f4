/*
 * Marks an entity field to be filled with child rows after a query through
 * TableFieldChildrenInterceptor, which reads all three attributes.
 */
package cn.renberio.plugins.mybatisplus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TableFieldChildren {
    // Text added after the key conditions and a trailing "and", so it must start with a condition
    // such as "deleted=0".
    String sql();

    Class clazz();

    TableFieldChildrenMap[] keys();
}
