/*
 * Holds a HashMap of Computer objects keyed by Long as a ConfigItem and also exposes it as a Map,
 * so config code can keep it as an item while other code reads and edits it like an ordinary map.
 * Each Map method forwards to the map returned by getValue(), and the constructor supplies an
 * empty HashMap as the starting value.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComputersConfigItem extends ConfigItem<HashMap<Long, Computer>> implements Map<Long, Computer> {

	/**
	 * A fixed id keeps Java serialization compatible across changes to this class.
	 */
	private static final long serialVersionUID = 4181510098842775512L;

	public ComputersConfigItem() {
		super(new HashMap<Long, Computer>());
	}

	public void clear() {
		super.getValue().clear();
	}

	public boolean containsKey(Object key) {
		return super.getValue().containsKey(key);
	}

	public boolean containsValue(Object value) {
		return super.getValue().containsValue(value);
	}

	public Set<Entry<Long, Computer>> entrySet() {
		return getValue().entrySet();
	}

	public Computer get(Object key) {
		return super.getValue().get(key);
	}

	public boolean isEmpty() {
		return super.getValue().isEmpty();
	}

	public Set<Long> keySet() {
		return getValue().keySet();
	}

	public Computer put(Long key, Computer value) {
		return getValue().put(key, value);
	}

	public void putAll(Map<? extends Long, ? extends Computer> t) {
		getValue().putAll(t);
	}

	public Computer remove(Object key) {
		return super.getValue().remove(key);
	}

	public int size() {
		return super.getValue().size();
	}

	public Collection<Computer> values() {
		return getValue().values();
	}
}
