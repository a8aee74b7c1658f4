/*
 * Builds one handler mapping that turns the public instance methods of each NoControllerInterface
 * bean into HTTP endpoints, plus one JSON document endpoint. At startup ctrlfreeHandlerMapping
 * walks each bean's declared methods and builds a UriMap per address with uriMap. It records the
 * address under its module in two maps that the document handler later reads. On each request,
 * call checks login and required parameters, builds arguments through argument, invokes the method
 * and sends any failure to the bean's own errorHandler. Then write serializes whatever came back
 * as JSON.
 */
package cn.renberio.plugins.controllerfree.config;

import cn.renberio.plugins.controllerfree.annotation.InterfaceDoc;
import cn.renberio.plugins.controllerfree.annotation.InterfaceField;
import cn.renberio.plugins.controllerfree.annotation.InterfaceForm;
import cn.renberio.plugins.controllerfree.annotation.InterfaceModule;
import cn.renberio.plugins.controllerfree.annotation.NeedLogin;
import cn.renberio.plugins.controllerfree.annotation.NotNeedLogin;
import cn.renberio.plugins.controllerfree.entity.EmptyClass;
import cn.renberio.plugins.controllerfree.entity.PoData;
import cn.renberio.plugins.controllerfree.entity.UriMap;
import cn.renberio.plugins.controllerfree.inface.NoControllerInterface;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

/**
 * 每个实现 NoControllerInterface 的服务bean的公开方法在 /bean名称/方法名称 上应答，返回值以JSON写回；
 * 接口文档在 {@link #DOC_PATH}
 */
@Configuration
@EnableConfigurationProperties
public class NoControllerConfiguration {

    /**
     * 接口文档地址，设置了密码时须带 password 参数
     */
    public static final String DOC_PATH = "/ctrlfree/doc";

