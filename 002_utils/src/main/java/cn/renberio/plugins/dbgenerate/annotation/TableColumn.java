package cn.renberio.plugins.dbgenerate.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.JDBCType;

/**
 * 字段对应的列，未设置的值由TableUtil取字段类型的默认值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface TableColumn {
    /**
     * 列名，为空时使用字段名的下划线形式
     */
    String column() default "";

    /**
     * 列注释
     */
    String comment() default "";

    /**
     * 是否主键
     */
    boolean isprimary() default false;

    /**
     * 是否可空
     */
    boolean isnull() default true;

    /**
     * 列类型，OTHER表示未设置
     */
    JDBCType type() default JDBCType.OTHER;

    /**
     * 长度，0表示未设置
     */
    int length() default 0;

    /**
     * 小数位数，0表示未设置
     */
    int decimal() default 0;
}
