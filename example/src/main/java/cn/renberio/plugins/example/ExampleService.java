/*
 * Shared base for the example services: it resolves the login user from a token and turns errors
 * into an ordered map holding code and msg.
 */
package cn.renberio.plugins.example;

import cn.renberio.plugins.controllerfree.inface.NoControllerInterface;
import cn.renberio.plugins.mybatisplus.service.BaseService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录用户取自请求头或参数 token，错误以 {code, msg} 返回
 */
public abstract class ExampleService<T> extends BaseService<T> implements NoControllerInterface {

    @Override
    public Object getLoginUser(HttpServletRequest request) {
        String token = request.getHeader("token");
        // The header wins over the parameter, so a missing header with ?token=abc gives "abc", and
        // null results when both are absent.
        return token != null ? token : request.getParameter("token");
    }

    @Override
    public Object errorHandler(Throwable e) {
        // Any exception maps to 500 with the exception's own message, which may be null.
        return result(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }

    @Override
    public Object errorHandler(int code) {
        // Keeps whatever code is passed in but always pairs it with the fixed not-logged-in
        // message.
        return result(code, "未登录");
    }

    private static Map<String, Object> result(int code, String msg) {
        // Insertion order puts code before msg whenever the map is iterated.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }
}
