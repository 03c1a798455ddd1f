/*
 * Config item whose value is an OsPatternList that is created empty in the constructor. Each
 * mutator forwards to that list while holding this item's monitor, so concurrent add and clear
 * calls on the same item do not interleave.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;

/**
 * ConfigItem of type OsPatternList.
 */
public class PatternListConfigItem extends ConfigItem<OsPatternList> {

    private static final long serialVersionUID = -1351890166859743386L;

    public PatternListConfigItem() {
        super(new OsPatternList());
    }

    /**
     * Works on the list object in place, so it does not go through setValue and any logic tied to
     * setting a new value.
     */
    public synchronized void addPattern(String regex) {
        super.getValue().addPattern(regex);
    }

    public synchronized void addPatterns(IPatternList patterns) {
        super.getValue().addPatterns(patterns);
    }

    public synchronized void clear() {
        super.getValue().clear();
    }
}
