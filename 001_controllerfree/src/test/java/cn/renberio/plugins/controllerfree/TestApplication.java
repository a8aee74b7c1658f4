/*
 * Host application for the tests. It enables controller-free with the document password and OPEN
 * login, and declares one service bean, "demo", in module "演示", whose public methods become
 * endpoints. Greeting serves as a bound argument, a return value, and the documented entity and
 * group.
 */
package cn.renberio.plugins.controllerfree;

import cn.renberio.plugins.controllerfree.annotation.EnableControllerFree;
import cn.renberio.plugins.controllerfree.annotation.InterfaceDoc;
import cn.renberio.plugins.controllerfree.annotation.InterfaceField;
import cn.renberio.plugins.controllerfree.annotation.InterfaceForm;
import cn.renberio.plugins.controllerfree.annotation.InterfaceModule;
import cn.renberio.plugins.controllerfree.annotation.NeedLogin;
import cn.renberio.plugins.controllerfree.annotation.NotNeedLogin;
import cn.renberio.plugins.controllerfree.config.ControllerFreeProperties;
import cn.renberio.plugins.controllerfree.inface.NoControllerInterface;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * The host application of the tests: one service, no controller.
 */
@SpringBootApplication
@EnableControllerFree(password = "doc-pass", defaultNeedLogin = ControllerFreeProperties.NeedLogin.OPEN)
public class TestApplication {

    @Data
    public static class Greeting {
        @InterfaceField(value = "问候语", descr = "text")
        private String text;
    }

    @Service("demo")
    @InterfaceModule("演示")
    public static class DemoService implements NoControllerInterface {

        /**
         * Any non-null token header value counts as the logged-in user.
         */
        @Override
        public Object getLoginUser(HttpServletRequest request) {
            return request.getHeader("token");
        }

        @Override
        public Object errorHandler(Throwable e) {
            return Collections.singletonMap("error", e.getMessage());
        }

        @Override
        public Object errorHandler(int code) {
            return Collections.singletonMap("code", code);
        }

        /**
         * name is a required request parameter, times is converted from text, and the request
         * object is passed in directly.
         */
        @NotNeedLogin
        @InterfaceDoc(name = "问候", params = @InterfaceForm(field = "name", name = "名字", force = true),
                entity = Greeting.class, groups = Greeting.class)
        public Greeting hello(String name, Integer times, HttpServletRequest request) {
            Greeting greeting = new Greeting();
            greeting.setText("hello " + name + " " + times + " " + request.getMethod());
            return greeting;
        }

        @NotNeedLogin
        public Greeting echo(Greeting greeting) {
            return greeting;
        }

        @NotNeedLogin
        public String fail() {
            throw new IllegalStateException("boom");
        }

        @NeedLogin
        public String secret() {
            return "secret";
        }

        /**
         * With no login annotation, whether this method needs a user depends only on the default
         * setting.
         */
        public String plain() {
            return "plain";
        }
    }
}
