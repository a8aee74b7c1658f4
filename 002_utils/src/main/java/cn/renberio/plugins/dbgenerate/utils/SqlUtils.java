/*
 * Builds DDL text from Hibernate mapping tables. getCommitSql compares, for each table name, the
 * entity-side column map in DocUtils.allDataByBeans with the database-side map in
 * DocUtils.allDataByDb. It puts only the differing columns into a fresh Table, records an action
 * per column name, and passes both to sqlAlterStrings when the database already has the table, or
 * to sqlCreateString otherwise. Both generators render type, default, nullability and comment
 * through the dialect in DocUtils.sqlDialect. The static catalog and schema fields are read on
 * every call and qualify each table name.
 */
package cn.renberio.plugins.dbgenerate.utils;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.dbgenerate.entity.ActionEnum;
import cn.renberio.plugins.dbgenerate.entity.ColumnProp;
import cn.renberio.plugins.dbgenerate.entity.TableColumnProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;

@SuppressWarnings("all")
public final class SqlUtils {

    /**
     * Shared mutable statics; whatever they hold when a method runs is used to build identifiers
     * and qualified table names, so a change affects every later call.
     */
    public static String catalog;
    public static String schema;

    public static String sqlCreateString(Dialect dialect, Table table) {
        // The dialect supplies the opening keyword: the plain create-table string when a primary
        // key is set, the multiset variant when none is.
        StringBuilder buf = new StringBuilder(table.hasPrimaryKey() ? dialect.getCreateTableString()
                : dialect.getCreateMultisetTableString()).append(' ');
        buf.append(table.getQualifiedName(dialect, catalog, schema)).append(" (");
        Iterator<Column> iter = table.getColumnIterator();
        while (iter.hasNext()) {
            Column col = iter.next();
            buf.append(col.getQuotedName(dialect)).append(' ');
            // An explicit SQL type text on the column wins; only a blank one falls back to the
            // dialect's mapping of the column's value, resolved without a Mapping.
            String columnType = StrUtil.isNotBlank(col.getSqlType()) ? col.getSqlType() : col.getSqlType(dialect, null);
            buf.append(columnType);
            String defaultValue = col.getDefaultValue();
            if (defaultValue != null) {
                buf.append(" default ").append(defaultValue);
            }
            // Nullable columns get the dialect's null-column string, which may be empty, instead
            // of " not null".
            if (col.isNullable()) {
                buf.append(dialect.getNullColumnString());
            } else {
                buf.append(" not null");
            }
            String columnComment = col.getComment();
            if (columnComment != null) {
                buf.append(dialect.getColumnComment(columnComment));
            }
            // The separator is written only while more columns follow, so the list never ends in a
            // comma.
            if (iter.hasNext()) {
                buf.append(", ");
            }
        }
        // The primary key constraint follows the columns, so it can name any of them.
        if (table.hasPrimaryKey()) {
            buf.append(", ").append(table.getPrimaryKey().sqlConstraintString(dialect));
        }
        buf.append(dialect.getUniqueDelegate().getTableCreationUniqueConstraintsFragment(table));
        buf.append(')');
        String comment = table.getComment();
        if (comment != null) {
            buf.append(dialect.getTableComment(comment));
        }
        // The dialect's table-type suffix is appended last, after the closing parenthesis and any
        // table comment.
        return buf.append(dialect.getTableTypeString()).toString();
    }

