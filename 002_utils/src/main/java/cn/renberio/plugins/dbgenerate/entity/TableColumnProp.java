/*
 * Pairs a table's name and comment with its columns in insertion order; this is the unit DocUtils
 * stores per table name.
 */
package cn.renberio.plugins.dbgenerate.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 一张表与其列，数据库中不存在的表没有表名且列为空
 */
@Data
public class TableColumnProp {
    private TableProp table;
    /**
     * key:列名
     */
    private Map<String, ColumnProp> columns = new LinkedHashMap<>();
}
