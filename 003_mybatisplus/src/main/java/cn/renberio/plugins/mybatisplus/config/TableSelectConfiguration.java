/*
 * Configuration whose component scan registers beans under the plugin's package pattern; it is
 * pulled in through EnableMybatisPlus.
 */
package cn.renberio.plugins.mybatisplus.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"cn.renberio.plugins.mybatisplus*..*"})
public class TableSelectConfiguration {
}
