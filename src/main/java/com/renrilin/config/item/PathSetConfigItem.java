package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;

/**
 * ConfigItem of type PathSet.
 */
public class PathSetConfigItem extends ConfigItem<PathSet> {

    private static final long serialVersionUID = -6756882395707728054L;

    private boolean convertVariables;
    private boolean variablesConverted;
    private String userHome;

    public PathSetConfigItem() {
        this(new PathSet());
    }

    public PathSetConfigItem(PathSet pathSet) {
        super(pathSet);
    }

    public boolean addPath(Path path) {
        return super.getValue().addPath(path);
    }

    public boolean removePath(Path path){
        path.setSelected(false);
        return super.getValue().addPath(path);
    }

    public boolean isEmpty() {
        return super.getValue() == null || super.getValue().isEmpty();
    }

    public void clear() {
        super.getValue().clear();
    }

    /**
     * Convert user.home and environment variable paths on next set
     * 
     * @param userHome path to user.home on the related file system
     */
    public void convertVariables(String userHome) {
        this.convertVariables = true;
        this.userHome = userHome;
    }

    public boolean isVariablesConverted() {
        return this.variablesConverted;
    }

    /**
     * Sets the given PathSet to this config. If variable conversion was requested with convertVariables and this
     * item is not locked, ${user.home} and environment variables in the paths are replaced before setting. If the
     * converted set equals the current value, nothing is set.
     * 
     * @param pathSet the PathSet to set to this config
     * @return this config item
     */
    @Override
    public ConfigItem<PathSet> setValue(PathSet pathSet) {
        this.variablesConverted = false;
        if (this.convertVariables && !super.isLocked()) {
            try {
                this.variablesConverted = PathSetVariables.replaceVariables(pathSet, this.userHome);
                pathSet.resolveUndeterminedPaths();
                // make sure the new set is different from the old one before we set it
                if (pathSet.equals(getValue())) {
                    this.variablesConverted = false;
                    return this;
                }
            } finally {
                this.convertVariables = false;
                this.userHome = null;
            }
        }
        return super.setValue(pathSet);
    }
}
