/*
 * Tests TableUtil's lookups of table and column metadata. Each lookup reads either the project's
 * own Table, TableColumn and TableNoExist annotations or the MyBatis-Plus TableName, TableId and
 * TableField ones. When neither settles a value, it falls back to one derived from the class or
 * field. Own covers the project annotations, Mp the MyBatis-Plus ones, and PlainName fields with
 * little or no annotation, including a generic List and an enum-typed field. The expectations fix
 * the fallbacks: snake_case names, empty comments, nullable non-key columns, and a VARCHAR length
 * of 255.
 */
package cn.renberio.plugins.dbgenerate.utils;

import cn.hutool.core.util.ReflectUtil;
import cn.renberio.plugins.dbgenerate.annotation.Table;
import cn.renberio.plugins.dbgenerate.annotation.TableColumn;
import cn.renberio.plugins.dbgenerate.annotation.TableNoExist;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.util.List;

import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableUtilTest {

    @Table(tableName = "own_table", comment = "自有注解")
    static class Own {
        /**
         * column renames id to code, and type with length overrides the String default, which
         * would be VARCHAR of 255.
         */
        @TableColumn(column = "code", comment = "编号", isprimary = true, isnull = false, type = JDBCType.CHAR, length = 8)
        private String id;
        @TableColumn(decimal = 5)
        private BigDecimal rate;
        @TableNoExist
        private String temp;
    }

    @TableName("mp_table")
    static class Mp {
        /**
         * A bare TableId is expected to make the field a primary key that is not nullable, and its
         * Long type maps to BIGINT.
         */
        @TableId
        private Long id;
        @TableField(value = "full_name", jdbcType = JdbcType.LONGVARCHAR)
        private String name;
        @TableField(numericScale = "4")
        private BigDecimal amount;
        /**
         * A scale that is not a number is expected to give a decimal of 2, not an error.
         */
        @TableField(numericScale = "x")
        private BigDecimal price;
        @TableField(exist = false)
        private String temp;
    }

    /**
     * No tableName is given, so the name comes from the class: PlainName becomes plain_name.
     */
    @Table(comment = "")
    static class PlainName {
        private String userName;
        /**
         * A generic type is expected to map to OTHER while still getting length 255 and decimal 0.
         */
        private List<String> tags;
        /**
         * An enum-typed field maps to OTHER unless the annotation names a type, as typedKind does
         * with VARCHAR.
         */
        private JDBCType kind;
        @TableColumn(type = JDBCType.VARCHAR)
        private JDBCType typedKind;
    }

    /**
     * Looks the field up by name through hutool, so the tests can pass private fields straight to
     * TableUtil.
     */
    static Field field(Class<?> clazz, String name) {
        return ReflectUtil.getField(clazz, name);
    }

    @Test
    void tableNameAndCommentComeFromEitherAnnotationOrTheClassName() {
        assertEquals("own_table", TableUtil.getTableName(Own.class));
        assertEquals("mp_table", TableUtil.getTableName(Mp.class));
        assertEquals("plain_name", TableUtil.getTableName(PlainName.class));
        assertEquals("自有注解", TableUtil.getTableComment(Own.class));
        // TableName has no comment, so the table comment is expected to be empty, not null.
        assertEquals("", TableUtil.getTableComment(Mp.class));
    }

    @Test
    void fieldsMarkedAsNotExistingAreNoColumns() {
        assertFalse(TableUtil.getFieldExist(field(Own.class, "temp")));
        assertFalse(TableUtil.getFieldExist(field(Mp.class, "temp")));
        assertTrue(TableUtil.getFieldExist(field(Mp.class, "name")));
        assertTrue(TableUtil.getFieldExist(field(PlainName.class, "userName")));
    }

    @Test
    void columnNameCommentKeyAndNullability() {
        Field own = field(Own.class, "id");
        assertEquals("code", TableUtil.getFieldColumn(own));
        assertEquals("编号", TableUtil.getFieldComment(own));
        assertTrue(TableUtil.getFieldIsPrimary(own));
        assertFalse(TableUtil.getFieldIsNull(own));

        Field mpId = field(Mp.class, "id");
        assertTrue(TableUtil.getFieldIsPrimary(mpId));
        assertFalse(TableUtil.getFieldIsNull(mpId));
        assertEquals("full_name", TableUtil.getFieldColumn(field(Mp.class, "name")));

        Field plain = field(PlainName.class, "userName");
        assertEquals("user_name", TableUtil.getFieldColumn(plain));
        assertEquals("", TableUtil.getFieldComment(plain));
        assertFalse(TableUtil.getFieldIsPrimary(plain));
        assertTrue(TableUtil.getFieldIsNull(plain));
    }

    @Test
    void typeLengthAndDecimalFallBackToTheFieldTypeDefaults() {
        Field own = field(Own.class, "id");
        assertEquals(JDBCType.CHAR, TableUtil.getFieldJDBCType(own));
        assertEquals(8, TableUtil.getFieldLength(own));
        assertEquals(5, TableUtil.getFieldDecimal(field(Own.class, "rate")));

        assertEquals(JDBCType.LONGVARCHAR, TableUtil.getFieldJDBCType(field(Mp.class, "name")));
        assertEquals(JDBCType.BIGINT, TableUtil.getFieldJDBCType(field(Mp.class, "id")));
        assertEquals(4, TableUtil.getFieldDecimal(field(Mp.class, "amount")));
        assertEquals(2, TableUtil.getFieldDecimal(field(Mp.class, "price")));

        Field plain = field(PlainName.class, "userName");
        assertEquals(JDBCType.VARCHAR, TableUtil.getFieldJDBCType(plain));
        assertEquals(255, TableUtil.getFieldLength(plain));

        Field generic = field(PlainName.class, "tags");
        assertEquals(JDBCType.OTHER, TableUtil.getFieldJDBCType(generic));
        assertEquals(255, TableUtil.getFieldLength(generic));
        assertEquals(0, TableUtil.getFieldDecimal(generic));

        assertEquals(JDBCType.OTHER, TableUtil.getFieldJDBCType(field(PlainName.class, "kind")));
        Field typed = field(PlainName.class, "typedKind");
        assertEquals(JDBCType.VARCHAR, TableUtil.getFieldJDBCType(typed));
        assertEquals(255, TableUtil.getFieldLength(typed));
        assertEquals(0, TableUtil.getFieldDecimal(typed));
    }
}
