/*
 * Reads table and column metadata from an entity class and its fields by reflection on their
 * annotations. Annotation types are recognised by fully qualified name, so the project's own
 * annotations and the MyBatis-Plus ones are read without being imported. Each getter walks the
 * annotations in the order reflection returns them, and the first usable value wins. Blank, zero
 * or OTHER values keep the scan going. Any reflection failure is swallowed and leads to a default:
 * the underscored class or field name, an empty comment, present, nullable, not primary, or the
 * per-Java-type entry of DefaultAnnotation.tableColumnMap().
 */
package cn.renberio.plugins.dbgenerate.utils;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.plugins.dbgenerate.annotation.TableColumn;
import cn.renberio.plugins.dbgenerate.entity.DefaultAnnotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.JDBCType;

public final class TableUtil {

    /**
     * 获取表名
     */
    public static String getTableName(Class clazz) {
        // A non-blank name from the project's Table or from MyBatis-Plus TableName wins, and a
        // blank one keeps scanning. Without one, the simple class name is converted to underscore
        // case, so UserInfo becomes user_info.
        try {
            Annotation[] annotations = clazz.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.Table")) {
                        // ReflectUtil.invoke calls the annotation element by name and its result
                        // is assigned to String; an element of another type throws, and the catch
                        // below takes the derived default.
                        String name = ReflectUtil.invoke(annotation, "tableName");
                        if (StrUtil.isNotBlank(name)) {
                            return name;
                        }
                    } else if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableName")) {
                        String name = ReflectUtil.invoke(annotation, "value");
                        if (StrUtil.isNotBlank(name)) {
                            return name;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return StrUtil.toUnderlineCase(clazz.getSimpleName());
    }

    /**
     * 获取表注释
     */
    public static String getTableComment(Class clazz) {
        // Only the project's Table annotation supplies a comment; no MyBatis-Plus annotation is
        // read here.
        try {
            Annotation[] annotations = clazz.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.Table")) {
                        String name = ReflectUtil.invoke(annotation, "comment");
                        if (StrUtil.isNotBlank(name)) {
                            return name;
                        }
                    }
                }
            }
            // The result is an empty string, never null, when no comment is found.
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 获取字段是否有效
     */
    public static boolean getFieldExist(Field field) {
        // TableNoExist on the field, or TableField with exist set to false, marks the field as
        // absent from the table.
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableNoExist")) {
                        return false;
                    }
                    if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableField")) {
                        boolean flag = ReflectUtil.invoke(annotation, "exist");
                        if (!flag) {
                            return false;
                        }
                    }
                }
                // A field with no annotations, or one whose annotations fail to read, counts as
                // present.
                return true;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * 获取字段名称
     */
    public static String getFieldColumn(Field field) {
        // The column name comes from TableColumn column or TableField value, whichever non-blank
        // one appears first. Otherwise the field name is converted to underscore case, so
        // createTime becomes create_time.
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        String columnName = ReflectUtil.invoke(annotation, "column");
                        if (StrUtil.isNotBlank(columnName)) {
                            return columnName;
                        }
                    } else if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableField")) {
                        String columnName = ReflectUtil.invoke(annotation, "value");
                        if (StrUtil.isNotBlank(columnName)) {
                            return columnName;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return StrUtil.toUnderlineCase(field.getName());
    }

    /**
     * 字段注释
     */
    public static String getFieldComment(Field field) {
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    // A non-blank TableColumn comment returns at once, and a blank one keeps
                    // scanning.
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        String comment = ReflectUtil.invoke(annotation, "comment");
                        if (StrUtil.isNotBlank(comment)) {
                            return comment;
                        }
                    } else if (StrUtil.equals(aclass.getName(),
                            "cn.renberio.plugins.controllerfree.annotation.InterfaceField")) {
                        String value = ReflectUtil.invoke(annotation, "value");
                        String descr = ReflectUtil.invoke(annotation, "descr");
                        if (StrUtil.isNotBlank(descr)) {
                            descr = "(" + descr + ")";
                        }
                        String comment = value + descr;
                        if (StrUtil.isNotBlank(comment)) {
                            return comment;
                        }
                    }
                }
            }
            // An empty string, never null, stands for no comment.
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 是否主键
     */
    public static boolean getFieldIsPrimary(Field field) {
        // A true isprimary returns at once, while false keeps scanning, so a later TableId can
        // still mark the field. Any TableId marks the field as primary whatever its elements hold.
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        boolean isprimary = ReflectUtil.invoke(annotation, "isprimary");
                        if (isprimary) {
                            return isprimary;
                        }
                    } else if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableId")) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 是否可空
     */
    public static boolean getFieldIsNull(Field field) {
        // Fields are nullable by default. TableColumn with isnull false makes the field not null,
        // and so does any TableId, which keeps MyBatis-Plus key fields not null.
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        boolean isnull = ReflectUtil.invoke(annotation, "isnull");
                        if (!isnull) {
                            return false;
                        }
                    } else if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableId")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }

    public static JDBCType getFieldJDBCType(Field field) {
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        JDBCType jdbcType = ReflectUtil.invoke(annotation, "type");
                        // OTHER is treated as unset, so scanning continues to later annotations
                        // and then to the type default.
                        if (jdbcType != null && jdbcType != JDBCType.OTHER) {
                            return jdbcType;
                        }
                    } else if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableField")) {
                        try {
                            // 通过 TYPE_CODE 把 MyBatis 的 JdbcType 转成 java.sql.JDBCType
                            Object mpJdbcType = ReflectUtil.invoke(annotation, "jdbcType");
                            // The code is read from the TYPE_CODE field of the MyBatis enum
                            // constant. A code with no JDBCType constant throws, and the inner
                            // catch lets scanning continue with the next annotation.
                            Object typeCode = ReflectUtil.getFieldValue(mpJdbcType, "TYPE_CODE");
                            JDBCType jdbcType = JDBCType.valueOf(Convert.toInt(typeCode));
                            if (jdbcType != null && jdbcType != JDBCType.OTHER) {
                                return jdbcType;
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        Type javaType = field.getGenericType();
        // Generic field types such as List<String> are not Class instances and return OTHER, and
        // so does a plain class that the default map holds no entry for, such as an enum.
        if (javaType instanceof Class) {
            // The default map is keyed by type name, so a primitive is looked up as "int" and its
            // wrapper as "java.lang.Integer", under different keys.
            TableColumn tabCol = DefaultAnnotation.tableColumnMap().get(javaType.getTypeName());
            if (tabCol != null) {
                return tabCol.type();
            }
        }
        return JDBCType.OTHER;
    }

    /**
     * Only a positive annotated length is used; otherwise the per-type default applies, and 255
     * for generic field types and types without a default.
     */
    public static Integer getFieldLength(Field field) {
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        // The int result unboxes the element value, and a length of zero or less
                        // keeps scanning. MyBatis-Plus annotations give no length here.
                        int length = ReflectUtil.invoke(annotation, "length");
                        if (length > 0) {
                            return length;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        Type javaType = field.getGenericType();
        if (javaType instanceof Class) {
            // Same type-name lookup as for the JDBC type; the default entry's length is returned
            // as is.
            TableColumn tabCol = DefaultAnnotation.tableColumnMap().get(javaType.getTypeName());
            if (tabCol != null) {
                return tabCol.length();
            }
        }
        return 255;
    }

    /**
     * Scale comes from TableColumn decimal or MyBatis-Plus numericScale as text. Zero or an
     * unparsable value falls back to the type default, and then to 0 for generic types and types
     * without a default.
     */
    public static Integer getFieldDecimal(Field field) {
        try {
            Annotation[] annotations = field.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (Annotation annotation : annotations) {
                    Class aclass = annotation.annotationType();
                    if (StrUtil.equals(aclass.getName(), "cn.renberio.plugins.dbgenerate.annotation.TableColumn")) {
                        int decimal = ReflectUtil.invoke(annotation, "decimal");
                        if (decimal > 0) {
                            return decimal;
                        }
                    } else if (StrUtil.equals(aclass.getName(), "com.baomidou.mybatisplus.annotation.TableField")) {
                        // The MyBatis-Plus scale is text. Example: "2" returns 2, while a blank
                        // text or "0" keeps scanning.
                        String numericScale = ReflectUtil.invoke(annotation, "numericScale");
                        try {
                            if (StrUtil.isNotBlank(numericScale)) {
                                Integer decimal = Convert.toInt(numericScale);
                                if (decimal != null && decimal > 0) {
                                    return decimal;
                                }
                            }
                        } catch (Exception e1) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        Type javaType = field.getGenericType();
        if (javaType instanceof Class) {
            // The default entry's decimal is returned as is, even when it is zero.
            TableColumn tabCol = DefaultAnnotation.tableColumnMap().get(javaType.getTypeName());
            if (tabCol != null) {
                return tabCol.decimal();
            }
        }
        return 0;
    }

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private TableUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
