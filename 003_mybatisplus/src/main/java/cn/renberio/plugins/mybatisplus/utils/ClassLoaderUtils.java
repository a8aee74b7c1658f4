/*
 * Compiles Java source text at runtime and defines the resulting classes in the current thread's
 * context class loader. compile uses the in-process system compiler with a file manager that keeps
 * class bytes in memory. When no compiler exists, or the compile task throws, it falls back to
 * compileCmd, which writes the source under the temp folder and runs an external javac. Both paths
 * put bytes into allClassByte and pass the outer class, then its nested classes, to loadClass.
 * loadClass caches defined classes by name, so a name defined once is returned from the cache
 * afterwards.
 */
package cn.renberio.plugins.mybatisplus.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class ClassLoaderUtils {

    /**
     * Class bytes keyed by slash path such as "a/b/C" or "a/b/C$D"; entries are overwritten by
     * later compiles and never removed.
     */
    private static final Map<String, byte[]> allClassByte = new HashMap<>();

    /**
     * Defined classes by binary name; entries are never removed, so a later compile of the same
     * name returns the first class.
     */
    private static final Map<String, Class> allClasses = new HashMap<>();

    /**
     * 动态编译
     *
     * @param className 全类名
     * @param javaCode  代码
     * @param classPath classPath
     * @return {@link Class}
     */
    public static Class compileCmd(String className, String javaCode, String classPath) {
        try {
            // Compiles through a javac process found on the PATH, working in the temp folder.
            String folder = System.getProperty("java.io.tmpdir");
            // The folder inside the temp folder is named by the MD5 of the classpath root URL, so
            // each application location gets its own directory.
            String rootPath = new File(folder, SecureUtil.md5(ClassLoaderUtils.class.getResource("/").toString())).getPath();

            // For "a.b.C" this gives "a/b/C", so the source is written to rootPath/a/b/C.java, and
            // "-d rootPath" makes javac place C.class beside it.
            String fileName = className.replaceAll("\\.", "/");
            String file = rootPath + "/" + fileName + ".java";
            String classFile = rootPath + "/" + fileName + ".class";
            FileUtil.writeUtf8String(javaCode, file);
            Process process = Runtime.getRuntime().exec(new String[]{"javac", "-encoding", "UTF-8", "-classpath", classPath, "-d", rootPath, file});
            // The error stream is read to its end before stdout is drained, and any error output
            // at all counts as failure, so the method returns null.
            String error = IoUtil.read(process.getErrorStream(), "utf-8");
            IoUtil.read(process.getInputStream(), "utf-8");
            if (StrUtil.isBlank(error)) {
                byte[] data = FileUtil.readBytes(classFile);
                allClassByte.put(fileName, data);
                Class clazz = loadClass(className, data);
                // Nested classes are written beside it, as C$D.class for C, and defined after it.
                String simpleName = FileUtil.getName(fileName);
                for (File nested : FileUtil.ls(new File(classFile).getParent())) {
                    // For "C$D.class" the main name is "C$D"; cutting off "C" leaves "$D", giving
                    // the binary name "a.b.C$D".
                    String nestedName = FileUtil.mainName(nested);
                    if (nestedName.startsWith(simpleName + "$")) {
                        loadClass(className + nestedName.substring(simpleName.length()), FileUtil.readBytes(nested));
                    }
                }
                return clazz;
            }
        } catch (Exception e) {
            // Any failure to write, run, read or define is printed, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 动态编译
     *
     * @param className 全类名
     * @param javaCode  代码
     * @param classPath classPath
     * @return {@link Class}
     */
    public static Class compile(String className, String javaCode, String classPath) {

        // Returns null on a runtime that ships without the compiler, which sends the work to
        // compileCmd.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        if (compiler == null) {
            return compileCmd(className, javaCode, classPath);
        }
        String fileName = className.replaceAll("\\.", "/");
        // Null arguments select the default diagnostic reporting, locale and charset.
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
        JavaFileManager jfm = new ForwardingJavaFileManager(fileManager) {
            @Override
            public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
                                                       JavaFileObject.Kind kind, FileObject sibling) throws IOException {
                // Only class output is captured in memory; any other output kind goes to the
                // standard file manager.
                if (kind == JavaFileObject.Kind.CLASS) {
                    return new SimpleJavaFileObject(URI.create(className + ".class"), JavaFileObject.Kind.CLASS) {
                        @Override
                        public OutputStream openOutputStream() {
                            return new FilterOutputStream(new ByteArrayOutputStream()) {

                                // Bytes are stored only when the compiler closes the stream,
                                // keyed by the slash path of the class written, so nested classes
                                // are kept beside the outer one.
                                @Override
                                public void close() throws IOException {
                                    // Closing the inner buffer first ensures all bytes the
                                    // compiler wrote are present before they are stored.
                                    out.close();
                                    ByteArrayOutputStream bos = (ByteArrayOutputStream) out;
                                    allClassByte.put(className.replace('.', '/'), bos.toByteArray());
                                }
                            };
                        }
                    };
                } else {
                    return super.getJavaFileForOutput(location, className, kind, sibling);
                }
            }
        };
        // The URI path "a/b/C.java" matches the class name, so the compiler accepts a public class
        // C in this source.
        SimpleJavaFileObject srcObject = new SimpleJavaFileObject(URI.create(fileName + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharBuffer getCharContent(boolean ignoreEncodingErrors) {
                return CharBuffer.wrap(javaCode);
            }
        };
        List<String> options = new ArrayList<>();
        options.add("-encoding");
        options.add("UTF-8");
        // Without a classpath the compiler falls back to its default lookup.
        if (StrUtil.isNotBlank(classPath)) {
            options.add("-classpath");
            options.add(classPath);
        }
        Iterable<? extends JavaFileObject> fileObjects = Arrays.asList(srcObject);
        // A null writer and diagnostic listener let the compiler report errors on its default
        // output.
        JavaCompiler.CompilationTask task = compiler.getTask(null, jfm, null, options, null, fileObjects);
        try {
            boolean result = task.call();
            // Compile errors return null without trying compileCmd.
            if (!result) {
                return null;
            }
            // The outer class's bytes are looked up under the same slash path that the close()
            // override stored them under.
            byte[] data = allClassByte.get(fileName);
            Class clazz = loadClass(className, data);
            // Nested classes, such as a/b/C$D, are defined after the outer class.
            for (String name : new ArrayList<>(allClassByte.keySet())) {
                if (name.startsWith(fileName + "$")) {
                    // "a/b/C$D" is defined as "a.b.C$D".
                    loadClass(name.replace('/', '.'), allClassByte.get(name));
                }
            }
            return clazz;
        } catch (Exception e) {
            // Any exception from compiling or defining retries the whole job with the external
            // javac.
            return compileCmd(className, javaCode, classPath);
        } finally {
            // The standard file manager is closed on every path out of the try.
            IoUtil.close(fileManager);
        }
    }

    /**
     * Defines a class only if this name is not cached yet; on failure it prints the error and
     * returns null.
     */
    private static Class loadClass(String className, byte[] data) {
       if(allClasses.get(className) != null){
           return allClasses.get(className);
       }
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Calls the class loader's defineClass(String, byte[], int, int) through Hutool
            // reflection, which can reach the non-public method.
            Class clazz = ReflectUtil.invoke(classLoader, "defineClass",className, data, 0, data.length);
            allClasses.put(className,clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allClasses.get(className);
    }


}
