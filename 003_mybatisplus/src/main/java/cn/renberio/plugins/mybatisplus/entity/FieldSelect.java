/*
 * Fluent builder for a scalar subquery used as an extra selected column. It reads one column of a
 * child table, filtered by equality conditions on parent columns or quoted literals, and aliases
 * the result to a parent field's column. Settings collect in one FieldSelectData that getSql
 * reads. init must precede the two-getter whereOrAnd. select, from and as must all be set before
 * getSql, which reads childColumn, childCls and parentFld.
 */
package cn.renberio.plugins.mybatisplus.entity;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.mybatisplus.utils.MapperUtils;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FieldSelect<P, C> {

    @Data
    public static class FieldSelectData<P, C> {

        private Class<P> parentCls;
        private Class<C> childCls;
        private SFunction<P, ?> parentFld;     // 映射到父 bean 中
        private String childColumn;   // 查询子表的字段
        private String childLastSql;  // 查询子表的附加 sql，比如 limit 等
        private List<String> parentKeys;  // 父表关联键
        private List<String> childKeys;  // 子表关联键

    }

    private FieldSelectData<P, C> data;

    public FieldSelect() {
        this.data = new FieldSelectData<>();
        data.setParentKeys(new ArrayList<>());
        data.setChildKeys(new ArrayList<>());
    }

    public FieldSelect<P, C> init(@NonNull Class<P> parentCls) {
        this.data.setParentCls(parentCls);
        return this;
    }
    /**
     * Converts the getter to its column string and delegates to the String overload.
     */
    public FieldSelect<P, C> select(@NonNull SFunction<C, ?> childFld) {
        select(MapperUtils.getColumnName(childFld));
        return this;
    }
    public FieldSelect<P, C> select(@NonNull String column) {
        this.data.setChildColumn(column);
        return this;
    }
    public FieldSelect<P, C> from(@NonNull Class<C> childCls) {
        this.data.setChildCls(childCls);
        return this;
    }
    public FieldSelect<P, C> whereOrAnd(@NonNull SFunction<C, ?> childKey, @NonNull SFunction<P, ?> parentKey) {
        Class<P> parentCls = this.data.getParentCls();
        Assert.notNull(parentCls, "init param不可为空");
        String parentTab = MapperUtils.getTableName(parentCls);
        String column = MapperUtils.getColumnName(childKey);
        String value = MapperUtils.getColumnName(parentKey);
        // quoted=false leaves table.column unquoted, so the subquery compares against the parent
        // table's column instead of a string.
        return whereOrAnd(column, parentTab + "." + value, false);
    }
    public FieldSelect<P, C> whereOrAnd(@NonNull SFunction<C, ?> childKey, @NonNull Object value) {
        return whereOrAnd(MapperUtils.getColumnName(childKey), value);
    }
    public FieldSelect<P, C> whereOrAnd(@NonNull String column, @NonNull Object value) {
        return whereOrAnd(column, value, true);
    }
    /**
     * Appends one entry to each of the parallel childKeys and parentKeys lists, so entry i of both
     * forms condition i.
     */
    private FieldSelect<P, C> whereOrAnd(@NonNull String column, @NonNull Object value, boolean quoted) {
        this.data.getChildKeys().add(column);
        String val = Convert.toStr(value);
        if (value == null) {
            val = "";
        }
        // 转义 \ 与 ' 后加引号，防止SQL注入
        if (quoted) {
            // Backslashes and single quotes are doubled before wrapping, so it's becomes 'it''s'.
            val = "'" + val.replace("\\", "\\\\").replace("'", "''") + "'";
        }
        this.data.getParentKeys().add(val);
        return this;
    }
    public FieldSelect<P, C> last(String lastSql) {
        this.data.setChildLastSql(lastSql);
        return this;
    }

    /**
     * The getter given here supplies the alias that getSql writes after the closing parenthesis.
     */
    public FieldSelect<P, C> as(@NonNull SFunction<P, ?> parentFld) {
        this.data.setParentFld(parentFld);
        return this;
    }

    /**
     * Returns the held data object itself, so edits through it change what getSql produces.
     */
    public FieldSelectData getData() {
        return this.data;
    }

    /**
     * 取值子查询作为查询列，用于 MapperUtils.qwAddColumns(qw, parentCls, sql)
     */
    public String getSql() {
        StringBuilder sql = new StringBuilder("(select ").append(this.data.getChildColumn())
                .append(" from ").append(MapperUtils.getTableName(this.data.getChildCls()));
        for (int i = 0; i < this.data.getChildKeys().size(); i++) {
            // Unlike ChildrenSelect, later conditions get a leading space in " and ", because no
            // trailing space follows each value.
            sql.append(i == 0 ? " where " : " and ").append(this.data.getChildKeys().get(i))
                    .append(" = ").append(this.data.getParentKeys().get(i));
        }
        // Trace: column name, keys pid = parent.id and type = '1', and a null lastSql give (select
        // name from <child table> where pid = parent.id and type = '1' ) AS <alias>. No trim is
        // applied, so the space before ) stays.
        return sql.append(" ").append(StrUtil.nullToEmpty(this.data.getChildLastSql())).append(") AS ")
                .append(MapperUtils.getColumnName(this.data.getParentFld())).toString();
    }
}
