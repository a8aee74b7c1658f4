/*
 * Seeds the ControllerFreeProperties bean definition from the EnableControllerFree annotation on
 * the importing class. It either registers a fresh definition or reuses one already in the
 * registry, then puts the annotation's password and defaultNeedLogin into that definition's
 * property values.
 */
package cn.renberio.plugins.controllerfree.component;

import cn.renberio.plugins.controllerfree.annotation.EnableControllerFree;
import cn.renberio.plugins.controllerfree.config.ControllerFreeProperties;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 把 EnableControllerFree 的配置交给 ControllerFreeProperties，
 * 配置文件中 cn.renberio.plugins.ctrlfree 下的值在绑定时覆盖它们
 */
public class CtrlfreeRegistrar implements ImportBeanDefinitionRegistrar {

    /**
     * This is the fixed name used both to look up an existing definition and to register a new
     * one, so a definition already under this name is kept rather than replaced.
     */
    private static final String BEAN_NAME = "controllerFreeProperties";

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // The attributes come from the importing class's annotation, so each key holds either its
        // declared value or the annotation default.
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importingClassMetadata.getAnnotationAttributes(EnableControllerFree.class.getName()));
        // 应用自己的组件扫描已登记该bean时沿用它
        if (!registry.containsBeanDefinition(BEAN_NAME)) {
            registry.registerBeanDefinition(BEAN_NAME,
                    BeanDefinitionBuilder.genericBeanDefinition(ControllerFreeProperties.class).getBeanDefinition());
        }
        // This runs for both the new and the reused definition, so the annotation values are
        // always set as property values and replace any earlier values of the same name.
        registry.getBeanDefinition(BEAN_NAME).getPropertyValues()
                .add("password", attributes.getString("password"))
                .add("defaultNeedLogin", attributes.getEnum("defaultNeedLogin"));
    }
}
