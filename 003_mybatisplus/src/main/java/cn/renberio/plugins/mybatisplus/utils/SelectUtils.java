/*
 * Static shortcuts that switch on query extensions for the calling code.
 */
package cn.renberio.plugins.mybatisplus.utils;

import cn.renberio.plugins.mybatisplus.interce.TableFieldChildrenInterceptor;
import cn.renberio.plugins.mybatisplus.interce.TableFieldSelectInterceptor;

/**
 * 查询工具类
 */
public class SelectUtils {
    /**
     * 开启查询额外字段
     */
    public static void openSelectField() {
        TableFieldSelectInterceptor.open();
    }

    /**
     * 开启查询子类
     */
    public static void openSelectChildren() {
        // Child filling applies only to the next query on this thread.
        TableFieldChildrenInterceptor.open();
    }
}
