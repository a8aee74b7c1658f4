/*
 * Default entity type for InterfaceDoc. Its single no-op method carries an InterfaceDoc with every
 * value left at its default.
 */
package cn.renberio.plugins.controllerfree.entity;

import cn.renberio.plugins.controllerfree.annotation.InterfaceDoc;

/**
 * InterfaceDoc未指定返回体时的默认类型
 */
public class EmptyClass {
    @InterfaceDoc
    public void emptyMethod() {}
}
