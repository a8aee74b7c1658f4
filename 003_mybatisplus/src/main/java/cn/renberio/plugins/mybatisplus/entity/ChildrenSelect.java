/*
 * Fluent builder for a select statement on a child entity's table, filtered by equality conditions
 * against either a parent table's column or a quoted literal. Calls record settings into one
 * ChildrenSelectData, and getSql turns them into a single string. init must run before the
 * whereOrAnd overload that takes two getters, because that overload needs the parent table name.
 * from must run before getSql.
 */
package cn.renberio.plugins.mybatisplus.entity;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.mybatisplus.utils.MapperUtils;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NonNull;

public class ChildrenSelect<P, C> {

    @Data
    public static class ChildrenSelectData<P, C> {

        private Class<P> parentCls;
        private Class<C> childCls;
        private List<String> childCols;   // 查询子表的字段
        private String childLastSql;  // 查询子表的附加 sql，比如 limit 等
        private List<String> parentKeys;  // 父表关联键
        private List<String> childKeys;  // 子表关联键

    }

    private ChildrenSelectData<P, C> data;

    public ChildrenSelect() {
        this.data = new ChildrenSelectData<>();
        // Keys start as empty lists so whereOrAnd can append without null checks; with no
        // conditions getSql emits no where clause.
        data.setParentKeys(new ArrayList<>());
        data.setChildKeys(new ArrayList<>());
    }

    public ChildrenSelect<P, C> init(@NonNull Class<P> parentCls) {
        this.data.setParentCls(parentCls);
        return this;
    }
    /**
     * A null column list makes getSql select *, and so does the empty list stored by select() with
     * no arguments.
     */
    public ChildrenSelect<P, C> selectAll() {
        this.data.setChildCols(null);
        return this;
    }
    /**
     * Each getter becomes a column string through MapperUtils.getColumnName, in argument order,
     * and the String overload then stores them.
     */
    public ChildrenSelect<P, C> select(SFunction<C, ?>... columns) {
        String[] strs = new String[columns.length];
        for(int i = 0;i < columns.length; i++ ) {
            strs[i] = MapperUtils.getColumnName(columns[i]);
        }
        return select(strs);
    }
    public ChildrenSelect<P, C> select(String... columns) {
        List<String> list = CollUtil.toList(columns);
        this.data.setChildCols(list);
        return this;
    }
    public ChildrenSelect<P, C> from(Class<C> childCls) {
        this.data.setChildCls(childCls);
        return this;
    }
    public ChildrenSelect<P, C> whereOrAnd(SFunction<C, ?> childKey, SFunction<P, ?> parentKey) {
        Class<P> parentCls = this.data.getParentCls();
        Assert.notNull(parentCls, "init param不可为空");
        String parentTab = MapperUtils.getTableName(parentCls);
        String column = MapperUtils.getColumnName(childKey);
        String value = MapperUtils.getColumnName(parentKey);
        // quoted=false keeps the parent reference a raw table.column expression such as
        // parent_tab.id instead of a string literal.
        return whereOrAnd(column, parentTab + "." + value, false);
    }
    public ChildrenSelect<P, C> whereOrAnd(@NonNull SFunction<C, ?> childKey, @NonNull Object value) {
        return whereOrAnd(MapperUtils.getColumnName(childKey), value);
    }
    public ChildrenSelect<P, C> whereOrAnd(@NonNull String column, @NonNull Object value) {
        return whereOrAnd(column, value, true);
    }
    private ChildrenSelect<P, C> whereOrAnd(@NonNull String column, @NonNull Object value, boolean quoted) {
        // childKeys and parentKeys are parallel lists: entry i of each forms one condition. In
        // this class only this method appends to them, and it adds one entry to each.
        this.data.getChildKeys().add(column);
        String val = Convert.toStr(value);
        if (value == null) {
            val = "";
        }
        // 转义 \ 与 ' 后加引号，防止SQL注入
        if (quoted) {
            // Backslashes and single quotes are doubled before wrapping, so O'Brien becomes
            // 'O''Brien' and a\b becomes 'a\\b'.
            val = "'" + val.replace("\\", "\\\\").replace("'", "''") + "'";
        }
        this.data.getParentKeys().add(val);
        return this;
    }
    public ChildrenSelect<P, C> last(String lastSql) {
        this.data.setChildLastSql(lastSql);
        return this;
    }

    /**
     * Returns the held data object itself, so changes made through it affect later getSql calls.
     */
    public ChildrenSelectData getData() {
        return this.data;
    }

    /**
     * 查询子表的sql，用于 TableChildrenSelectInterceptor.set(sql, field)
     */
    public String getSql() {
        List<String> cols = this.data.getChildCols();
        StringBuilder sql = new StringBuilder("select ").append(CollUtil.isEmpty(cols) ? "*" : CollUtil.join(cols, ","))
                .append(" from ").append(MapperUtils.getTableName(this.data.getChildCls()));
        // Trace: columns [a,b], a parent-reference key pid and a literal key name 'x' give select
        // a,b from <child table> where pid = <parent>.id and name = 'x'. Each condition ends in a
        // space, which is why the second prefix "and " needs no leading space.
        for (int i = 0; i < this.data.getChildKeys().size(); i++) {
            // 主表引用之后须跟空格
            sql.append(i == 0 ? " where " : "and ").append(this.data.getChildKeys().get(i))
                    .append(" = ").append(this.data.getParentKeys().get(i)).append(" ");
        }
        // The extra space separates the last condition from lastSql. trim removes the leftover
        // spaces when lastSql is null.
        return sql.append(" ").append(StrUtil.nullToEmpty(this.data.getChildLastSql())).toString().trim();
    }
}
