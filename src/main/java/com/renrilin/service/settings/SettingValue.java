package com.renrilin.service.settings;

import com.renrilin.keys.PlanUid;

import java.util.Objects;

/**
 * The value of a setting at one scope, for all plans or for one plan. Two values are equal when key, plan and scope
 * are, whatever their value and lock; a null value stands for a removed setting.
 */
public class SettingValue {
    public final String keyName;
    public final String value;
    public final SettingScope scope;
    public final boolean isLocked;
    public final PlanUid planUid;

    /**
     * True once the authority holds this value.
     */
    private volatile boolean saved;

    public SettingValue(String keyName, String value, SettingScope scope, boolean isLocked, PlanUid planUid) {
        this.keyName = keyName;
        this.value = value;
        this.scope = scope;
        this.isLocked = isLocked;
        this.planUid = planUid;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * @return true if the value has a key, a known scope and a value.
     */
    public boolean isValid() {
        return keyName != null && scope != null && value != null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyName, planUid, scope);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SettingValue)) {
            return false;
        }
        SettingValue other = (SettingValue) obj;
        return Objects.equals(keyName, other.keyName) && Objects.equals(planUid, other.planUid) && scope == other.scope;
    }

    @Override
    public String toString() {
        return "SettingValue[keyName=" + keyName + ", value=" + value + ", scope=" + scope + ", isLocked=" + isLocked
                + ", planUid=" + planUid + ", saved=" + saved + "]";
    }
}
