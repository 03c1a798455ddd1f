/*
 * Holds settings in memory as a map from key name and plan id to a set of values, with at most one
 * value per scope, and saves the service model after each write. Callers wrap reads and writes in
 * beginTransaction, whose returned SettingsTransaction calls endTransaction on close to release
 * the reentrant lock. Reads never hand out stored records; they build fresh SettingValue objects
 * through the transformer. The lock and service model are transient, so after deserialization init
 * must run before any transaction or save.
 */
package com.renrilin.service.settings;

import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.keys.PlanUid;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SettingsStorageModel extends Model implements SettingsStorage, SettingsTransactionFinalizer, Serializable {
    private static final long serialVersionUID = 310708778929921568L;
    /**
     * Builds a new SettingValue from a stored record and restores its saved flag through setSaved,
     * so callers such as clearSaved filtering and getChangedSettings can still tell saved entries
     * apart.
     */
    private static final Function<SettingValueInternal, SettingValue> transformer = new Function<SettingValueInternal, SettingValue>() {

        @Override
        public SettingValue apply(SettingValueInternal internal) {
            SettingValue setting = new SettingValue(internal.keyName, internal.value, internal.scope,
                    internal.isLocked, internal.scopeId);
            setting.setSaved(internal.isSaved);
            return setting;
        }
    };
    /**
     * Null after deserialization until init is called, because transient fields are not restored.
     */
    private transient Lock lock;
    private transient ServiceModel serviceModel;

    /**
     * Only the outer map is concurrent; each bucket is a plain HashSet, so bucket changes rely on
     * callers holding the transaction lock. A null plan id forms its own bucket for general
     * settings.
     */
    private Map<SettingKey, Set<SettingValueInternal>> settingsMap = new ConcurrentHashMap<>();

    /**
     * Changed only by setAll with dates or put, and only when the date passed is non-null;
     * clearAll and clearSaved leave both dates as they are.
     */
    private Date orgUpdateTs;
    private Date deviceUpdateTs;

    public SettingsStorageModel(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
        this.lock = new ReentrantLock();
    }

    /*
     * Sets up the transient members, which are not restored by deserialization.
     */
    public void init(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
        this.lock = new ReentrantLock();
    }

    /**
     * Enters the transactional block.
     */
    @Override
    public SettingsTransaction beginTransaction() {
        // Because the lock is reentrant, a thread already inside a transaction can open another,
        // as SettingsManager does when onSettingsGetResponse calls getChangedSettings. Each
        // beginTransaction must be matched by one close, or other threads block.
        this.lock.lock();
        return new SettingsTransaction(this);
    }

    /**
     * Exits the transactional block.
     */
    @Override
    public void endTransaction() {
        this.lock.unlock();
    }

    /**
     * See interface documentation for details.
     */
    @Override
    public Collection<SettingValue> get(String key, PlanUid scopeId) {
        // Matches on the exact key and plan id, so a plan lookup does not include general
        // settings; SettingsManager fetches those with a separate null-id call.
        Set<SettingValueInternal> internal = this.settingsMap.get(SettingKey.from(key, scopeId));
        if (internal == null) {
            // Returns an empty list rather than null when the bucket is absent, so callers can
            // iterate without checking.
            return Collections.emptyList();
        }
        return FluentIterable.from(internal).transform(transformer).toList();
    }

    /**
     * See interface documentation for details.
     */
    @Override
    public Collection<SettingValue> getAll() {
        // Collects every bucket into one set; how duplicates across buckets collapse depends on
        // SettingValue equality.
        Collection<SettingValue> flatValues = new HashSet<>();
        for (Collection<SettingValueInternal> values : this.settingsMap.values()) {
            flatValues.addAll(FluentIterable.from(values).transform(transformer).toSet());
        }
        return flatValues;
    }

    /**
     * See interface documentation for details.
     */
    @Override
    public void set(SettingValue setting) {
        setInternal(setting);
        this.serviceModel.save();
    }

    @Override
    public void setAll(Collection<SettingValue> settings, Date orgLastUpdate,
            Date deviceLastUpdate) {
        // With a null collection nothing happens, not even the date update.
        if (settings == null) {
            return;
        }
        if (orgLastUpdate != null) {
            this.orgUpdateTs = orgLastUpdate;
        }
        if (deviceLastUpdate != null) {
            this.deviceUpdateTs = deviceLastUpdate;
        }
        setAll(settings);
    }

    /**
     * See interface documentation for details.
     */
    @Override
    public void setAll(Collection<SettingValue> settings) {
        if (settings == null) {
            return;
        }
        for (SettingValue setting : settings) {
            setInternal(setting);
        }
        // Saves once for the whole batch rather than once per setting.
        this.serviceModel.save();

    }

    @Override
    public void clearAll() {
        this.settingsMap.clear();
        this.serviceModel.save();
    }

    @Override
    public void clearSaved() {
        // Covers every SettingScope constant, so every saved entry is removed whatever its scope.
        clearSaved(EnumSet.allOf(SettingScope.class));
    }

    @Override
    public void clearSaved(Collection<SettingScope> scopesToClear) {
        if (scopesToClear == null || scopesToClear.isEmpty()) {
            return;
        }
        for (Set<SettingValueInternal> valueList : this.settingsMap.values()) {
            // Iterates over a copy so that removing from valueList does not disturb the loop;
            // buckets left empty stay in the map.
            Iterable<SettingValueInternal> itr = new HashSet<>(valueList);
            for (SettingValueInternal setting : itr) {
                if (setting.isSaved && scopesToClear.contains(setting.scope)) {
                    valueList.remove(setting);
                }
            }
        }
        this.serviceModel.save();
    }

    /**
     * See interface documentation for details.
     */
    @Override
    public void put(Collection<SettingValue> settings, Date orgLastUpdate, Date deviceLastUpdate) {
        // The map is emptied even for a null collection, but then no dates change and no save
        // happens.
        this.settingsMap.clear();
        if (settings != null) {
            setAll(settings, orgLastUpdate, deviceLastUpdate);
        }
    }

    /**
     * Convenience method for updating storage.
     * 
     * @param setting
     */
    private void setInternal(SettingValue setting) {
        SettingKey key = SettingKey.from(setting);
        Set<SettingValueInternal> values = this.settingsMap.get(key);
        // A new bucket is always put back below, so the first value for a key creates its map
        // entry.
        if (values == null) {
            values = new HashSet<>();
        }
        SettingValueInternal value = SettingValueInternal.from(setting);
        // HashSet.add keeps an existing equal element, and equality ignores the value, lock and
        // saved flag, so the old record must be removed first for the new one to replace it. A
        // null value therefore deletes: setting key "a" to null at DEVICE removes only the DEVICE
        // entry for "a" and leaves other scopes in that bucket.
        values.remove(value);
        if (value.value != null) {
            values.add(value);
        }
        this.settingsMap.put(key, values);
    }

    @Override
    public Date getOrgLastUpdateDate() {
        return this.orgUpdateTs;
    }

    @Override
    public Date getDeviceLastUpdateDate() {
        return this.deviceUpdateTs;
    }

    /**
     * Settings are keyed by a name string paired with a device unique ID of the plan it applies to(if applicable).
     */
    static class SettingKey implements Serializable {
        private static final long serialVersionUID = -8208163867526941935L;
        /**
         * Together these select one bucket; the same name under two plan ids, or under a plan id
         * and null, gives two separate buckets.
         */
        public final String name;
        public final PlanUid scopeId;

        public static SettingKey from(SettingValue setting) {
            return new SettingKey(setting.keyName, setting.planUid);
        }

        public static SettingKey from(String key, PlanUid scopeId) {
            return new SettingKey(key, scopeId);
        }

        private SettingKey(String name, PlanUid scopeId) {
            this.name = name;
            this.scopeId = scopeId;
        }

        @Override
        public int hashCode() {
            // Combines the name and plan id with the usual multiply-by-31 scheme, treating null as
            // 0, which keeps it consistent with equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((scopeId == null) ? 0 : scopeId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SettingKey other = (SettingKey) obj;
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (scopeId == null) {
                if (other.scopeId != null) {
                    return false;
                }
            } else if (!scopeId.equals(other.scopeId)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Serializable copy of a SettingValue as kept in the model.
     */
    static class SettingValueInternal implements Serializable {
        private static final long serialVersionUID = -5168870419726200239L;
        final String keyName;
        final String value;
        final SettingScope scope;
        /**
         * Boxed from the primitive lock flag when copied and unboxed again by the transformer.
         */
        final Boolean isLocked;
        final PlanUid scopeId;
        /**
         * Copied from SettingValue.isSaved so clearSaved can remove only the saved entries in the
         * chosen scopes.
         */
        final boolean isSaved;

        static SettingValueInternal from(SettingValue setting) {
            return new SettingValueInternal(setting);
        }

        private SettingValueInternal(SettingValue setting) {
            this.keyName = setting.keyName;
            this.value = setting.value;
            this.scope = setting.scope;
            this.isLocked = setting.isLocked;
            this.scopeId = setting.planUid;
            this.isSaved = setting.isSaved();
        }

        /**
         * A value is stored at most once per scope per key name.
         */
        @Override
        public int hashCode() {
            // Hashes the key name, plan id and scope but not the value, lock or saved flag, so two
            // records at the same scope count as one and a bucket holds at most one value per
            // scope.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((keyName == null) ? 0 : keyName.hashCode());
            result = prime * result + ((scopeId == null) ? 0 : scopeId.hashCode());
            result = prime * result + ((scope == null) ? 0 : scope.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SettingValueInternal other = (SettingValueInternal) obj;
            if (this.keyName == null) {
                if (other.keyName != null) {
                    return false;
                }
            } else if (!this.keyName.equals(other.keyName)) {
                return false;
            }
            if (this.scopeId == null) {
                if (other.scopeId != null) {
                    return false;
                }
            } else if (!this.scopeId.equals(other.scopeId)) {
                return false;
            }
            if (this.scope != other.scope) {
                return false;
            }
            return true;
        }
    }
}
