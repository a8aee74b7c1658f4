/*
 * Turns on the plugin: placing this annotation on a class imports NoControllerConfiguration and
 * CtrlfreeRegistrar into the Spring context. It also carries two settings, a documentation
 * password that defaults to an empty string and a default login mode that defaults to CLOSE.
 */
package cn.renberio.plugins.controllerfree.annotation;

import cn.renberio.plugins.controllerfree.component.CtrlfreeRegistrar;
import cn.renberio.plugins.controllerfree.config.ControllerFreeProperties;
import cn.renberio.plugins.controllerfree.config.NoControllerConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * RUNTIME retention keeps both attribute values readable by reflection, and the TYPE target limits
 * use to class, interface or enum declarations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({NoControllerConfiguration.class, CtrlfreeRegistrar.class})
public @interface EnableControllerFree {
    /**
     * 配置接口文档
     * @return 接口文档权限密码，默认为空字符串
     */
    String password() default "";

    /**
     * 默认情况下，接口是否需要强制登录才能访问
     * 默认关闭
     * @return OPEN表示强制登录，CLOSE表示不需要
     */
    ControllerFreeProperties.NeedLogin defaultNeedLogin() default ControllerFreeProperties.NeedLogin.CLOSE;
}
