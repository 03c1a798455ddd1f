/*
 * A ConfigItem whose value is a HashMap of users keyed by id. It also implements Map by forwarding
 * each call to the held map, so callers can use the item directly as that map.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UsersConfigItem extends ConfigItem<HashMap<Integer, User>> implements Map<Integer, User> {
    private static final long serialVersionUID = -8064090883254898852L;

    /**
     * Starts with an empty HashMap, so the forwarding methods have a map to use from construction
     * onward.
     */
    public UsersConfigItem() {
        super(new HashMap<Integer, User>());
    }

    /**
     * Empties the held map in place instead of storing a new one.
     */
    public void clear() {
        super.getValue().clear();
    }

    public boolean containsKey(Object key) {
        return super.getValue().containsKey(key);
    }

    public boolean containsValue(Object value) {
        return super.getValue().containsValue(value);
    }

    /**
     * entrySet, keySet and values return the HashMap's live views, so removing through them
     * changes the held map.
     */
    public Set<Map.Entry<Integer, User>> entrySet() {
        return super.getValue().entrySet();
    }

    public User get(Object key) {
        return super.getValue().get(key);
    }

    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    public Set<Integer> keySet() {
        return super.getValue().keySet();
    }

    public User put(Integer key, User value) {
        return super.getValue().put(key, value);
    }

    public void putAll(Map<? extends Integer, ? extends User> t) {
        super.getValue().putAll(t);
    }

    public User remove(Object key) {
        return super.getValue().remove(key);
    }

    public int size() {
        return super.getValue().size();
    }

    public Collection<User> values() {
        return super.getValue().values();
    }

}
