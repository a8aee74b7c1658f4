/*
 * Fills a child field on each row that a MyBatis query returns, by running one more SQL statement
 * per row. A caller stores the child SQL and the target field name in two thread-local slots with
 * set. The next handleResultSets call on that thread takes and clears them and lets MyBatis build
 * the parent rows. For each row, getChildren swaps parent-column references for bound parameters,
 * using the column-to-property map from getColumns, and runs the SQL through Hutool Db on the
 * child entity's data source. intercept then stores the mapped rows on the row as a list or as one
 * entity.
 */
package cn.renberio.plugins.mybatisplus.interce;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.springframework.stereotype.Component;

/**
 * # 子表查询自定义拦截器
 *
 * ## 使用方法:
 *
 * - 调用mapper查询前set一个查询子表的sql与主表实体中接收子表数据的字段名称
 *
 * ```java
 * TableChildrenSelectInterceptor.set("sql", "field");
 * ```
 *
 * - sql中以`主表表名.列名`引用主表数据(其后须跟空格), 执行时替换为当前主表记录对应字段的值
 * - field为实体类的字段名称(非数据库字段名称), 类型可以是子表实体集合或单个子表实体
 */
@Component
@SuppressWarnings(value = "all")
@Intercepts({@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})})
public class TableChildrenSelectInterceptor implements Interceptor {
    /*查询子表的sql*/
    private static final ThreadLocal<String> SQL_SELECT = new ThreadLocal<>();
    /*做主表field字段(实体类的字段名称,非数据库字段名称)*/
    private static final ThreadLocal<String> PARENT_FIELD = new ThreadLocal<>();


    // Must be called on the same thread before the mapper call, since the settings are taken by
    // whichever handleResultSets call runs next on this thread.
    public static void set(String sql, String parentField) {
        SQL_SELECT.set(sql);
        PARENT_FIELD.set(parentField);
    }

    private static String getSql() {
        return SQL_SELECT.get();
    }

    private static String getParentField() {
        return PARENT_FIELD.get();
    }

    // Path for calls with no child SQL: drops any leftover field name so it cannot pair with a
    // later SQL, then runs the normal result handling.
    private static Object handler(Invocation invocation) throws InvocationTargetException, IllegalAccessException {
        if (StrUtil.isNotBlank(getSql())) {
            SQL_SELECT.remove();
        }

        if (StrUtil.isNotBlank(getParentField())) {
            PARENT_FIELD.remove();
        }

        return invocation.proceed();
    }

    // Clears any leftover settings and hands the already built parent list back unchanged.
    private static Object handler(List list) {
        if (StrUtil.isNotBlank(getSql())) {
            SQL_SELECT.remove();
        }

        if (StrUtil.isNotBlank(getParentField())) {
            PARENT_FIELD.remove();
        }

        return list;
    }

    @Override
    public Object intercept(Invocation invocation) throws Exception {
        String sql = getSql();
        if (StrUtil.isBlank(sql)) {
            return handler(invocation);
        }
        // Both settings are read and cleared before the query runs, so a query that fails leaves
        // nothing behind for the next one on this thread.
        String parentField = getParentField();
        SQL_SELECT.remove();
        PARENT_FIELD.remove();

        // The child queries below go through Hutool Db, not MyBatis, so they do not come back into
        // this interceptor.
        List list = (List) invocation.proceed();
        // An empty or null result skips the child queries.
        if (list == null || list.size() == 0) return handler(list);

        // The field is looked up once on the first row's class and reused for every row.
        Field field = ReflectUtil.getField(list.get(0).getClass(), parentField);
        Class childType = field.getType();
        Class fieldType = field.getType();

        if (ClassUtil.isAssignable(Iterable.class, fieldType)) {
            // For a collection field the element type becomes the child type, e.g. List<OrderItem>
            // gives OrderItem, which each child row is converted to.
            Type[] types = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
            childType = (Class) types[0];
        }

        // The data source is taken from the MyBatis environment registered for the child entity
        // and read through its private fields.
        Configuration configuration = SqlHelper.sqlSessionFactory(childType).getConfiguration();
        Environment environment = (Environment) ReflectUtil.getFieldValue(configuration, "environment");
        DataSource dataSource = (DataSource) ReflectUtil.getFieldValue(environment, "dataSource");

        for (Object obj : list) {
            if (obj == null) continue;
            List data = getChildren(obj, sql, childType, dataSource);

            if (ClassUtil.isAssignable(Iterable.class, fieldType)) {
                ReflectUtil.setFieldValue(obj, parentField, data);
            } else if (fieldType == childType && data.size() <= 1) {
                if (data.size() == 1) {
                    ReflectUtil.setFieldValue(obj, parentField, data.get(0));
                } else {
                    ReflectUtil.setFieldValue(obj, parentField, null);
                }
            } else {
                // Any other case, including more than one row for a single-entity field, leaves
                // the field unchanged and only logs the field type.
                Console.error("\u4e0d\u652f\u6301\u6b64\u7c7b\u578b\u6ce8\u5165:{}", fieldType.toString());
            }
        }

        return handler(list);
    }

