/*
 * Marker annotation for a Spring configuration class; at runtime its @Import registers
 * TableSelectConfiguration, which brings in the plugin's scanned components.
 */
package cn.renberio.plugins.mybatisplus.annotation;

import cn.renberio.plugins.mybatisplus.config.TableSelectConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({TableSelectConfiguration.class})
public @interface EnableMybatisPlus {
}
