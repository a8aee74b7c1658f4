/*
 * Boots Spring with EnableMybatisPlus on two test entities and one service for each service base
 * class, with no mapper interface declared. Dept has three fields that are not columns, which the
 * tests fill only on request. users comes from TableFieldChildren and userCount from
 * TableFieldSelect. oldest has no annotation and is filled only when the tests set children SQL by
 * hand.
 */
package cn.renberio.plugins.mybatisplus;

import cn.renberio.plugins.mybatisplus.annotation.EnableMybatisPlus;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildren;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildrenMap;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldSelect;
import cn.renberio.plugins.mybatisplus.service.BaseMapperService;
import cn.renberio.plugins.mybatisplus.service.BaseService;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import lombok.Data;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * The host application of the tests: entities and services, and no mapper interface.
 */
@SpringBootApplication
@EnableMybatisPlus
public class TestApplication {

    @Data
    @TableName("mp_dept")
    public static class Dept {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String name;
        @TableField(exist = false)
        @TableFieldChildren(sql = "1=1 order by id", clazz = User.class,
                keys = @TableFieldChildrenMap(parentField = "id", childField = "deptId"))
        private List<User> users;
        @TableField(exist = false)
        @TableFieldSelect("select count(*) from mp_user where mp_user.dept_id = mp_dept.id")
        private Integer userCount;
        @TableField(exist = false)
        private User oldest;
    }

    @Data
    @TableName("mp_user")
    public static class User {
        @TableId(type = IdType.AUTO)
        private Long id;
        private String userName;
        private Long deptId;
        private Integer age;
    }

    /**
     * Takes only the entity type, while UserService also names BaseMapper<User>, so the tests
     * cover both bases.
     */
    @Service
    public static class DeptService extends BaseService<Dept> {
    }

    @Service
    public static class UserService extends BaseMapperService<BaseMapper<User>, User> {
    }
}
