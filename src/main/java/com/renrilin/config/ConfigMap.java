package com.renrilin.config;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Config entries keyed by their ids, in the order they were added (sorted when every entry is a
 * valid ConfigComparable). Changes made through add, remove and clear notify the listeners; the
 * xml methods leave that to a single notifyUpdateFromXml(). Subclasses name the key and value
 * types as the type arguments of ConfigMap.
 */
public class ConfigMap<K, V extends AConfigMapComponent<K>> extends AConfigItem {

    private static final long serialVersionUID = 2725183223452707393L;

    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();
    private boolean cleared;

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public synchronized int size() {
        return map.size();
    }

    /**
     * A copy of the keys.
     */
    public synchronized List<K> keySet() {
        return new ArrayList<K>(map.keySet());
    }

    /**
     * A copy of the entries.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized List<V> values() {
        List<V> values = new ArrayList<V>(map.values());
        for (V v : values) {
            if (!(v instanceof ConfigComparable) || !((ConfigComparable) v).isComparableValid()) {
                return values;
            }
        }
        Collections.sort((List) values);
        return values;
    }

    /**
     * Puts the entry under its id, replacing any entry there.
     * 
     * @return true if the map changed
     */
    public boolean add(V v) {
        boolean added = addEntry(v);
        if (added) {
            notifyModified();
        }
        return added;
    }

    protected synchronized boolean addEntry(V v) {
        V old = map.put(v.getId(), v);
        return !v.equals(old);
    }

    public boolean remove(K key) {
        boolean removed = removeEntry(key);
        if (removed) {
            notifyModified();
        }
        return removed;
    }

    public boolean remove(V v) {
        return remove(v.getId());
    }

    private synchronized boolean removeEntry(K key) {
        return map.remove(key) != null;
    }

    public void clear() {
        boolean changed;
        synchronized (this) {
            changed = !map.isEmpty();
            map.clear();
        }
        if (changed) {
            notifyModified();
        }
    }

    public boolean addFromXml(V v) {
        return addEntry(v);
    }

    public boolean removeFromXml(K key) {
        return removeEntry(key);
    }

    public void notifyUpdateFromXml() {
        notifyModified();
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    public Class<?> getKeyType() {
        return getTypeArgument(0);
    }

    public Class<?> getValueType() {
        return getTypeArgument(1);
    }

    private Class<?> getTypeArgument(int index) {
        Class<?> cl = getClass();
        while (cl != null && cl.getSuperclass() != ConfigMap.class) {
            cl = cl.getSuperclass();
        }
        Type type = (cl != null) ? cl.getGenericSuperclass() : null;
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[index];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        throw new IllegalStateException(getClass() + " does not name the types of ConfigMap");
    }

    @Override
    public synchronized boolean equals(Object obj) {
        return obj instanceof ConfigMap && map.equals(((ConfigMap<?, ?>) obj).map);
    }

    @Override
    public synchronized int hashCode() {
        return map.hashCode();
    }

    @Override
    public synchronized String toString() {
        return String.valueOf(map.values());
    }
}
