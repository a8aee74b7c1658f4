package cn.renberio.plugins.mybatisplus;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * An entity of mp_user that no service names, so MapperLoader compiles its mapper.
 */
@Data
@TableName("mp_user")
public class Member {
    /**
     * This entity reads the same mp_user rows as TestApplication.User.
     */
    private Long id;
    private String userName;
}