    /**
     * 生成修改表结构的sql语句，每列一条
     */
    public static List<String> sqlAlterStrings(Dialect dialect, Table table, Map<String, ActionEnum> action) {
        // Every statement starts with the same "alter table <qualified name> " prefix, and each
        // column of the table yields exactly one statement.
        String tableName = table.getQualifiedName(dialect, catalog, schema);
        StringBuilder root = new StringBuilder();
        root.append(dialect.getAlterTableString(tableName)).append(' ');
        Iterator<Column> columns = table.getColumnIterator();
        List<String> list = new ArrayList<>();
        while (columns.hasNext()) {
            Column column = columns.next();
            // Each statement copies the shared prefix into its own builder, so text from one
            // column never leaks into the next.
            StringBuilder child = new StringBuilder().append(root);
            ActionEnum actionEnum = action.get(column.getName());
            // Every column name must have a recorded action; Hutool's Assert throws
            // IllegalArgumentException with this message when it does not.
            Assert.notNull(actionEnum, "不存在的操作类型");
            // Drop and modify use literal keywords, and only the add case goes through the
            // dialect; any action other than DROP or MODIFY is written as an add.
            if (actionEnum == ActionEnum.DROP) {
                child.append("drop column ");
            } else if (actionEnum == ActionEnum.MODIFY) {
                child.append("modify column ");
            } else {
                child.append(dialect.getAddColumnString()).append(" ");
            }
            child.append(column.getQuotedName(dialect)).append(" ");
            // A DROP statement ends right after the quoted column name, since a dropped column
            // needs no definition.
            if (actionEnum == ActionEnum.MODIFY || actionEnum == ActionEnum.ADD) {
                String columnType = StrUtil.isNotBlank(column.getSqlType()) ? column.getSqlType() : column.getSqlType(dialect, null);
                child.append(columnType);
                String defaultValue = column.getDefaultValue();
                if (defaultValue != null) {
                    child.append(" default ").append(defaultValue);
                }
                if (column.isNullable()) {
                    child.append(dialect.getNullColumnString());
                } else {
                    child.append(" not null");
                }
                String columnComment = column.getComment();
                if (columnComment != null) {
                    child.append(dialect.getColumnComment(columnComment));
                }
            }
            list.add(child.toString());
        }
        // A set key is replaced by two statements, drop then add. They follow all column
        // statements, so the new key can refer to columns added above.
        if (table.hasPrimaryKey()) {
            StringBuilder child = new StringBuilder().append(root);
            child.append("drop primary key");
            list.add(child.toString());
            child = new StringBuilder().append(root);
            child.append("add ").append(table.getPrimaryKey().sqlConstraintString(dialect));
            list.add(child.toString());
        }
        return list;
    }

