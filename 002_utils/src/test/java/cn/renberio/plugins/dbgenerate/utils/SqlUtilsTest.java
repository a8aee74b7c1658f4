/*
 * Unit-tests SqlUtils.getCommitSql without a server by posing an entity's earlier form as the
 * database state. compare loads the earlier class, copies its metadata into DocUtils.allDataByDb
 * under the same table name, and then loads the later class over the bean side. The expected lists
 * fix both the exact text and the order of the statements. When a key column changes, the column
 * is modified first, then the primary key is dropped and added again. DocUtils' maps are static
 * and shared, so each call replaces the entry for its table name.
 */
package cn.renberio.plugins.dbgenerate.utils;

import cn.renberio.plugins.dbgenerate.annotation.Table;
import cn.renberio.plugins.dbgenerate.annotation.TableColumn;
import cn.renberio.plugins.dbgenerate.annotation.TableNoExist;
import cn.renberio.plugins.dbgenerate.entity.TableColumnProp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The database side is the entity as it was before, loaded the same way, so no server is needed.
 */
class SqlUtilsTest {

    /**
     * Only the key column's type differs from KeyAfter: Integer becomes Long, and the test expects
     * a bigint modify.
     */
    @Table(tableName = "sql_key")
    static class KeyBefore {
        @TableColumn(isprimary = true, isnull = false)
        private Integer id;
        private String name;
    }

    @Table(tableName = "sql_key", comment = "主键")
    static class KeyAfter {
        @TableColumn(isprimary = true, isnull = false)
        private Long id;
        private String name;
    }

    @Table(tableName = "sql_pair")
    static class PairBefore {
        @TableColumn(isprimary = true, isnull = false)
        private Long orderId;
        @TableColumn(isprimary = true, isnull = false)
        private Integer lineNo;
    }

    @Table(tableName = "sql_pair")
    static class PairAfter {
        @TableColumn(isprimary = true, isnull = false)
        private Long orderId;
        /**
         * Only the comment differs from PairBefore, yet the expected re-added key still lists both
         * columns, line_no before order_id.
         */
        @TableColumn(comment = "行号", isprimary = true, isnull = false)
        private Integer lineNo;
    }

    /**
     * lineNo leaves the key here, so the re-added key is expected to hold only order_id.
     */
    @Table(tableName = "sql_pair")
    static class PairOneKey {
        @TableColumn(isprimary = true, isnull = false)
        private Long orderId;
        @TableColumn(isnull = false)
        private Integer lineNo;
    }

    /**
     * Its only field is excluded, so the entity has no columns and the expected statement list is
     * empty.
     */
    @Table(tableName = "sql_empty")
    static class NoColumns {
        @TableNoExist
        private String temp;
    }

    /**
     * The copy into allDataByDb must come before the second load, so the database side holds the
     * earlier metadata. Only the earlier class's first table name is compared.
     */
    static List<String> compare(Class<?> before, Class<?> after, int type) {
        List<String> tables = DocUtils.loadByBeans(before);
        DocUtils.allDataByDb.put(tables.get(0), DocUtils.allDataByBeans.get(tables.get(0)));
        DocUtils.loadByBeans(after);
        return SqlUtils.getCommitSql(tables, type);
    }

    @Test
    void changedKeyColumnIsModifiedThenTheKeyIsDroppedAndAddedAgain() {
        assertEquals(Arrays.asList(
                "alter table `sql_key` modify column `id` bigint not null comment ''",
                "alter table `sql_key` drop primary key",
                "alter table `sql_key` add primary key (`id`)"), compare(KeyBefore.class, KeyAfter.class, 0));
    }

    @Test
    void compositeKeyIsAddedAgainWithItsUnchangedColumnsAndWithoutALeavingOne() {
        assertEquals(Arrays.asList(
                "alter table `sql_pair` modify column `line_no` integer not null comment '行号'",
                "alter table `sql_pair` drop primary key",
                "alter table `sql_pair` add primary key (`line_no`, `order_id`)"), compare(PairBefore.class, PairAfter.class, 0));
        assertEquals(Arrays.asList(
                "alter table `sql_pair` modify column `line_no` integer not null comment ''",
                "alter table `sql_pair` drop primary key",
                "alter table `sql_pair` add primary key (`order_id`)"), compare(PairBefore.class, PairOneKey.class, 0));
    }

    @Test
    void entityWithoutColumnsIsSkipped() {
        assertEquals(Collections.emptyList(), compare(NoColumns.class, NoColumns.class, 0));
    }

    @Test
    void tableWithoutKeyIsCreatedWithItsComments() {
        DocUtils.loadByBeans(Named.class);
        // An empty TableColumnProp on the database side stands for a missing table, for which a
        // create statement with no primary key clause is expected.
        DocUtils.allDataByDb.put("sql_named", new TableColumnProp());
        assertEquals(Collections.singletonList("create table `sql_named` (`title` varchar(32) comment '标题') comment='命名' engine=InnoDB"),
                SqlUtils.getCommitSql(Collections.singletonList("sql_named"), 0));
    }

    @Table(tableName = "sql_named", comment = "命名")
    static class Named {
        @TableColumn(comment = "标题", length = 32)
        private String title;
    }
}
