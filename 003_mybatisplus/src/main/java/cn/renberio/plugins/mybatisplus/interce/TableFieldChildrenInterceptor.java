/*
 * Fills annotated child fields of query results with extra queries, and does so only once for each
 * opt-in. open() sets a per-thread switch. The next handleResultSets call on that thread clears
 * the switch, lets MyBatis map the rows, then looks for @TableFieldChildren fields on the result
 * type. For each such field it takes a session for the child entity. For every parent row it
 * builds a where clause with bound key values, runs the child mapper's selectList and stores the
 * list or single entity in the field. Sessions are closed after each field and again in finally.
 */
package cn.renberio.plugins.mybatisplus.interce;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Console;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildren;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildrenMap;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.SqlSession;
import org.springframework.stereotype.Component;

@Component
@Intercepts(
        {@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})}
)
public class TableFieldChildrenInterceptor implements Interceptor {

    /**
     * 开关
     */
    private final static ThreadLocal<Boolean> THREAD_LOCAL = new ThreadLocal<>();

    @Override
    public Object intercept(Invocation invocation) throws Exception {

        // Null means open() was never called on this thread, and false means the switch was
        // already used, so the query runs untouched in both cases.
        Boolean flag = THREAD_LOCAL.get();
        if (flag == null || !flag) {
            return invocation.proceed();
        }
        // Clearing the switch before proceeding limits it to this one query, and the child
        // selectList calls made below then pass straight through the check above instead of
        // injecting recursively.
        close();
        List list = (List) invocation.proceed();
        // A null or empty result returns before any session is opened.
        if (list == null || list.size() == 0) {
            return list;
        }
        // realTarget strips plugin proxies so that MetaObject reads the mappedStatement property
        // of the actual handler object.
        ResultSetHandler resultSetHandler = (ResultSetHandler) PluginUtils.realTarget(invocation.getTarget());
        MetaObject metaObject = SystemMetaObject.forObject(resultSetHandler);
        MappedStatement mappedStatement = (MappedStatement)
                metaObject.getValue("mappedStatement");
        // Only the first result map's type is inspected, so only that class's annotations drive
        // injection.
        Class returnClazz = mappedStatement.getResultMaps().get(0).getType();
        // Hutool's getFields includes inherited fields, so annotated fields declared on
        // superclasses are found too.
        Field[] fields = ReflectUtil.getFields(returnClazz);
        List<TableFieldChildren> annoList = new ArrayList<>();
        for (Field field : fields) {
            TableFieldChildren children = field.getAnnotation(TableFieldChildren.class);
            if (children != null) {
                annoList.add(children);
            }
        }
        if (annoList.size() == 0) {
            return list;
        }
        List<SqlMapData> sqlMapList = new ArrayList<>();
        try {
            for (Field field : fields) {
                TableFieldChildren children = field.getAnnotation(TableFieldChildren.class);
                if (children != null) {
                    String sql = children.sql();
                    TableFieldChildrenMap[] keyMaps = children.keys();
                    Class clazz = children.clazz();
                    // An entry with blank sql, no key pairs or clazz set to Object is skipped
                    // without a session.
                    if (StrUtil.isBlank(sql) || keyMaps.length == 0 || clazz == Object.class) {
                        continue;
                    }
                    // The child entity's table info supplies the mapper namespace used in
                    // getChildren and the entity type checked when assigning.
                    TableInfo tableInfo = SqlHelper.table(clazz);
                    SqlMapData sqlMap = new SqlMapData();
                    sqlMap.setFieldName(field.getName());
                    sqlMap.setKeyMaps(keyMaps);
                    sqlMap.setSql(sql);
                    sqlMap.setTableInfo(tableInfo);
                    sqlMap.setSqlSession(SqlHelper.sqlSession(tableInfo.getEntityType()));
                    sqlMapList.add(sqlMap);
                }
            }
            for (SqlMapData value : sqlMapList) {
                TableFieldChildrenMap[] keyMaps = value.getKeyMaps();
                String fieldName = value.getFieldName();
                // One child query runs per non-null parent row and annotated field, so 10 rows
                // with 2 such fields issue 20 queries.
                for (Object obj : list) {
                    if (obj == null) {
                        continue;
                    }
                    // With one pair (parentField "id", childField "parentId") and sql "deleted=0",
                    // the text becomes "where parent_id=#{ew.paramNameValuePairs.childKey0} and
                    // deleted=0".
                    StringBuilder sb = new StringBuilder("where");
                    Map<String, Object> params = new HashMap<>();
                    int index = 0;
                    for (TableFieldChildrenMap keyMap : keyMaps) {
                        // 字段值通过参数绑定传入语句
                        String paramName = "childKey" + index++;
                        // The parent value is read by reflection and bound as a String, with
                        // Convert.toStr turning a null field into a null parameter.
                        params.put(paramName, Convert.toStr(ReflectUtil.getFieldValue(obj, keyMap.parentField())));
                        sb.append(" ")
                                .append(StrUtil.toUnderlineCase(keyMap.childField()))
                                .append("=#{ew.paramNameValuePairs.")
                                .append(paramName)
                                .append("} and");
                    }
                    sb.append(" ").append(value.getSql());
                    String lastSql = sb.toString();
                    List data = getChildren(lastSql, params, value.getTableInfo(), value.getSqlSession());
                    // The field is looked up on the row's runtime class, so subclass rows resolve
                    // it through their hierarchy.
                    Class fieldType = ReflectUtil.getField(obj.getClass(), fieldName).getType();
                    // A field typed List, or any supertype of List such as Collection or Object,
                    // receives the whole result list.
                    if (fieldType.isAssignableFrom(List.class)) {
                        ReflectUtil.setFieldValue(obj, fieldName, data);
                    } else if (fieldType == value.getTableInfo().getEntityType() && data.size() <= 1) {
                        if (data.size() == 1) {
                            ReflectUtil.setFieldValue(obj, fieldName, data.get(0));
                        } else {
                            ReflectUtil.setFieldValue(obj, fieldName, null);
                        }
                    } else {
                        // The field is left unchanged, and the message goes to the console through
                        // Hutool.
                        Console.error("不支持此类型注入:{}", fieldType.toString());
                    }
                }
                value.getSqlSession().close();
            }
        } finally {
            // When a child query or a lookup fails, the sessions opened so far are closed here too;
            // closing a served session again does nothing.
            for (SqlMapData value : sqlMapList) {
                value.getSqlSession().close();
            }
        }

        // The same list is returned with its rows changed in place.
        return list;
    }

