package cn.renberio.plugins.controllerfree.inface;

import javax.servlet.http.HttpServletRequest;

/**
 * 自行编写的服务包装接口
 */
public interface NoControllerInterface {
    /**
     * 如果有登录控制，通过这个接口获得用户对象
     */
    Object getLoginUser(HttpServletRequest request);

    /**
     * 包装逻辑异常向调用者抛出
     */
    Object errorHandler(Throwable e);

    /**
     * 没有登录情况下的默认处理
     */
    Object errorHandler(int code);
}
