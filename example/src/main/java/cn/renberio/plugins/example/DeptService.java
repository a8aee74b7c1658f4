/*
 * Exposes department create, list and lookup-by-id operations as documented interface methods,
 * each delegating to the persistence calls inherited through ExampleService. The list call invokes
 * a selection toggle first.
 */
package cn.renberio.plugins.example;

import cn.renberio.plugins.controllerfree.annotation.InterfaceDoc;
import cn.renberio.plugins.controllerfree.annotation.InterfaceForm;
import cn.renberio.plugins.controllerfree.annotation.InterfaceModule;
import cn.renberio.plugins.mybatisplus.utils.SelectUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
@InterfaceModule("部门")
public class DeptService extends ExampleService<Dept> {

    @InterfaceDoc(name = "新增部门", params = @InterfaceForm(field = "name", name = "部门名称", force = true), entity = Dept.class)
    public Dept add(Dept dept) {
        save(dept);
        // Returns the same instance handed to save, so any values save filled in reach the caller
        // without a second read.
        return dept;
    }

    @InterfaceDoc(name = "部门及其用户", entity = Dept.class)
    public List<Dept> list() {
        // Invoked immediately before super.list(); moving it after the query would leave that
        // query unaffected by it.
        SelectUtils.openSelectChildren();
        return super.list();
    }

    @InterfaceDoc(name = "按编号查询部门", params = @InterfaceForm(field = "id", name = "编号", force = true), entity = Dept.class)
    public Dept get(Long id) {
        return getById(id);
    }
}
