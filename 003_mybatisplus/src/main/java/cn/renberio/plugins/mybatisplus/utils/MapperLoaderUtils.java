/*
 * Finds and caches a MyBatis mapper interface for each entity class, and gets mapper proxies from
 * a shared SqlSessionTemplate. getMapperClass first tries the namespace that MyBatis-Plus recorded
 * for the entity's table. If that fails, it loads an interface named <Entity>Mapper in the
 * entity's package, or generates one with Javassist that extends BaseMapper<Entity>. getMapper
 * asks the template for a proxy; if that fails, it registers the interface with the configuration
 * and asks again. Work that needs the template goes through asyncAction, which holds it in a queue
 * until init supplies the template.
 */
package cn.renberio.plugins.mybatisplus.utils;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.javassist.ClassClassPath;
import org.apache.ibatis.javassist.ClassPool;
import org.apache.ibatis.javassist.CtClass;
import org.apache.ibatis.javassist.bytecode.ClassFile;
import org.apache.ibatis.javassist.bytecode.SignatureAttribute;
import org.mybatis.spring.SqlSessionTemplate;

public class MapperLoaderUtils {
    public static SqlSessionTemplate sqlSessionTemplate;
    /**
     * Maps each entity class to its mapper interface. Only non-null results are stored here.
     */
    private static final Map<Class, Class> classMap = new ConcurrentHashMap<>();
    /**
     * Actions waiting for init. Adding to the list and draining it both happen under the class
     * lock.
     */
    private static final List<Action> needInitList = new Vector<>();

    public static Class getMapperClass(Class entity) {
        if (classMap.get(entity) != null) {
            return classMap.get(entity);
        }
        try {
            // Any failure in this block, such as a missing TableInfo or a namespace that cannot be
            // loaded, is ignored, and control falls through to the name-based lookup.
            TableInfo tableInfo = SqlHelper.table(entity);
            Class clazz = Class.forName(tableInfo.getCurrentNamespace());
            if(clazz !=null){
                classMap.put(entity, clazz);
            }
            return clazz;
        } catch (Exception ignore) {
        }
        // For entity com.a.User this builds the name com.a.UserMapper.
        String packageName = entity.getPackage().getName();
        String simpleMapperName = entity.getSimpleName() + "Mapper";
        String className = packageName + "." + simpleMapperName;
        // Can return null if generation fails; a null is not stored, so a later call retries.
        Class mapperClass = signClass(entity.getName(), className);
        if (mapperClass != null) {
            classMap.put(entity, mapperClass);
        }
        return mapperClass;
    }

    private static Class signClass(String beanClassName, String mapperClassName) {
        Class superInterface = BaseMapper.class;
        //检测类是否已经加载
        try {
            // If an interface with this name can already be loaded, it is reused and nothing is
            // generated.
            return Class.forName(mapperClassName);
        } catch (Exception ignore) {

        }
        try {
            ClassPool classPool = ClassPool.getDefault();
            // Adds the class path that BaseMapper was loaded from, so the pool can read that
            // interface's bytecode.
            classPool.insertClassPath(new ClassClassPath(superInterface));

            //从上下文中获取所要实现的接口
            CtClass superMapper = classPool.getCtClass(superInterface.getName());

            //创建一个继承BaseMapper的接口
            CtClass mapper = classPool.makeInterface(mapperClassName, superMapper);

            //获取该接口的ClassFile对象
            ClassFile classFile = mapper.getClassFile();

            //增加泛型设置            
            String superInterfaceClazzSignature = "L" + superInterface.getName().replace(".class", "").replace('.', '/');
            String superClassSignature = "Ljava/lang/Object;";
            String parameterClassSignature = "L" + beanClassName.replace(".class", "").replace('.', '/') + ";";

            // For com.a.User the signature is
            // Ljava/lang/Object;Lcom/baomidou/mybatisplus/core/mapper/BaseMapper<Lcom/a/User;>;
            // which records the generic supertype BaseMapper<User>, so reflection on the interface
            // can find the entity type.
            String signature = superClassSignature + superInterfaceClazzSignature + "<" + parameterClassSignature + ">;";
            SignatureAttribute signatureAttribute = new SignatureAttribute(classFile.getConstPool(), signature);
            classFile.addAttribute(signatureAttribute);

            // Defines the interface in a class loader. detach then drops it from the pool.
            Class mapperClass = mapper.toClass();
            mapper.detach();

            return mapperClass;
        } catch (Exception e) {
            // On failure the cause is printed and the method returns null.
            e.printStackTrace();
            System.out.println(mapperClassName + "未编译成功");
        }
        return null;
    }

    private static void addMapper(Class entity) {
        sqlSessionTemplate.getConfiguration().addMapper(getMapperClass(entity));
    }

    public static <T extends BaseMapper<E>, E> T getMapper(Class<E> entity) {
        try {
            // The first attempt fails while the configuration does not yet know the interface. The
            // catch branch registers it and tries once more. An exception from that second attempt
            // propagates to the caller.
            return (T) sqlSessionTemplate.getMapper(getMapperClass(entity));
        } catch (Exception ignore) {
            addMapper(entity);
            return (T) sqlSessionTemplate.getMapper(getMapperClass(entity));
        }
    }

    /**
     * Until init sets the template, actions are queued rather than run. Queuing and init take the
     * same lock, so no action is queued while init runs the queue.
     */
    public static synchronized void asyncAction(Action action) {
        if (sqlSessionTemplate == null) {
            needInitList.add(action);
        } else {
            // Once the template is set, the action runs immediately on the caller's thread while
            // it holds the lock.
            action.tdo();
        }
    }

    public static synchronized void init(SqlSessionTemplate sqlSession) {
        sqlSessionTemplate = sqlSession;
        // A null argument clears the template, so later actions are queued again.
        if (sqlSessionTemplate == null) {
            return;
        }
        if (needInitList.size() > 0) {
            Iterator<Action> it = needInitList.iterator();
            while (it.hasNext()) {
                // Each action is removed only after it has run. If one throws, it and the actions
                // after it stay queued and the exception propagates.
                it.next().tdo();
                it.remove();
            }
        }
    }

    public interface Action {
        void tdo();
    }
}
