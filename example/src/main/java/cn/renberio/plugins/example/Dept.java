/*
 * Declares the ex_dept entity with InterfaceField labels on each field, and a users list filled
 * with User rows whose deptId matches the department's id.
 */
package cn.renberio.plugins.example;

import cn.renberio.plugins.controllerfree.annotation.InterfaceField;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildren;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildrenMap;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.List;

import lombok.Data;

@Data
@TableName("ex_dept")
public class Dept {
    @TableId
    @InterfaceField("编号")
    private Long id;

    @InterfaceField("部门名称")
    private String name;

    @TableField(exist = false)
    @TableFieldChildren(sql = "1=1", clazz = User.class, keys = @TableFieldChildrenMap(parentField = "id", childField = "deptId"))
    @InterfaceField(value = "用户", descr = "部门的用户")
    private List<User> users;
}
