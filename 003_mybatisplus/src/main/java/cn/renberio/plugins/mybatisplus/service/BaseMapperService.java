package cn.renberio.plugins.mybatisplus.service;

import cn.hutool.core.util.ReflectUtil;
import cn.renberio.plugins.mybatisplus.utils.MapperLoaderUtils;
import cn.renberio.plugins.mybatisplus.utils.MapperUtils;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Consumer;

/**
 * 基础service
 */
public abstract class BaseMapperService<M extends BaseMapper<T>, T> extends ServiceImpl<M, T> {

    /**
     * Reads the entity type from the last generic argument of the direct superclass (T of
     * BaseService&lt;T&gt; or of BaseMapperService&lt;M, T&gt;), so a subclass must extend it with
     * concrete type arguments; an unparameterized subclass fails the ParameterizedType cast.
     */
    public BaseMapperService() {
        BaseMapperService that = this;
        Type[] types = ((ParameterizedType) that.getClass().getGenericSuperclass()).getActualTypeArguments();
        Class entityClass = (Class) types[types.length - 1];
        // The callback runs immediately if the session template is ready, otherwise it is queued
        // until MapperLoaderUtils.init is called.
        MapperUtils.asyncGetMapper(entityClass, new Consumer<BaseMapper>() {
            @Override
            public void accept(BaseMapper baseMapper) {
                // Each field is set only if the superclass declares it, so the callback works
                // whichever ServiceImpl fields are present.
                if(ReflectUtil.hasField(BaseMapperService.class,"baseMapper")){
                    ReflectUtil.setFieldValue(that,"baseMapper",baseMapper);
                }
                if(ReflectUtil.hasField(BaseMapperService.class,"entityClass")){
                    ReflectUtil.setFieldValue(that,"entityClass",entityClass);
                }
                if(ReflectUtil.hasField(BaseMapperService.class,"mapperClass")){
                    ReflectUtil.setFieldValue(that,"mapperClass",MapperLoaderUtils.getMapperClass(entityClass));
                }
            }
        });
    }
}
