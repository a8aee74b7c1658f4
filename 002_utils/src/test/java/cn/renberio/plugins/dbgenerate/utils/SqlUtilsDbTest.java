/*
 * Checks against a live MariaDB server that SQL generated from annotated entities brings the
 * tables in line with them. Each round loads entity metadata, loads the database metadata, asks
 * SqlUtils for the statements, runs them, and then expects an empty list on the next round. Book
 * uses the project's own annotations, while User and UserChanged use the MyBatis-Plus ones, so
 * both styles reach the generator. The single test must run its steps in order, because each round
 * starts from the tables the previous round left.
 */
package cn.renberio.plugins.dbgenerate.utils;

import cn.hutool.db.Db;
import cn.hutool.db.ds.simple.SimpleDataSource;
import cn.renberio.plugins.dbgenerate.annotation.Table;
import cn.renberio.plugins.dbgenerate.annotation.TableColumn;
import cn.renberio.plugins.dbgenerate.annotation.TableNoExist;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Brings a MariaDB database in line with entities: create, alter, and nothing once they match.
 */
class SqlUtilsDbTest {

    /**
     * Shared by the setup and every round; each fallback applies only when its environment
     * variable is absent.
     */
    static final DataSource DS = new SimpleDataSource(
            System.getenv().getOrDefault("DB_URL", "jdbc:mariadb://localhost:3306/renberio"),
            System.getenv().getOrDefault("DB_USER", "renberio"),
            System.getenv().getOrDefault("DB_PASSWORD", "renberio"));

    @Table(tableName = "gen_book", comment = "书")
    static class Book {
        @TableColumn(isprimary = true, isnull = false)
        private Long id;
        @TableColumn(comment = "书名", length = 64, isnull = false)
        private String title;
        private Integer pages;
        @TableColumn(decimal = 3)
        private BigDecimal price;
        private LocalDateTime created;
        private Boolean onSale;
        /**
         * Left out of the table, so the round right after the create expects no statement adding a
         * note column.
         */
        @TableNoExist
        private String note;
    }

    @TableName("gen_user")
    static class User {
        @TableId
        private Long id;
        @TableField("user_name")
        private String name;
        private Integer age;
        @TableField(numericScale = "4")
        private BigDecimal balance;
        private Date birthday;
        private Boolean enabled;
        @TableField(exist = false)
        private String password;
    }

    /** User after a field was added (email), one changed (age) and one removed (birthday). */
    @TableName("gen_user")
    static class UserChanged {
        @TableId
        private Long id;
        @TableField("user_name")
        private String name;
        /**
         * Integer becomes Long here, which the test expects to produce modify column `age` bigint.
         */
        private Long age;
        @TableField(numericScale = "4")
        private BigDecimal balance;
        private Boolean enabled;
        /**
         * New field with no column yet, so the first UserChanged round expects add column `email`.
         */
        private String email;
    }

    /**
     * Drops both tables in one statement so the first round always sees them missing and must
     * produce create statements.
     */
    @BeforeAll
    static void dropTables() throws SQLException {
        Db.use(DS).execute("drop table if exists gen_book, gen_user");
    }

    /**
     * Loads the entities first, keeping the returned table names, then refreshes DocUtils'
     * database side from DS, and only then compares the two. The type is passed straight through:
     * in the test, 1 keeps columns the entity no longer has, while 0 also drops them.
     */
    static List<String> commitSql(int type, Class<?>... entities) throws SQLException {
        List<String> tables = DocUtils.loadByBeans(entities);
        DocUtils.loadByDb(DS);
        return SqlUtils.getCommitSql(tables, type);
    }

    /**
     * Runs the statements one by one in list order, each through its own Db handle.
     */
    static void run(List<String> sqls) throws SQLException {
        for (String sql : sqls) {
            Db.use(DS).execute(sql);
        }
    }

    @Test
    void createsThenAltersTablesUntilTheyMatchTheEntities() throws SQLException {
        // One create statement per table is expected: two entities give two statements.
        List<String> create = commitSql(0, Book.class, User.class);
        assertEquals(2, create.size(), create.toString());
        assertTrue(create.stream().allMatch(sql -> sql.startsWith("create table")), create.toString());
        run(create);
        assertEquals(Arrays.asList(), commitSql(0, Book.class, User.class));

        // With type 1, UserChanged gives two statements, the add and the modify, and birthday
        // survives.
        List<String> keepDropped = commitSql(1, UserChanged.class);
        assertEquals(2, keepDropped.size(), keepDropped.toString());
        assertTrue(keepDropped.stream().anyMatch(sql -> sql.contains("add column `email`")), keepDropped.toString());
        assertTrue(keepDropped.stream().anyMatch(sql -> sql.contains("modify column `age` bigint")), keepDropped.toString());
        run(keepDropped);
        assertEquals(Arrays.asList(), commitSql(1, UserChanged.class));

        // Only the birthday column is still extra, so type 0 now yields exactly one drop
        // statement; the check includes its trailing space.
        List<String> drop = commitSql(0, UserChanged.class);
        assertEquals(1, drop.size(), drop.toString());
        assertTrue(drop.get(0).endsWith("drop column `birthday` "), drop.toString());
        run(drop);
        assertEquals(Arrays.asList(), commitSql(0, UserChanged.class));
    }
}
