/*
 * Loads table structures from two sides into static maps keyed by table name. loadByBeans reads
 * annotated entity classes through TableUtil, and loadByDb reads JDBC metadata for the same table
 * names. That means loadByBeans must run first, because loadByDb iterates allDataByBeans' keys.
 * Both sides record a column's type as a Hibernate basic type name, derived from a JDBC type code
 * by getTypeName, so the two can be compared directly. Neither map is cleared, so repeated loads
 * add to or replace entries.
 */
package cn.renberio.plugins.dbgenerate.utils;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.dbgenerate.entity.ColumnProp;
import cn.renberio.plugins.dbgenerate.entity.TableColumnProp;
import cn.renberio.plugins.dbgenerate.entity.TableProp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQL57Dialect;
import org.hibernate.type.BasicType;
import org.hibernate.type.BasicTypeRegistry;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.sql.JdbcTypeJavaClassMappings;
import org.hibernate.type.spi.TypeConfiguration;

/**
 * 实体与数据库两边的表结构，SqlUtils.getCommitSql按表名对比两者
 */
public final class DocUtils {

    /**
     * key:表名，由loadByBeans读入
     */
    public static Map<String, TableColumnProp> allDataByBeans = new LinkedHashMap<>();

    /**
     * key:表名，由loadByDb读入
     */
    public static Map<String, TableColumnProp> allDataByDb = new LinkedHashMap<>();

    /**
     * This is public and reassignable; no method in this class reads it.
     */
    public static Dialect sqlDialect = new MySQL57Dialect();

    /**
     * A single registry built at class load; both getTypeByHibernateName and getTypeName look up
     * types by name in it.
     */
    private static final BasicTypeRegistry TYPE_REGISTRY = new TypeConfiguration().getBasicTypeRegistry();

    public static Type getTypeByHibernateName(String name) {
        // Returns null when no type is registered under the name.
        return TYPE_REGISTRY.getRegisteredType(name);
    }

    /**
     * 读入实体类的表结构
     *
     * @return 实体类的表名
     */
    public static List<String> loadByBeans(Class<?>... classes) {
        // Names are returned in argument order. A repeated table name replaces the earlier map
        // entry but appears twice in the list.
        List<String> tables = new ArrayList<>();
        for (Class<?> clazz : classes) {
            TableProp table = new TableProp();
            table.setTableName(TableUtil.getTableName(clazz));
            table.setComment(TableUtil.getTableComment(clazz));
            TableColumnProp prop = new TableColumnProp();
            prop.setTable(table);
            for (Field field : ReflectUtil.getFields(clazz)) {
                if (Modifier.isStatic(field.getModifiers()) || !TableUtil.getFieldExist(field)) {
                    continue;
                }
                ColumnProp column = new ColumnProp();
                column.setColumn(TableUtil.getFieldColumn(field));
                column.setComment(TableUtil.getFieldComment(field));
                // The JDBC type's code drives the name; for example, JDBCType.VARCHAR has code 12,
                // which maps to java.lang.String and then to the Hibernate type registered for it.
                column.setType(getTypeName(TableUtil.getFieldJDBCType(field).getVendorTypeNumber()));
                column.setLength(TableUtil.getFieldLength(field));
                column.setDecimal(TableUtil.getFieldDecimal(field));
                column.setPrimaryIs(TableUtil.getFieldIsPrimary(field));
                column.setNullIs(TableUtil.getFieldIsNull(field));
                // Columns are keyed by column name, so two fields with the same column keep only
                // the last one.
                prop.getColumns().put(column.getColumn(), column);
            }
            allDataByBeans.put(table.getTableName(), prop);
            tables.add(table.getTableName());
        }
        return tables;
    }

    /**
     * 从数据库元数据读入allDataByBeans中各表的表结构
     */
    public static void loadByDb(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            // The catalog comes from the connection, and the null schema means the schema is not
            // filtered.
            String catalog = connection.getCatalog();
            for (String tableName : allDataByBeans.keySet()) {
                TableColumnProp prop = new TableColumnProp();
                // The entry is stored before the lookup, so a table absent from the database still
                // has a prop with no table and no columns.
                allDataByDb.put(tableName, prop);
                // The table name is a metadata pattern, so "_" and "%" act as wildcards; only the
                // first matching row is read.
                try (ResultSet rs = meta.getTables(catalog, null, tableName, new String[]{"TABLE"})) {
                    if (!rs.next()) {
                        continue;
                    }
                    TableProp table = new TableProp();
                    table.setTableName(rs.getString("TABLE_NAME"));
                    table.setComment(StrUtil.nullToEmpty(rs.getString("REMARKS")));
                    prop.setTable(table);
                }
                Set<String> keys = new HashSet<>();
                // Primary key names are collected first so each column row can be flagged as it is
                // read.
                try (ResultSet rs = meta.getPrimaryKeys(catalog, null, tableName)) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
                try (ResultSet rs = meta.getColumns(catalog, null, tableName, null)) {
                    while (rs.next()) {
                        ColumnProp column = new ColumnProp();
                        column.setColumn(rs.getString("COLUMN_NAME"));
                        column.setComment(StrUtil.nullToEmpty(rs.getString("REMARKS")));
                        column.setType(getTypeName(rs.getInt("DATA_TYPE")));
                        // For DECIMAL(19,2), COLUMN_SIZE is 19 and DECIMAL_DIGITS is 2; getInt
                        // returns 0 for a SQL NULL.
                        column.setLength(rs.getInt("COLUMN_SIZE"));
                        column.setDecimal(rs.getInt("DECIMAL_DIGITS"));
                        column.setPrimaryIs(keys.contains(column.getColumn()));
                        // Only columnNullable counts as nullable; columnNullableUnknown is
                        // recorded as not nullable.
                        column.setNullIs(rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable);
                        prop.getColumns().put(column.getColumn(), column);
                    }
                }
            }
        }
    }

    /**
     * jdbc类型对应的hibernate类型名称
     */
    private static String getTypeName(int jdbcTypeCode) {
        // Maps the type code to a Java class, then to the Hibernate type registered under that
        // class name. The result is null when nothing is registered, and both sides use this same
        // path.
        Class<?> javaType = JdbcTypeJavaClassMappings.INSTANCE.determineJavaClassForJdbcTypeCode(jdbcTypeCode);
        BasicType type = TYPE_REGISTRY.getRegisteredType(javaType.getName());
        return type == null ? null : type.getName();
    }

    private DocUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
