/*
 * Marker annotation for methods with no attributes. It is kept at runtime, so code can detect it
 * on a method by reflection.
 */
package cn.renberio.plugins.controllerfree.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface NotNeedLogin {
}
