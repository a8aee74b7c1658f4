/*
 * Field-only annotation, kept at runtime for reflection, that carries a single string.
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
public @interface TableFieldSelect {
    // No default is declared, so every use must supply it.
    String value();
}