    @Bean
    public SimpleUrlHandlerMapping ctrlfreeHandlerMapping(ApplicationContext context, ControllerFreeProperties properties,
                                                          ObjectMapper objectMapper) {
        // This maps an address to its UriMap and is shared with the document handler, which looks
        // up each address recorded in modules.
        Map<String, UriMap> uriMaps = new LinkedHashMap<>();
        // This maps a module name to its addresses in registration order. Being a LinkedHashMap,
        // the document lists modules in the order the beans are first seen.
        Map<String, List<String>> modules = new LinkedHashMap<>();
        Map<String, Object> urlMap = new LinkedHashMap<>();
        // Entries are keyed by bean name, and that name becomes the first path segment of every
        // address.
        context.getBeansOfType(NoControllerInterface.class).forEach((name, service) -> {
            // getUserClass unwraps a CGLIB subclass, so the annotations and declared methods are
            // read from the user's own class.
            Class<?> clazz = ClassUtils.getUserClass(service);
            InterfaceModule module = clazz.getAnnotation(InterfaceModule.class);
            // With no InterfaceModule, or an empty value, the bean name is the module. Beans that
            // share a module value append to one list. For example, bean "demo" goes under "演示".
            List<String> addresses = modules.computeIfAbsent(
                    module == null || module.value().isEmpty() ? name : module.value(), key -> new ArrayList<>());
            // getDeclaredMethods only, so methods inherited from a superclass are not exposed.
            for (Method method : clazz.getDeclaredMethods()) {
                // Skips non-public, static and synthetic methods, and any method matching a
                // NoControllerInterface method by name and parameter types, so getLoginUser and
                // both errorHandler overloads never become endpoints.
                if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()) || method.isSynthetic()
                        || ReflectionUtils.findMethod(NoControllerInterface.class, method.getName(), method.getParameterTypes()) != null) {
                    continue;
                }
                // Overloads share one address. The later put replaces the earlier one in uriMaps
                // and urlMap, while the module list records the address once per overload.
                String address = "/" + name + "/" + method.getName();
                UriMap uriMap = uriMap(service, method, properties);
                uriMaps.put(address, uriMap);
                addresses.add(address);
                // No status is set on this path, so a login or error result is written as an
                // ordinary JSON body, for example {"code":401}.
                urlMap.put(address, (HttpRequestHandler) (request, response) ->
                        write(response, objectMapper, call(uriMap, request, response)));
            }
        });
        // This is put after the service loop, so a service address equal to DOC_PATH is replaced
        // by the document handler.
        urlMap.put(DOC_PATH, (HttpRequestHandler) (request, response) -> {
            // The password is read from the properties on every request. A null or blank password
            // leaves the document open without any parameter.
            if (StringUtils.hasText(properties.getPassword()) && !properties.getPassword().equals(request.getParameter("password"))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            write(response, objectMapper, doc(modules, uriMaps));
        });
        // Order 1 places this mapping after any handler mapping with a lower order value.
        return new SimpleUrlHandlerMapping(urlMap, 1);
    }

    private static UriMap uriMap(Object service, Method method, ControllerFreeProperties properties) {
        InterfaceDoc doc = interfaceDoc(method);
        UriMap uriMap = new UriMap();
        uriMap.setService(service);
        uriMap.setMethod(method);
        // 全局开启时除NotNeedLogin外都须登录，关闭(未设置)时只有NeedLogin须登录
        uriMap.setNeedLogin(properties.getDefaultNeedLogin() == ControllerFreeProperties.NeedLogin.OPEN
                ? !method.isAnnotationPresent(NotNeedLogin.class) : method.isAnnotationPresent(NeedLogin.class));
        uriMap.setParams(method.getParameterTypes());
        // Only required fields are kept for the per-request check; the document re-reads the full
        // list from the annotation.
        uriMap.setForceFields(params(doc).stream().filter(PoData::isForce).collect(Collectors.toList()));
        // Entity and groups come from the fallback annotation's defaults when the method has no
        // InterfaceDoc.
        uriMap.setEntity(doc.entity());
        uriMap.setGroups(doc.groups());
        return uriMap;
    }

    /**
     * 未标注 InterfaceDoc 的方法使用 EmptyClass.emptyMethod 上的默认值
     */
    private static InterfaceDoc interfaceDoc(Method method) {
        InterfaceDoc doc = method.getAnnotation(InterfaceDoc.class);
        if (doc == null) {
            // The fallback is looked up on every call, so all unannotated methods share the one
            // annotation on emptyMethod.
            doc = ReflectionUtils.findMethod(EmptyClass.class, "emptyMethod").getAnnotation(InterfaceDoc.class);
        }
        return doc;
    }

    /**
     * Converts each InterfaceForm into PoData in declaration order; an empty params array gives an
     * empty list.
     */
    private static List<PoData> params(InterfaceDoc doc) {
        List<PoData> list = new ArrayList<>();
        for (InterfaceForm form : doc.params()) {
            PoData poData = new PoData();
            poData.setField(form.field());
            poData.setName(form.name());
            poData.setForce(form.force());
            poData.setDescr(form.descr());
            list.add(poData);
        }
        return list;
    }

    /**
     * The order is login check, required parameters, argument building, then invocation. For
     * example, under OPEN a request to /demo/plain without a token returns errorHandler(401)
     * before any parameter is read.
     */
    private static Object call(UriMap uriMap, HttpServletRequest request, HttpServletResponse response) {
        NoControllerInterface service = (NoControllerInterface) uriMap.getService();
        try {
            if (uriMap.isNeedLogin() && service.getLoginUser(request) == null) {
                return service.errorHandler(HttpServletResponse.SC_UNAUTHORIZED);
            }
            for (PoData force : uriMap.getForceFields()) {
                // hasText treats a blank value such as " " the same as a missing one.
                if (!StringUtils.hasText(request.getParameter(force.getField()))) {
                    throw new IllegalArgumentException("缺少必传参数:" + force.getField() + "(" + force.getName() + ")");
                }
            }
            // Parameter.getName gives source names only when the class is compiled with
            // -parameters; otherwise it gives arg0, arg1 and so on, and simple arguments are read
            // from those request parameter names.
            Parameter[] parameters = uriMap.getMethod().getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < args.length; i++) {
                // The params array comes from getParameterTypes of the same method, so index i
                // matches parameters[i].
                args[i] = argument(uriMap.getParams()[i], parameters[i].getName(), request, response);
            }
            return uriMap.getMethod().invoke(service, args);
        } catch (InvocationTargetException e) {
            // This unwraps the reflective wrapper, so errorHandler receives the method's own
            // exception; for example, fail() yields the message "boom".
            return service.errorHandler(e.getTargetException());
        } catch (Exception e) {
            // This catches the missing-parameter IllegalArgumentException, conversion failures,
            // and exceptions from getLoginUser or errorHandler(int).
            return service.errorHandler(e);
        }
    }

    /**
     * 请求与响应原样传入，简单类型按参数名取请求参数，其他类型由请求参数绑定
     */
    private static Object argument(Class<?> type, String name, HttpServletRequest request, HttpServletResponse response) {
        if (ServletRequest.class.isAssignableFrom(type)) {
            return request;
        }
        if (ServletResponse.class.isAssignableFrom(type)) {
            return response;
        }
        if (BeanUtils.isSimpleValueType(type)) {
            // The request parameter is converted to the declared type; for example, times="2"
            // becomes Integer 2.
            return new SimpleTypeConverter().convertIfNecessary(request.getParameter(name), type);
        }
        // The type needs an instantiable no-argument constructor. Request parameters are bound by
        // property name, so text=bound sets Greeting.text, and binding errors stay in the binder
        // instead of being thrown.
        Object target = BeanUtils.instantiateClass(type);
        new ServletRequestDataBinder(target).bind(request);
        return target;
    }

    private static void write(HttpServletResponse response, ObjectMapper objectMapper, Object result) throws IOException {
        // The encoding must be set before getWriter is called, or the writer is created with the
        // container's default charset.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        objectMapper.writeValue(response.getWriter(), result);
    }

    /**
     * Builds a list with one entry per module in modules order. Each entry lists its interfaces in
     * address order and re-reads the InterfaceDoc, so params shows every form, not only the
     * required ones.
     */
    private static List<Map<String, Object>> doc(Map<String, List<String>> modules, Map<String, UriMap> uriMaps) {
        List<Map<String, Object>> doc = new ArrayList<>();
        modules.forEach((module, addresses) -> {
            List<Map<String, Object>> interfaces = new ArrayList<>();
            for (String address : addresses) {
                UriMap uriMap = uriMaps.get(address);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("address", address);
                item.put("name", interfaceDoc(uriMap.getMethod()).name());
                item.put("needLogin", uriMap.isNeedLogin());
                item.put("params", params(interfaceDoc(uriMap.getMethod())));
                item.put("entity", uriMap.getEntity());
                // This walks the entity class and its superclasses, keeping only fields with
                // InterfaceField. For example, Greeting.text gives {field:"text", value:"问候语",
                // descr:"text"}.
                item.put("fields", fields(uriMap.getEntity()));
                item.put("groups", uriMap.getGroups());
                interfaces.add(item);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("module", module);
            item.put("interfaces", interfaces);
            doc.add(item);
        });
        return doc;
    }

    private static List<Map<String, String>> fields(Class<?> entity) {
        List<Map<String, String>> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(entity, field -> {
            InterfaceField interfaceField = field.getAnnotation(InterfaceField.class);
            Map<String, String> item = new LinkedHashMap<>();
            item.put("field", field.getName());
            item.put("value", interfaceField.value());
            item.put("descr", interfaceField.descr());
            fields.add(item);
        }, field -> field.isAnnotationPresent(InterfaceField.class));
        return fields;
    }
}
