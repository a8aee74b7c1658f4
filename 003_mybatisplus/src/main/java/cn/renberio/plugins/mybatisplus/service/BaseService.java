package cn.renberio.plugins.mybatisplus.service;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * 基础service
 */
public abstract class BaseService<T> extends BaseMapperService<BaseMapper<T>, T> {
    
}
