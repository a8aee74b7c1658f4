/*
 * Boots the Spring application with the controller-free and MyBatis-Plus features enabled, and
 * registers a startup runner that brings database tables in line with the entity classes. The
 * runner reads table definitions from Dept and User, then reads the live schema through the data
 * source, then executes the generated SQL statements in order.
 */
package cn.renberio.plugins.example;

import cn.renberio.plugins.controllerfree.annotation.EnableControllerFree;
import cn.renberio.plugins.dbgenerate.utils.DocUtils;
import cn.renberio.plugins.dbgenerate.utils.SqlUtils;
import cn.renberio.plugins.mybatisplus.annotation.EnableMybatisPlus;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootApplication
@EnableControllerFree(password = "example")
@EnableMybatisPlus
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 启动时使数据库的表与实体一致
     */
    @Bean
    public ApplicationRunner syncTables(DataSource dataSource, JdbcTemplate jdbcTemplate) {
        return args -> {
            // Only the table list from this call is passed on to getCommitSql, so the bean
            // definitions must be loaded before the SQL is generated.
            List<String> tables = DocUtils.loadByBeans(Dept.class, User.class);
            DocUtils.loadByDb(dataSource);
            // Statements run one at a time; one that throws leaves the remaining statements unrun
            // and fails the runner, which aborts application startup.
            for (String sql : SqlUtils.getCommitSql(tables, 1)) {
                jdbcTemplate.execute(sql);
            }
        };
    }
}
