/*
 * Hands out MyBatis mapper proxies for entity classes. When an entity has no mapper, it generates
 * and compiles an empty BaseMapper interface for it. getMapperClass finds the mapper through
 * MyBatis-Plus table info, or else builds source, gathers a compile classpath with initClassPath
 * and compiles it through ClassLoaderUtils. getMapper asks sqlSessionTemplate for the proxy, and
 * if that fails it registers the mapper class in the template's configuration first. Work that
 * needs the template can be queued with asyncAction until init supplies it.
 */
package cn.renberio.plugins.mybatisplus.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.mybatis.spring.SqlSessionTemplate;

public class MapperLoader {

    /**
     * jar包路径
     */
    private static List<String> classPaths = new ArrayList<>();

    /**
     * 检测过的jar路径
     */
    private static List<String> classPathChecks = new ArrayList<>();

    /**
     * Stays null until init runs, and getMapper needs it set.
     */
    public static SqlSessionTemplate sqlSessionTemplate;

    /**
     * 缓存map
     * key:实体类
     * value:实体类Mapper
     */
    private final static HashMap<Class, Class> classMap = new HashMap<>();

    /**
     * Actions queued by asyncAction before init; init runs them in the order they were added.
     */
    private final static List<Action> needInitList = new ArrayList<>();

    /**
     * 根据实体类获取Mapper类
     *
     * @param entity 实体类
     * @return {@link Class}
     */
    private static Class getMapperClass(Class entity) {
        // Only generated mappers are cached here; mappers found through table info are reloaded by
        // name on each call.
        if (classMap.get(entity) != null) {
            return classMap.get(entity);
        }
        try {
            //可以获取说明是注册到了mybatis-plus  如果获取不到会进入 catch 动态编译
            TableInfo tableInfo = SqlHelper.table(entity);
            return Class.forName(tableInfo.getCurrentNamespace());
        } catch (Exception e) {
            // For entity com.x.User this generates "package com.x;public interface UserMapper
            // extends ...BaseMapper<com.x.User>{}", compiled as com.x.UserMapper.
            String packageName = entity.getPackage().getName();
            String simpleMapperName = entity.getSimpleName() + "Mapper";
            String javaCode = "package " + packageName + ";" +
                    "public interface " + simpleMapperName + " extends " + BaseMapper.class.getName() + "<" + entity.getName() + ">{}";
            String className = packageName + "." + simpleMapperName;
            initClassPath(entity);
            // Every collected location is joined with the platform path separator into one
            // classpath string.
            Class<?> mapperClass = ClassLoaderUtils.compile(className, javaCode, CollUtil.join(classPaths, File.pathSeparator));
            classMap.put(entity, mapperClass);
        }
        return classMap.get(entity);
    }

    /**
     * 初始化路径
     *
     * @param entity 实体类
     */
    private static void initClassPath(Class entity) {
        // The application's own classes go on the compile classpath. When they come from a jar,
        // every .class entry is first extracted into the MD5-named folder inside the temp folder.
        URL localUrl = MapperLoader.class.getResource("/");
        // Extracted files go into a temp folder named by the MD5 of the root resource URL, so each
        // application location gets its own folder.
        String folder = System.getProperty("java.io.tmpdir");
        String path = new File(folder, SecureUtil.md5(localUrl.toString())).getPath() + File.separator;
        try {
            // The root location is handled once per run, tracked by its URL path.
            if (!classPathChecks.contains(localUrl.getPath())) {
                String localPath = "";
                if ("jar".equals(localUrl.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) localUrl.openConnection();
                    JarFile jarFile = conn.getJarFile();
                    Enumeration<JarEntry> entries = jarFile.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry jarEntry = entries.nextElement();
                        if (jarEntry.getName().endsWith(".class")) {
                            // Each entry is read through a "jar:" URL formed from the root URL
                            // plus the entry name, and written to the same relative path under the
                            // folder.
                            FileUtil.writeFromStream(URLUtil.url(localUrl.toString() + jarEntry.getName()).openStream(), path + jarEntry.getName());
                        }
                    }
                    localPath = path;
                } else {
                    localPath = new File(localUrl.getPath()).getPath();
                }
                classPaths.add(localPath);
                classPathChecks.add(localUrl.getPath());
            }
            // These run on every call, but each location is added only once because of the checks
            // in initClassPathByEntity.
            initClassPathByEntity(entity, path);
            initClassPathByEntity(BaseMapper.class, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据实体类初始化类路径
     *
     * @param clazz 实体类
     * @param path  保存路径
     * @throws Exception 异常
     */
    private static void initClassPathByEntity(Class clazz, String path) throws Exception {
        // A resource lookup of "" gives the URL of the class's package directory, from which the
        // container kind is read.
        URL baseUrl = clazz.getResource("");
        if ("jar".equals(baseUrl.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) baseUrl.openConnection();
            String jarPath = conn.getJarFileURL().getPath();
            if (!classPathChecks.contains(jarPath)) {
                // The whole jar is copied into the temp folder under its own file name, and that
                // copy is put on the classpath.
                String filePath = path + new File(jarPath).getName();
                FileUtil.writeFromStream(conn.getJarFileURL().openStream(), filePath);
                classPaths.add(filePath);
                classPathChecks.add(jarPath);
            }
        } else {
            // For classes loaded from a directory, the code source location is that classpath
            // root.
            baseUrl = clazz.getProtectionDomain().getCodeSource().getLocation();
            String basePath = new File(baseUrl.getPath()).getPath();
            if (!classPathChecks.contains(basePath)) {
                classPaths.add(basePath);
                classPathChecks.add(basePath);
            }
        }
    }

    private static void addMapper(Class entity) {
        // Registers the mapper interface with the template's MyBatis configuration so getMapper
        // can create a proxy for it.
        sqlSessionTemplate.getConfiguration().addMapper(getMapperClass(entity));
    }

    public static <T> T getMapper(Class entity) {
        Object obj;
        try {
            // Throws while the mapper is not yet registered in the configuration; the catch below
            // registers it and asks again.
            obj = sqlSessionTemplate.getMapper(getMapperClass(entity));
        } catch (Exception e) {
            addMapper(entity);
            obj = sqlSessionTemplate.getMapper(getMapperClass(entity));
        }
        return (T) obj;
    }

    /**
     * 未初始化时加入待执行列表，否则立即执行
     *
     * @param action action
     */
    public static synchronized void asyncAction(Action action) {
        // Until init has supplied a template the action is queued; once it has, the action runs at
        // once on the caller's thread.
        if (sqlSessionTemplate == null) {
            needInitList.add(action);
        } else {
            action.tdo();
        }
    }

    /**
     * 初始化注入mapper
     *
     * @param sqlSession 会话
     */
    public static synchronized void init(SqlSessionTemplate sqlSession) {
        sqlSessionTemplate = sqlSession;
        // Each action is removed only after it runs, so one that throws stays queued and the ones
        // after it are not run.
        if (needInitList.size() > 0) {
            Iterator<Action> it = needInitList.iterator();
            while (it.hasNext()) {
                it.next().tdo();
                it.remove();
            }
        }
    }

    /**
     * Single-method callback for work that needs sqlSessionTemplate.
     */
    public interface Action {
        void tdo();
    }
}