    /**
     * 提交生成sql语句，创建/修改
     */
    public static List<String> getCommitSql(List<String> tables, Integer type) {
        // Tables are handled in list order, and each one adds either one create statement or a
        // list of alter statements. With type 1, columns present only in the database are left in
        // place and never dropped.
        List<String> sql = new ArrayList<>();
        for (String table : tables) {
            TableColumnProp bean = DocUtils.allDataByBeans.get(table);
            TableColumnProp db = DocUtils.allDataByDb.get(table);
            // An entity with no table name or no columns produces no SQL for that table.
            if (bean.getTable() == null || StrUtil.isBlank(bean.getTable().getTableName())
                    || bean.getColumns() == null || bean.getColumns().size() == 0) {
                continue;
            }
            // The table counts as existing, and so gets alter statements, only when the database
            // side has a non-blank table name.
            boolean isUpdate = db.getTable() != null && StrUtil.isNotBlank(db.getTable().getTableName());
            Set<String> keys = new HashSet<>();
            // The union of both key sets lets entity-only columns become ADD and database-only
            // columns become DROP. HashSet iteration order is unspecified, so statement order need
            // not follow field order.
            keys.addAll(bean.getColumns().keySet());
            keys.addAll(db.getColumns().keySet());
            // The true flag makes catalog, schema and table name quoted identifiers.
            Identifier tableCatalog = Identifier.toIdentifier(catalog, true);
            Identifier tableSchema = Identifier.toIdentifier(schema, true);
            Identifier tableName = Identifier.toIdentifier(bean.getTable().getTableName(), true);
            Table t = new Table(tableCatalog, tableSchema, tableName, false);
            t.setComment(bean.getTable().getComment());
            Map<String, ActionEnum> action = new HashMap<>();
            // pris collects columns whose definition or key membership changed; keyColumns
            // collects every column the entity marks as key, changed or not.
            List<Column> pris = new ArrayList<>();
            List<Column> keyColumns = new ArrayList<>();
            for (String key : keys) {
                ColumnProp bcp = bean.getColumns().get(key);
                ColumnProp dcp = db.getColumns().get(key);
                // Columns present on both sides with equal properties need no statement, but an
                // unchanged key column still belongs to a primary key that is written again.
                if ((bcp != null && dcp != null) ? sameColumn(bcp, dcp) : (bcp == null && dcp == null)) {
                    if (bcp != null && bcp.isPrimaryIs()) {
                        Column keyColumn = new Column(bcp.getColumn());
                        ReflectUtil.setFieldValue(keyColumn, "quoted", true);
                        keyColumns.add(keyColumn);
                    }
                    continue;
                } else if (bcp == null && type == 1) {
                    continue;
                }
                // Entity properties take precedence; a dropped column has only its database
                // properties to describe it.
                ColumnProp tempProp = bcp != null ? bcp : dcp;
                Column column = new Column();
                column.setSqlType(tempProp.getField());
                column.setNullable(tempProp.isNullIs());
                column.setName(tempProp.getColumn());
                column.setComment(tempProp.getComment());
                column.setLength(tempProp.getLength());
                // The single length value is used as both length and precision, and the decimal
                // count as scale.
                column.setPrecision(tempProp.getLength());
                column.setScale(tempProp.getDecimal());
                // The value wraps the type looked up from the type text; the generators use it
                // only when the SQL type text set above is blank.
                MyValue value = new MyValue(DocUtils.getTypeByHibernateName(tempProp.getType()));
                column.setValue(value);
                // Setting Hibernate's private quoted flag makes getQuotedName wrap the name in the
                // dialect's quote characters.
                ReflectUtil.setFieldValue(column, "quoted", true);
                if (bcp != null) {
                    if (bcp.isPrimaryIs()) {
                        pris.add(column);
                        keyColumns.add(column);
                    } else if (dcp != null && dcp.isPrimaryIs()) {
                        // A column that leaves the key has the key written again without it.
                        pris.add(column);
                    }
                    // The action is keyed by the same column name that sqlAlterStrings looks up.
                    if (dcp == null) {
                        action.put(column.getName(), ActionEnum.ADD);
                    } else {
                        action.put(column.getName(), ActionEnum.MODIFY);
                    }
                } else {
                    action.put(column.getName(), ActionEnum.DROP);
                }
                t.addColumn(column);
            }
            // The primary key is written when a key column changed, was added or left the key, and
            // then holds every key column of the entity, the unchanged ones included.
            if (pris.size() > 0 && keyColumns.size() > 0) {
                // Example: key id is unchanged and a new key column code is added, so keyColumns
                // holds id and code and pris holds code; the key is written with both. When only
                // non-key columns change, pris stays empty and no key is set.
                PrimaryKey primaryKey = new PrimaryKey(t);
                for (Column column : keyColumns) {
                    primaryKey.addColumn(column);
                }
                t.setPrimaryKey(primaryKey);
            }
            // Existing tables get per-column alter statements; otherwise one create statement is
            // built from the columns added to the table.
            if (isUpdate) {
                sql.addAll(sqlAlterStrings(DocUtils.sqlDialect, t, action));
                continue;
            }
            sql.add(sqlCreateString(DocUtils.sqlDialect, t));
        }
        return sql;
    }

    /**
     * 对比两个对象的每列的属性是否一致
     * true    一致
     * false   不一致
     */
    private static boolean sameColumn(ColumnProp bcp, ColumnProp dcp) {
        // The first differing property returns false. Name, comment and type text compare
        // null-safely, so two nulls count as equal.
        if (!StrUtil.equals(bcp.getColumn(), dcp.getColumn())) {
            return false;
        }
        if (!StrUtil.equals(bcp.getComment(), dcp.getComment())) {
            return false;
        }
        if (!StrUtil.equals(bcp.getType(), dcp.getType())) {
            return false;
        }
        if (bcp.getLength() != dcp.getLength()) {
            return false;
        }
        if (bcp.getDecimal() != dcp.getDecimal()) {
            return false;
        }
        if (bcp.isPrimaryIs() != dcp.isPrimaryIs()) {
            return false;
        }
        if (bcp.isNullIs() != dcp.isNullIs()) {
            return false;
        }
        return true;
    }

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private SqlUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
