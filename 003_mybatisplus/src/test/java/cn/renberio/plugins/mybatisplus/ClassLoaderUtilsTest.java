/*
 * Checks that ClassLoaderUtils.compile turns source text into a loadable class together with its
 * nested classes. Outer.get() creates an Inner, which only works if Outer$Inner was defined from
 * the same compilation.
 */
package cn.renberio.plugins.mybatisplus;

import cn.renberio.plugins.mybatisplus.utils.ClassLoaderUtils;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassLoaderUtilsTest {

    @Test
    void compileDefinesTheClassAndItsNestedClasses() throws Exception {
        Class<?> clazz = ClassLoaderUtils.compile("cn.renberio.plugins.mybatisplus.Outer",
                "package cn.renberio.plugins.mybatisplus; public class Outer implements java.util.function.Supplier<Object> {"
                        + " static class Inner { } public Object get() { return new Inner(); } }", "");
        Supplier<?> outer = (Supplier<?>) clazz.getDeclaredConstructor().newInstance();
        assertEquals("cn.renberio.plugins.mybatisplus.Outer$Inner", outer.get().getClass().getName());
    }
}
