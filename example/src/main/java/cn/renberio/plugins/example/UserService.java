/*
 * Exposes user creation and a login-guarded user list as documented interface methods over the
 * inherited persistence calls.
 */
package cn.renberio.plugins.example;

import cn.renberio.plugins.controllerfree.annotation.InterfaceDoc;
import cn.renberio.plugins.controllerfree.annotation.InterfaceForm;
import cn.renberio.plugins.controllerfree.annotation.InterfaceModule;
import cn.renberio.plugins.controllerfree.annotation.NeedLogin;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
@InterfaceModule("用户")
public class UserService extends ExampleService<User> {

    /**
     * Both name and deptId are forced here, whereas DeptService.add forces only name.
     */
    @InterfaceDoc(name = "新增用户", params = {@InterfaceForm(field = "name", name = "姓名", force = true),
            @InterfaceForm(field = "deptId", name = "部门编号", force = true)}, entity = User.class)
    public User add(User user) {
        save(user);
        return user;
    }

    /**
     * Only list in this class carries NeedLogin, so add has no such marker.
     */
    @NeedLogin
    @InterfaceDoc(name = "全部用户(须登录)", entity = User.class)
    public List<User> list() {
        // Unlike DeptService.list, no selection toggle runs first.
        return super.list();
    }
}
