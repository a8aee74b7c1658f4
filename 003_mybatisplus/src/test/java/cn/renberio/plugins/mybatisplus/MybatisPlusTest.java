/*
 * Spring Boot integration tests of the MyBatis-Plus plugin on TestApplication's entities, whose
 * services have no mapper interfaces. Before each test the tables are emptied and refilled with
 * two departments, sales and empty, and with users ann, aged 30, and bob, aged 40, both in sales.
 * Tests take ids from the saved objects. Many tests switch on a one-shot feature, such as children
 * SQL, field selects or SelectUtils' open methods. They then check that the next select is filled
 * and the one after it is not, showing that each switch covers a single select.
 */
package cn.renberio.plugins.mybatisplus;

import cn.hutool.core.io.FileUtil;
import cn.renberio.plugins.mybatisplus.TestApplication.Dept;
import cn.renberio.plugins.mybatisplus.TestApplication.DeptService;
import cn.renberio.plugins.mybatisplus.TestApplication.User;
import cn.renberio.plugins.mybatisplus.TestApplication.UserService;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildren;
import cn.renberio.plugins.mybatisplus.annotation.TableFieldChildrenMap;
import cn.renberio.plugins.mybatisplus.entity.ChildrenSelect;
import cn.renberio.plugins.mybatisplus.entity.FieldSelect;
import cn.renberio.plugins.mybatisplus.interce.TableChildrenSelectInterceptor;
import cn.renberio.plugins.mybatisplus.utils.MapperLoader;
import cn.renberio.plugins.mybatisplus.utils.MapperLoaderUtils;
import cn.renberio.plugins.mybatisplus.utils.MapperUtils;
import cn.renberio.plugins.mybatisplus.utils.SelectUtils;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class MybatisPlusTest {

    @Autowired
    DeptService deptService;
    @Autowired
    UserService userService;
    @Autowired
    DataSource dataSource;

    Dept sales;
    User ann;
    User bob;

    /**
     * sales is saved before the users are built, because user() copies its generated id into
     * deptId.
     */
    @BeforeEach
    void data() {
        userService.remove(Wrappers.emptyWrapper());
        deptService.remove(Wrappers.emptyWrapper());
        sales = new Dept();
        sales.setName("sales");
        deptService.save(sales);
        // Saved after sales, so ordering by id makes it index 1: the department with no users.
        Dept empty = new Dept();
        empty.setName("empty");
        deptService.save(empty);
        ann = user("ann", 30);
        bob = user("bob", 40);
        userService.saveBatch(Arrays.asList(ann, bob));
    }

    /**
     * Must run after sales is saved; otherwise deptId would be null.
     */
    User user(String name, int age) {
        User user = new User();
        user.setUserName(name);
        user.setAge(age);
        user.setDeptId(sales.getId());
        return user;
    }

    static List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    static <T> String column(SFunction<T, ?> getter) {
        return MapperUtils.getColumnName(getter);
    }

    /**
     * Ascending id order places sales at index 0 and empty at index 1.
     */
    List<Dept> depts() {
        return deptService.list(new LambdaQueryWrapper<Dept>().orderByAsc(Dept::getId));
    }

    @Test
    void servicesWithoutMapperInterfacesWorkOnTheTable() {
        assertEquals("ann", userService.getById(ann.getId()).getUserName());
        assertEquals(Arrays.asList("bob"), names(userService.list(new LambdaQueryWrapper<User>().gt(User::getAge, 35))));
        sales.setName("market");
        assertTrue(deptService.updateById(sales));
        assertEquals("market", deptService.getById(sales.getId()).getName());
        assertTrue(userService.removeById(bob.getId()));
        assertNull(userService.getById(bob.getId()));
    }

    @Test
    void mapperUtilsNamesColumnsTablesAndMappers() {
        assertEquals("id", column(Dept::getId));
        assertEquals("user_name", column(User::getUserName));
        // userCount is not a table column, yet its getter still maps to the snake_case name
        // user_count.
        assertEquals("user_count", column(Dept::getUserCount));
        assertEquals("mp_dept", MapperUtils.getTableName(Dept.class));
        // Compared as sets, so only the four stored columns matter, not their order.
        assertEquals(new HashSet<>(Arrays.asList("id", "user_name", "dept_id", "age")),
                new HashSet<>(MapperUtils.getAllColumns(User.class)));
        BaseMapper<User> mapper = MapperUtils.getMapper(User.class);
        assertEquals(2, mapper.selectCount(null));
    }

    /**
     * init(null) leaves the loader without a template, so the callback is expected to wait instead
     * of running. Restoring the template in finally both releases the waiting callback and keeps
     * other tests working if an assertion fails. A second call then runs at once and counts the
     * two departments.
     */
    @Test
    void asyncGetMapperWaitsForInitThenRunsAtOnce() {
        SqlSessionTemplate template = MapperLoaderUtils.sqlSessionTemplate;
        List<BaseMapper<Dept>> mappers = new ArrayList<>();
        MapperLoaderUtils.init(null);
        try {
            MapperUtils.asyncGetMapper(Dept.class, mappers::add);
            assertTrue(mappers.isEmpty());
        } finally {
            MapperLoaderUtils.init(template);
        }
        assertEquals(1, mappers.size());
        MapperUtils.asyncGetMapper(Dept.class, mappers::add);
        assertEquals(2, mappers.get(1).selectCount(null));
    }

    @Test
    void updateAssignChangesOnlyTheNamedFieldsOfTheMatchingRows() {
        ann.setAge(31);
        ann.setUserName("changed");
        SFunction<User, ?> byId = User::getId;
        // ann is matched by id and only age is written: the row gets 31, the name change on the
        // object is not stored, and bob keeps 40.
        assertEquals(1, MapperUtils.updateAssign(ann, Collections.singletonList(byId), (SFunction<User, ?>) User::getAge));
        User stored = userService.getById(ann.getId());
        assertEquals(31, stored.getAge());
        assertEquals("ann", stored.getUserName());
        assertEquals(40, userService.getById(bob.getId()).getAge());
    }

    @Test
    void childrenSqlFillsAListOrASingleChildOfEachRowForOneSelect() {
        // mp_dept.id refers to each parent row. sales gets ann and bob in id order, while the
        // other department gets an empty list, not null.
        TableChildrenSelectInterceptor.set("select * from mp_user where dept_id = mp_dept.id order by id", "users");
        List<Dept> depts = depts();
        assertEquals(Arrays.asList("ann", "bob"), names(depts.get(0).getUsers()));
        assertEquals(Collections.emptyList(), depts.get(1).getUsers());

        // A field of a single type takes the one row left by limit 1, so sales gets bob, aged 40,
        // and the department with no users gets null.
        TableChildrenSelectInterceptor.set("select * from mp_user where dept_id = mp_dept.id order by age desc limit 1", "oldest");
        depts = depts();
        assertEquals("bob", depts.get(0).getOldest().getUserName());
        assertNull(depts.get(1).getOldest());
        // A third select with nothing set leaves users null, because the earlier set covered only
        // one select.
        assertNull(depts().get(0).getUsers());
    }

    @Test
    void childrenSqlIsClearedBySelectWithoutRows() {
        // A select that returns no rows still uses up the children SQL.
        TableChildrenSelectInterceptor.set("select * from mp_user where dept_id = mp_dept.id ", "users");
        assertEquals(Collections.emptyList(), deptService.list(new LambdaQueryWrapper<Dept>().eq(Dept::getName, "none")));
        assertNull(depts().get(0).getUsers());
    }

    @Test
    void childrenSqlThatFailsIsNotLeftForTheNextSelect() {
        // The children SQL names a table that does not exist, so the select throws. The next
        // select still sees the children SQL cleared.
        TableChildrenSelectInterceptor.set("select * from no_such_table where dept_id = mp_dept.id ", "users");
        assertThrows(Exception.class, this::depts);
        assertNull(depts().get(0).getUsers());
    }

    @Test
    void parentRowWithoutTheReferencedValueGetsNoChildren() {
        // empty's name becomes null, so user_name = mp_dept.name matches nothing, and the expected
        // result is an empty list rather than an error.
        deptService.lambdaUpdate().set(Dept::getName, null).eq(Dept::getName, "empty").update();
        TableChildrenSelectInterceptor.set("select * from mp_user where user_name = mp_dept.name ", "users");
        assertEquals(Collections.emptyList(), depts().get(1).getUsers());
    }

    /**
     * Its children condition names a column that does not exist, so every child select through
     * this entity fails.
     */
    @TableName("mp_dept")
    static class BrokenDept {
        private Long id;
        @TableField(exist = false)
        @TableFieldChildren(sql = "no_such_column = 1", clazz = User.class,
                keys = @TableFieldChildrenMap(parentField = "id", childField = "deptId"))
        private List<User> users;
    }

    @Test
    void openSelectChildrenClosesItsSessionsWhenAChildSelectFails() {
        BaseMapper<BrokenDept> mapper = MapperUtils.getMapper(BrokenDept.class);
        SelectUtils.openSelectChildren();
        assertThrows(Exception.class, () -> mapper.selectList(null));
        // The pool must show no active connections after the failure, which shows the child
        // sessions were closed; the cast assumes Hikari is the pool in use.
        assertEquals(0, ((HikariDataSource) dataSource).getHikariPoolMXBean().getActiveConnections());
    }

    @Test
    void openSelectChildrenFillsTheAnnotatedChildrenForOneSelect() {
        // Uses Dept's own TableFieldChildren annotation, which maps id to deptId and orders by id.
        SelectUtils.openSelectChildren();
        List<Dept> depts = depts();
        assertEquals(Arrays.asList("ann", "bob"), names(depts.get(0).getUsers()));
        assertEquals(Collections.emptyList(), depts.get(1).getUsers());
        assertNull(depts().get(0).getUsers());
    }

    @Test
    void openSelectFieldFillsTheAnnotatedFieldsForOneSelect() {
        // Uses Dept's TableFieldSelect count: 2 for sales and 0 for empty, then null on the next
        // select.
        SelectUtils.openSelectField();
        List<Dept> depts = depts();
        assertEquals(2, depts.get(0).getUserCount());
        assertEquals(0, depts.get(1).getUserCount());
        assertNull(depts().get(0).getUserCount());
    }

    @Test
    void mapperLoaderCompilesAMapperAndKeepsItsFilesInsideTheTempFolder() {
        // java.io.tmpdir points to a freshly deleted folder while the loader runs, so any file it
        // writes can be found there. The old value is restored in finally.
        File tmp = FileUtil.file("target/loader-tmp");
        FileUtil.del(tmp);
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getAbsolutePath());
        try {
            MapperLoader.init(MapperLoaderUtils.sqlSessionTemplate);
            // Member has no service, so the loader compiles its mapper, and it counts the two rows
            // of the shared mp_user table.
            BaseMapper<Member> mapper = MapperLoader.getMapper(Member.class);
            assertEquals(2, mapper.selectCount(null));
            assertTrue(FileUtil.loopFiles(tmp).size() > 0);
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    void childrenSelectAndFieldSelectBuildQueriesThatRun() {
        // Only bob is expected, so both conditions restrict the rows: a user must be in the
        // department and be named bob.
        TableChildrenSelectInterceptor.set(new ChildrenSelect<Dept, User>().init(Dept.class).from(User.class)
                .whereOrAnd(User::getDeptId, Dept::getId).whereOrAnd(User::getUserName, "bob").getSql(), "users");
        assertEquals(Arrays.asList("bob"), names(depts().get(0).getUsers()));

        QueryWrapper<Dept> qw = new QueryWrapper<>();
        // Adds max(age) per department as user_count; for sales that is bob's 40.
        MapperUtils.qwAddColumns(qw, Dept.class, new FieldSelect<Dept, User>().init(Dept.class).select("max(age)")
                .from(User.class).whereOrAnd(User::getDeptId, Dept::getId).as(Dept::getUserCount).getSql());
        qw.orderByAsc("id");
        assertEquals(40, deptService.list(qw).get(0).getUserCount());
    }
}
