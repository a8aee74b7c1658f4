package cn.renberio.plugins.controllerfree.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under the prefix cn.renberio.plugins.ctrlfree; fields stay null when the
 * keys are absent.
 */
@Component
@ConfigurationProperties(prefix = "cn.renberio.plugins.ctrlfree")
@Data
public class ControllerFreeProperties {
    /**
     * 接口文档的权限认证密码
     */
    private String password;

    /**
     * 默认的登录控制状态
     * 该参数控制全局的登录控制状态，未单独设置时使用该状态
     */
    private NeedLogin defaultNeedLogin;

    /**
     * The two states decide which of NeedLogin or NotNeedLogin acts as the per-method exception.
     */
    public enum NeedLogin {
        /**
         * 全局开启登录控制
         * 该状态下，需要手动开放不需要登录的接口 {@link cn.renberio.plugins.controllerfree.annotation.NotNeedLogin}
         */
        OPEN("开启"),
        /**
         * 全局关闭登录控制
         * 该状态下，需要手动标记需要登录的接口 {@link cn.renberio.plugins.controllerfree.annotation.NeedLogin}
         */
        CLOSE("关闭");
        /**
         * Only a label; nothing shown reads it, and Lombok's Data does not reach nested enums.
         */
        private String name;

        NeedLogin(String name) {
            this.name = name;
        }
    }
}
