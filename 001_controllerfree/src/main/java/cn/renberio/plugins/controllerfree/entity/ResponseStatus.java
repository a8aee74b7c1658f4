/*
 * Lists three response outcomes, each with a fixed Chinese message that getMsg returns.
 */
package cn.renberio.plugins.controllerfree.entity;

/**
 * 接口返回状态
 */
public enum ResponseStatus {
    /**
     * 成功
     */
    SUCCESS("成功"),
    /**
     * 失败
     */
    FAILED("失败"),
    /**
     * 未登录
     */
    NOLOGIN("未登录");


    /**
     * Set only by the constructor, and no setter exists.
     */
    private String msg;

    public String getMsg() {
        return msg;
    }

    ResponseStatus(String msg) {
        this.msg = msg;
    }
}
