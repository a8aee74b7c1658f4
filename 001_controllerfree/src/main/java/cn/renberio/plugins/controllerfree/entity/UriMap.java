package cn.renberio.plugins.controllerfree.entity;

import java.lang.reflect.Method;
import java.util.List;

import lombok.Data;

/**
 * 用于匹配uri对应的controller
 */
@Data
public class UriMap {
    /**
     * 接口对应的服务包装类对象
     */
    Object service;
    /**
     * 实际使用的方法
     */
    Method method;
    /**
     * 判断是否强制检查其登录状态
     */
    boolean needLogin;
    /**
     * method中的参数对象类型
     */
    Class<?>[] params;
    /**
     * 必传参数字段
     */
    List<PoData> forceFields;

    /**
     * 校验数据使用的校验组
     */
    String checkType;

    /**
     * 文档生成时的返回对象定义
     */
    Class entity;

    /**
     * 文档生成时的返回对象定义时的分组
     */
    Class[] groups;
}
