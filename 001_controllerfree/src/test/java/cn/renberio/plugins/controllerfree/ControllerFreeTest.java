/*
 * Boots TestApplication with MockMvc and checks the demo service through HTTP. The outer tests run
 * under the annotation's OPEN login and doc password, covering argument conversion and binding,
 * login rules, required parameters, thrown exceptions, and the document's contents. The nested
 * class starts its own context with properties set, showing that bound settings replace the
 * annotation values for both the login default and the password.
 */
package cn.renberio.plugins.controllerfree;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The annotation sets OPEN and the password "doc-pass"; no setting overrides them here.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ControllerFreeTest {

    @Autowired
    MockMvc mvc;

    @Test
    void serviceMethodsAnswerAsJsonWithTheirArguments() throws Exception {
        // name and times are converted from parameters and the request is injected, giving "hello
        // ann 2 GET"; echo's Greeting is bound from text=bound.
        mvc.perform(get("/demo/hello").param("name", "ann").param("times", "2"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.text").value("hello ann 2 GET"));
        mvc.perform(post("/demo/echo").param("text", "bound"))
                .andExpect(jsonPath("$.text").value("bound"));
    }

    @Test
    void openLoginNeedsALoginUserUnlessNotNeedLogin() throws Exception {
        // plain has no login annotation, so OPEN requires a user. The 401 arrives in the JSON
        // body, and any token header counts as logged in.
        mvc.perform(get("/demo/plain")).andExpect(jsonPath("$.code").value(401));
        mvc.perform(get("/demo/plain").header("token", "u1")).andExpect(content().string("\"plain\""));
        // secret carries NeedLogin, so it needs a user under either default.
        mvc.perform(get("/demo/secret")).andExpect(jsonPath("$.code").value(401));
    }

    @Test
    void missingOrBlankRequiredParameterAndThrownExceptionAnswerTheErrorHandler() throws Exception {
        // Both a missing and a blank name fail the required check, whose message names the field.
        mvc.perform(get("/demo/hello")).andExpect(jsonPath("$.error", containsString("name")));
        mvc.perform(get("/demo/hello").param("name", " ")).andExpect(jsonPath("$.error", containsString("name")));
        // The exception thrown inside fail reaches errorHandler unwrapped, so its message "boom"
        // is returned.
        mvc.perform(get("/demo/fail")).andExpect(jsonPath("$.error").value("boom"));
    }

    @Test
    void documentListsModulesInterfacesParamsAndEntityFields() throws Exception {
        // With a password set, a request without the parameter is refused with 403.
        mvc.perform(get("/ctrlfree/doc")).andExpect(status().isForbidden());
        // hello is open under OPEN because of NotNeedLogin, and plain has no InterfaceDoc, so its
        // name is the empty default. The count of 5 covers hello, echo, fail, secret and plain,
        // with the interface's three methods excluded.
        mvc.perform(get("/ctrlfree/doc").param("password", "doc-pass"))
                .andExpect(jsonPath("$[0].module").value("演示"))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/hello')].name").value("问候"))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/hello')].needLogin").value(false))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/hello')].params[0].field").value("name"))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/hello')].params[0].force").value(true))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/hello')].fields[0].value").value("问候语"))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/hello')].groups[0]").value(TestApplication.Greeting.class.getName()))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/plain')].name").value(""))
                .andExpect(jsonPath("$[0].interfaces[?(@.address == '/demo/plain')].needLogin").value(true))
                .andExpect(jsonPath("$[0].interfaces.length()").value(5));
    }

    /**
     * Its own SpringBootTest properties give it a separate context, where CLOSE and set-pass are
     * bound over the annotation's OPEN and doc-pass.
     */
    @Nested
    @SpringBootTest(properties = {"cn.renberio.plugins.ctrlfree.default-need-login=CLOSE",
            "cn.renberio.plugins.ctrlfree.password=set-pass"})
    @AutoConfigureMockMvc
    class SettingsOverrideTheAnnotation {

        @Autowired
        MockMvc mvc;

        @Test
        void closeLoginNeedsALoginUserOnlyForNeedLogin() throws Exception {
            // Under CLOSE only NeedLogin methods check the user, so plain answers without a token.
            mvc.perform(get("/demo/plain")).andExpect(content().string("\"plain\""));
            mvc.perform(get("/demo/secret")).andExpect(jsonPath("$.code").value(401));
            mvc.perform(get("/demo/secret").header("token", "u1")).andExpect(content().string("\"secret\""));
        }

        @Test
        void documentTakesTheSetPassword() throws Exception {
            // The annotation's password no longer opens the document once a configured password
            // replaces it.
            mvc.perform(get("/ctrlfree/doc").param("password", "doc-pass")).andExpect(status().isForbidden());
            mvc.perform(get("/ctrlfree/doc").param("password", "set-pass")).andExpect(status().isOk());
        }
    }
}
