/*
 * Maps the ex_user table to rows of id, name and department id. Lombok generates the accessors,
 * and the interface annotations label each field.
 */
package cn.renberio.plugins.example;

import cn.renberio.plugins.controllerfree.annotation.InterfaceField;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("ex_user")
public class User {
    @TableId
    @InterfaceField("编号")
    private Long id;

    @InterfaceField("姓名")
    private String name;

    @InterfaceField("部门编号")
    private Long deptId;
}
