/*
 * One parent-to-child key pair inside TableFieldChildren.keys: the child column named by
 * childField must equal the parent row's parentField value.
 */
package cn.renberio.plugins.mybatisplus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty target list means this annotation can only appear as a member value inside another
 * annotation, never on a declaration.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TableFieldChildrenMap {
    /**
     * 父对象字段
     *
     * @return {@link String}
     */
    String parentField();

    /**
     * 子类字段
     *
     * @return {@link String}
     */
    String childField();
}
