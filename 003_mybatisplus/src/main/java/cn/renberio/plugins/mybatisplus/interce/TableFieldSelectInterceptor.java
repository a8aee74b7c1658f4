/*
 * MyBatis plugin that, once switched on for a thread, rewrites the next SELECT prepared on that
 * thread. It appends one subquery column for each TableFieldSelect field of the result type. The
 * switch is a ThreadLocal set by open and cleared by close. intercept clears it as soon as it
 * meets a SELECT, so later selects run unchanged, while non-select statements pass through and
 * leave it on. Each added column is (value) AS the field's snake_case name, so the result mapping
 * fills the field by column name.
 */
package cn.renberio.plugins.mybatisplus.interce;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldSelect;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Properties;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.springframework.stereotype.Component;

/**
 * 额外字段查询拦截器
 * <p>
 * open后的下一条查询中，返回实体里每个{@link TableFieldSelect}字段以 (value) AS 字段列名 加入查询列，
 * value中可用 表名.列名 引用主表
 */
@Component
@Intercepts(
        {@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})}
)
public class TableFieldSelectInterceptor implements Interceptor {

    /**
     * 开关
     */
    private final static ThreadLocal<Boolean> THREAD_LOCAL = new ThreadLocal<>();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Null means open was never called on this thread; false means it was closed or already
        // used.
        Boolean flag = THREAD_LOCAL.get();
        if (flag == null || !flag) {
            return invocation.proceed();
        }
        PluginUtils.MPStatementHandler handler = PluginUtils.mpStatementHandler(PluginUtils.realTarget(invocation.getTarget()));
        MappedStatement mappedStatement = handler.mappedStatement();
        // Inserts and updates prepared while the switch is on go through untouched and do not use
        // it up.
        if (mappedStatement.getSqlCommandType() != SqlCommandType.SELECT) {
            return invocation.proceed();
        }
        // 只作用于开启后的下一条查询
        close();
        // Only the first result map's type is scanned for annotated fields.
        Class returnClazz = mappedStatement.getResultMaps().get(0).getType();
        Select select = null;
        for (Field field : ReflectUtil.getFields(returnClazz)) {
            TableFieldSelect fieldSelect = field.getAnnotation(TableFieldSelect.class);
            if (fieldSelect == null) {
                continue;
            }
            // Parsed lazily, so a result type with no annotated field keeps its SQL as it is.
            if (select == null) {
                select = (Select) CCJSqlParserUtil.parse(handler.boundSql().getSql());
            }
            // The parentheses let a full subquery parse as a single expression. For example,
            // Dept.userCount's select count(*) from mp_user where mp_user.dept_id = mp_dept.id
            // becomes (select count(*) ...) AS user_count.
            SelectExpressionItem item = new SelectExpressionItem(CCJSqlParserUtil.parseExpression("(" + fieldSelect.value() + ")"));
            item.setAlias(new Alias(StrUtil.toUnderlineCase(field.getName())));
            ((PlainSelect) select.getSelectBody()).addSelectItems(item);
        }
        if (select != null) {
            // The bound SQL is replaced only when at least one column was added.
            handler.mPBoundSql().sql(select.toString());
        }
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        // Only statement handlers are wrapped, matching the prepare signature declared on the
        // class.
        if (target instanceof StatementHandler) {
            return Plugin.wrap(target, this);
        }
        return target;
    }

    @Override
    public void setProperties(Properties properties) {

    }

    // Enables the extra fields for the next intercepted select on the calling thread.
    public static void open() {
        THREAD_LOCAL.set(true);
    }

    // intercept also calls this; it sets the value to false rather than removing it.
    public static void close() {
        THREAD_LOCAL.set(false);
    }
}
