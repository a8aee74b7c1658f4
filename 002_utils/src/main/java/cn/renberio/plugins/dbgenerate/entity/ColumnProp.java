/*
 * Holds one column in the same shape for both sides. DocUtils fills it from entity annotations or
 * from JDBC metadata so the two sides can be compared field by field.
 */
package cn.renberio.plugins.dbgenerate.entity;

import lombok.Data;

/**
 * 一列的属性，实体与数据库两边以同样的方式描述
 */
@Data
public class ColumnProp {
    /**
     * 列名
     */
    private String column;
    /**
     * 列注释
     */
    private String comment;
    /**
     * hibernate类型名称
     */
    private String type;
    /**
     * 指定的sql类型，为空时按方言生成
     */
    private String field;
    private int length;
    private int decimal;
    private boolean primaryIs;
    private boolean nullIs;
}
