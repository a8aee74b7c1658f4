/*
 * Lists the three kinds of column change a table alteration can carry.
 */
package cn.renberio.plugins.dbgenerate.entity;

/**
 * 修改表结构时对一列的操作
 */
public enum ActionEnum {
    ADD,
    MODIFY,
    DROP
}
