/*
 * Helpers that turn entity properties, given as MyBatis-Plus method-reference lambdas, into column
 * names, and that build table names, update statements and select lists. Names come from the
 * TableInfo that MyBatis-Plus keeps for each entity; when it is missing or has no match, camel
 * case is converted to underscores instead. Mapper access goes to MapperLoaderUtils, and
 * asyncGetMapper puts off the lookup until MapperLoaderUtils.init has run.
 */
package cn.renberio.plugins.mybatisplus.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.ColumnCache;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.ibatis.reflection.property.PropertyNamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapperUtils {

    private static final Logger log = LoggerFactory.getLogger(MapperUtils.class);

    private static String getFieldName(SFunction sFunction) {
        // Resolves the serialized lambda to the name of its implementing method and turns that
        // into a property name, e.g. User::getUserName gives getUserName and then userName.
        return PropertyNamer.methodToProperty(LambdaUtils.resolve(sFunction).getImplMethodName());
    }

    /**
     * 得到对应数据库字段名称
     */
    public static String getColumnName(SFunction column) {
        String prop = getFieldName(column);
        // A blank property name gives an empty column name, with no table lookup.
        if (prop == null || "".equals(prop.trim())) {
            return "";
        }

        try {
            // The table is looked up for the class that declares the referenced method.
            TableInfo info = SqlHelper.table(LambdaUtils.resolve(column).getImplClass());
            if (info == null) {
                log.warn("非数据库实例,使用下划线作为数据库字段,{}", prop);
                return StringUtils.camelToUnderline(prop);
            }

            // The primary key is checked separately, because MyBatis-Plus keeps the key property
            // apart from the field list.
            if (prop.equals(info.getKeyProperty())) {
                return info.getKeyColumn();
            }

            List<TableFieldInfo> list = info.getFieldList();
            for (TableFieldInfo field : list) {
                if (prop.equals(field.getProperty())) {
                    return field.getColumn();
                }
            }
        } catch (Exception e) {
            log.warn("info找不到,使用下划线作为数据库字段,{}", e.getMessage());
            return StringUtils.camelToUnderline(prop);
        }
        // A property with no mapped column, such as userName, falls back to user_name.
        return StringUtils.camelToUnderline(prop);
    }

    public static String getTableName(Class entity) {
        String tableName;
        try {
            // If no table info is found, the simple class name is converted instead, e.g. UserInfo
            // becomes user_info.
            tableName = SqlHelper.table(entity).getTableName();
        } catch (Exception e) {
            tableName = StringUtils.camelToUnderline(entity.getSimpleName());
            log.warn("未找到对应的表名,使用类名{},作为表名:{}", entity.getName(), tableName);
        }
        return tableName;
    }

    public static <T extends BaseMapper<E>, E> T getMapper(Class<E> entity) {
        return MapperLoaderUtils.getMapper(entity);
    }


    /**
     * 异步增加mapper操作
     * <p>
     * 一些静态方法中getMapper可能会报错  因为执行在init之前
     *
     * @param entity   实体类
     * @param consumer 回调函数
     */
    public static <T extends BaseMapper<E>, E> void asyncGetMapper(Class<E> entity, Consumer<T> consumer) {
        MapperLoaderUtils.asyncAction(new MapperLoaderUtils.Action() {
            @Override
            public void tdo() {
                // The consumer runs either now or later, during init, on the thread that calls
                // init.
                consumer.accept(getMapper(entity));
            }
        });
    }

    /**
     * 根据条件更新特定字段
     *
     * @param object       带字段值的对象
     * @param condition    筛选的字段
     * @param updateFields 指定更新的字段
     */
    public static int updateAssign(Object object, List<SFunction> condition, SFunction... updateFields) {
        // The mapper is chosen by the runtime class of the object.
        Class clazz = object.getClass();
        BaseMapper mapper = MapperUtils.getMapper(clazz);
        LambdaUpdateWrapper lqw = Wrappers.lambdaUpdate();
        for (SFunction one : condition) {
            // Each condition becomes an equality clause whose value is read from the object's
            // field with the property's name, e.g. condition User::getId with id 5 gives WHERE id
            // = 5.
            lqw.eq(one, ReflectUtil.getFieldValue(object, MapperUtils.getFieldName(one)));
        }
        for (SFunction one : updateFields) {
            // Each update field becomes a SET clause, and a null field value sets the column to
            // null.
            lqw.set(one, ReflectUtil.getFieldValue(object, MapperUtils.getFieldName(one)));
        }
        // The entity is null, so only the wrapper's SET and WHERE clauses make up the statement.
        // The result is the number of affected rows.
        return mapper.update(null, lqw);
    }


    /**
     * 得到类中的所有字段
     */
    public static List<String> getAllColumns(Class<?> clazz) {
        List<String> columns = new ArrayList<>();
        Map<String, ColumnCache> map = LambdaUtils.getColumnMap(clazz);
        Collection<ColumnCache> list = map.values();
        for (ColumnCache one : list) {
            // Collects the select fragment of each cached column. The order follows the map's
            // iteration order.
            columns.add(one.getColumnSelect());
        }
        return columns;
    }

    public static <T> void qwAddColumns(QueryWrapper<T> qw, Class<T> clazz, String... columns) {
        qwAddColumns(qw, clazz, CollUtil.toList(columns));
    }

    /**
     * queryWrapper增加字段
     *
     * @param qw 查询对象
     * @param clazz 类字段
     * @param columns 额外增加字段
     */
    public static <T> void qwAddColumns(QueryWrapper<T> qw, Class<T> clazz, List<String> columns) {
        List<String> columnsList = getAllColumns(clazz);
        // The extra columns come after the entity's columns, and a name that appears in both is
        // selected twice.
        columnsList.addAll(columns);
        // QueryWrapper.select replaces any select list that was set on the wrapper earlier.
        qw.select(ArrayUtil.toArray(columnsList.iterator(), String.class));
    }
}
