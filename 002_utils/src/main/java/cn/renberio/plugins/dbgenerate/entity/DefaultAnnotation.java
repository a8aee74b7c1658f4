/*
 * Builds, at class load, a lookup from Java type name to the TableColumn defaults for that type.
 * It does this by reading the annotation on each field of the private Defaults holder. Wrapper and
 * primitive types each get their own entry, for example "java.lang.Integer" and "int". A type with
 * no field here has no entry, so a lookup for it returns null.
 */
package cn.renberio.plugins.dbgenerate.entity;

import cn.renberio.plugins.dbgenerate.annotation.TableColumn;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 各字段类型默认的列定义，长度与数据库元数据读回的列长度一致
 */
public final class DefaultAnnotation {

    /**
     * Keyed by Class.getName, so primitive keys are "int", "long" and so on. It is filled once in
     * the static block and not changed afterwards.
     */
    private static final Map<String, TableColumn> TABLE_COLUMN_MAP = new HashMap<>();

    static {
        // Every field of Defaults is annotated and each has a distinct type, so each key maps to a
        // non-null annotation.
        for (Field field : Defaults.class.getDeclaredFields()) {
            TABLE_COLUMN_MAP.put(field.getType().getName(), field.getAnnotation(TableColumn.class));
        }
    }

    /**
     * key:字段类型的类名
     */
    public static Map<String, TableColumn> tableColumnMap() {
        // Returns a read-only view, so callers cannot alter the shared defaults.
        return Collections.unmodifiableMap(TABLE_COLUMN_MAP);
    }

    /**
     * 每个字段的类型与其注解即为该类型的默认值
     */
    private static class Defaults {
        @TableColumn(type = JDBCType.VARCHAR, length = 255)
        private String stringType;
        @TableColumn(type = JDBCType.INTEGER, length = 10)
        private Integer integerType;
        @TableColumn(type = JDBCType.INTEGER, length = 10)
        private int intType;
        @TableColumn(type = JDBCType.BIGINT, length = 19)
        private Long longType;
        @TableColumn(type = JDBCType.BIGINT, length = 19)
        private long longPrimitive;
        @TableColumn(type = JDBCType.SMALLINT, length = 5)
        private Short shortType;
        @TableColumn(type = JDBCType.SMALLINT, length = 5)
        private short shortPrimitive;
        @TableColumn(type = JDBCType.TINYINT, length = 3)
        private Byte byteType;
        @TableColumn(type = JDBCType.TINYINT, length = 3)
        private byte bytePrimitive;
        @TableColumn(type = JDBCType.DOUBLE, length = 22)
        private Double doubleType;
        @TableColumn(type = JDBCType.DOUBLE, length = 22)
        private double doublePrimitive;
        @TableColumn(type = JDBCType.REAL, length = 12)
        private Float floatType;
        @TableColumn(type = JDBCType.REAL, length = 12)
        private float floatPrimitive;
        @TableColumn(type = JDBCType.BOOLEAN, length = 1)
        private Boolean booleanType;
        @TableColumn(type = JDBCType.BOOLEAN, length = 1)
        private boolean booleanPrimitive;
        /**
         * BigDecimal defaults to DECIMAL(19,2): length 19, decimal 2.
         */
        @TableColumn(type = JDBCType.DECIMAL, length = 19, decimal = 2)
        private BigDecimal bigDecimalType;
        /**
         * Date and LocalDateTime both map to TIMESTAMP with length 26, while LocalDate maps to
         * DATE with length 10.
         */
        @TableColumn(type = JDBCType.TIMESTAMP, length = 26)
        private Date dateType;
        @TableColumn(type = JDBCType.DATE, length = 10)
        private LocalDate localDateType;
        @TableColumn(type = JDBCType.TIMESTAMP, length = 26)
        private LocalDateTime localDateTimeType;
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private DefaultAnnotation() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