    // Runs a child query with no bound parameters by passing an empty map.
    private List getChildren(String lastSql, TableInfo tableInfo, SqlSession sqlSession) {
        return getChildren(lastSql, new HashMap<>(), tableInfo, sqlSession);
    }

    // The wrapper is bound as "ew", so the #{ew.paramNameValuePairs.childKeyN} placeholders
    // resolve to the values copied into its pair map. last() appends lastSql to the end of the
    // mapper's selectList statement, which is addressed by namespace plus ".selectList".
    private List getChildren(String lastSql, Map<String, Object> params, TableInfo tableInfo, SqlSession sqlSession) {
        MapperMethod.ParamMap paramMap = new MapperMethod.ParamMap();
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.getParamNameValuePairs().putAll(params);
        queryWrapper.last(lastSql);
        paramMap.put("ew", queryWrapper);
        return sqlSession.selectList(tableInfo.getCurrentNamespace() + ".selectList", paramMap);
    }

    @Override
    public Object plugin(Object target) {
        // Only result set handlers are proxied, matching the single @Signature; every other target
        // is returned as is.
        if (target instanceof ResultSetHandler) {
            return Plugin.wrap(target, this);
        }
        return target;
    }

    // The interceptor reads no configuration properties.
    @Override
    public void setProperties(Properties properties) {

    }

    // Arms child injection for the next result set handled on the calling thread.
    public static void open() {
        THREAD_LOCAL.set(true);
    }

    // Also called by intercept itself, so the switch lasts one query.
    public static void close() {
        THREAD_LOCAL.set(false);
    }

    // Holds, for one annotated field, the values the row loop needs, including the session it must
    // close.
    public class SqlMapData {
        private String fieldName;

        private String sql;

        private TableInfo tableInfo;

        private SqlSession sqlSession;

        private TableFieldChildrenMap[] keyMaps;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public TableInfo getTableInfo() {
            return tableInfo;
        }

        public void setTableInfo(TableInfo tableInfo) {
            this.tableInfo = tableInfo;
        }

        public SqlSession getSqlSession() {
            return sqlSession;
        }

        public void setSqlSession(SqlSession sqlSession) {
            this.sqlSession = sqlSession;
        }

        public TableFieldChildrenMap[] getKeyMaps() {
            return keyMaps;
        }

        public void setKeyMaps(TableFieldChildrenMap[] keyMaps) {
            this.keyMaps = keyMaps;
        }
    }
}
