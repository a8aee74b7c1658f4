/*
 * A minimal Hibernate Value that carries only a Type. It describes one nullable, insertable,
 * updatable simple column with no table, formula or column iterator, and its mutating callbacks do
 * nothing.
 */
package cn.renberio.plugins.dbgenerate.utils;

import java.util.Collections;
import java.util.Iterator;

import org.hibernate.FetchMode;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.mapping.Selectable;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.mapping.ValueVisitor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

/**
 * 只携带hibernate类型的列值，供Column.getSqlType(dialect, null)按方言取得sql类型
 */
public class MyValue implements Value {

    private final Type type;

    public MyValue(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getColumnSpan() {
        // A span of 1 matches the one-element arrays returned for updateability and insertability.
        return 1;
    }

    @Override
    public Iterator<Selectable> getColumnIterator() {
        return Collections.emptyIterator();
    }

    @Override
    public FetchMode getFetchMode() {
        return FetchMode.DEFAULT;
    }

    @Override
    public Table getTable() {
        return null;
    }

    @Override
    public boolean hasFormula() {
        return false;
    }

    @Override
    public boolean isAlternateUniqueKey() {
        return false;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public boolean[] getColumnUpdateability() {
        return new boolean[]{true};
    }

    @Override
    public boolean[] getColumnInsertability() {
        return new boolean[]{true};
    }

    @Override
    public void createForeignKey() {
    }

    @Override
    public boolean isSimpleValue() {
        return true;
    }

    @Override
    public boolean isValid(Mapping mapping) {
        // Valid exactly when a type was supplied; the mapping argument is ignored.
        return type != null;
    }

    @Override
    public void setTypeUsingReflection(String className, String propertyName) {
    }

    @Override
    public Object accept(ValueVisitor visitor) {
        // Returns null without calling the visitor.
        return null;
    }

    @Override
    public boolean isSame(Value other) {
        // Equal only to another MyValue holding the very same Type instance, since it compares
        // references rather than calling equals.
        return other instanceof MyValue && type == ((MyValue) other).type;
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return null;
    }
}
