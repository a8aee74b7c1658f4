/*
 * On each context refresh, this listener takes the first SqlSessionTemplate bean in the refreshed
 * context and passes it to MapperLoaderUtils.init.
 */
package cn.renberio.plugins.mybatisplus.component;

import cn.renberio.plugins.mybatisplus.utils.MapperLoaderUtils;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class NoMapperComponent implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * ContextRefreshedEvent can arrive more than once, once per refresh of each context, so init
     * may run repeatedly.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        System.out.println("");

        ApplicationContext applicationContext = contextRefreshedEvent.getApplicationContext();

        // 只取第一个 SqlSessionTemplate
        String[] sqlSessionTemplateNames = applicationContext.getBeanNamesForType(SqlSessionTemplate.class);
        // Stays null when no SqlSessionTemplate bean exists, and null is then what init receives.
        SqlSessionTemplate sqlSessionTemplate = null;
        // The order returned by getBeanNamesForType decides which template is used; the break
        // stops after the first.
        for (String name : sqlSessionTemplateNames) {
            sqlSessionTemplate = applicationContext.getBean(name, SqlSessionTemplate.class);
            break;
        }

        MapperLoaderUtils.init(sqlSessionTemplate);
    }
}