    // Returns column/property pairs for a class: mapped MyBatis-Plus columns first, then each
    // field name in underscore form, e.g. userName gives user_name, added only when that column is
    // not already mapped.
    private List<Dict> getColumns(Class aClass) {
        Map<String, String> columnMaps = new HashMap<>();

        try {
            TableInfo tableInfo = SqlHelper.table(aClass);
            columnMaps.put(tableInfo.getKeyColumn(), tableInfo.getKeyProperty());

            List<TableFieldInfo> tableFieldInfos = tableInfo.getFieldList();
            for (TableFieldInfo tableFieldInfo : tableFieldInfos) {
                columnMaps.put(tableFieldInfo.getColumn(), tableFieldInfo.getProperty());
            }
        } catch (Exception e) {
        }

        Field[] fields = ReflectUtil.getFields(aClass);
        for (Field field : fields) {
            String property = field.getName();
            String column = StrUtil.toUnderlineCase(property);
            if (columnMaps.get(column) != null) continue;

            columnMaps.put(column, property);
        }

        List<Dict> list = new ArrayList<>();
        CollUtil.forEach(columnMaps, new CollUtil.KVConsumer<String, String>() {
            @Override
            public void accept(String key, String val, int i) {
                list.add(Dict.create().set("column", key).set("property", val));
            }
        });
        return list;
    }

    private List getChildren(Object parent, String sql, Class child, DataSource dataSource) throws SQLException {
        TableInfo parentInfo = SqlHelper.table(parent.getClass());
        List<Dict> parentColList = getColumns(parent.getClass());

        String parentTable = parentInfo.getTableName();
        // Padding ensures a reference at the very end of the SQL is still followed by a space,
        // which marks where the reference stops.
        String tempSql = " " + sql + " ";

        // 主表字段引用替换为占位符, 值按出现顺序作为参数传入
        List<Object> params = new ArrayList<>();
        int from = 0;
        int s;
        while ((s = tempSql.indexOf(parentTable + ".", from)) != -1) {
            // The reference runs from the table name to the next space, so a trailing comma or
            // bracket becomes part of the key and the key then matches no column.
            int e = tempSql.indexOf(" ", s + 1);
            String key = tempSql.substring(s, e);
            // An unmatched reference is left in the SQL as written and the search moves past it.
            from = e;

            for (Dict parentCol : parentColList) {
                String column = parentCol.getStr("column");
                String property = parentCol.getStr("property");

                if (StrUtil.equals(parentTable + "." + column, key)) {
                    // The parent value is bound as its string form; a null property value is bound
                    // as null and so matches no child.
                    String value = StrUtil.toStringOrNull(ReflectUtil.getFieldValue(parent, property));
                    // E.g. with table t_order, " ... = t_order.id " becomes " ... = ? " and the id
                    // value is added as the next parameter, so parameters keep the order in which
                    // references appear.
                    tempSql = tempSql.substring(0, s) + "?" + tempSql.substring(e);
                    params.add(value);
                    // Text after the replaced spot has shifted left, so the search resumes just
                    // after the inserted "?".
                    from = s + 1;
                    break;
                }
            }
        }

        // One query runs per parent row, and each result row becomes one child bean.
        List<Entity> list = Db.use(dataSource).query(tempSql.trim(), params.toArray());

        List res = new ArrayList();
        for (Entity entity : list) {
            res.add(entity.toBean(child));
        }

        return res;
    }

    @Override
    public Object plugin(Object target) {
        // Only result set handlers are wrapped, matching the single signature declared on the
        // class.
        if (target instanceof ResultSetHandler) {
            return Plugin.wrap(target, this);
        } else {
            return target;
        }
    }

    // No plugin properties are read, so the SQL and field name come only through set.
    @Override
    public void setProperties(Properties properties) {
    }
}
