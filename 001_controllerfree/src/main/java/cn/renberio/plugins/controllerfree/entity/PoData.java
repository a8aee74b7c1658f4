package cn.renberio.plugins.controllerfree.entity;

import lombok.Data;

/**
 * 接口的一个请求参数，取自 InterfaceForm
 */
@Data
public class PoData {
    /**
     * 参数字段
     */
    private String field;
    /**
     * 参数名称
     */
    private String name;
    /**
     * 是否是必传值
     */
    private boolean force;
    /**
     * 参数的描述
     */
    private String descr;
}
