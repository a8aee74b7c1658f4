/*
 * Filled from the Table annotation or from the database table metadata.
 */
package cn.renberio.plugins.dbgenerate.entity;

import lombok.Data;

/**
 * 表名与表注释
 */
@Data
public class TableProp {
    private String tableName;
    private String comment;
}
